/*
 * Shows the positioning dialogs: a compass calibration fragment, a closable not-supported alert,
 * and a dialog asking the user to turn on Bluetooth and location. showEnablePositioning shows that
 * dialog, lets bindStatus fill its rows, and returns a DialogHandle that reruns bindStatus so the
 * caller can refresh it when device state changes. bindStatus dismisses the dialog as soon as no
 * supported source is off, which also fires the caller's dismiss listener.
 */
package com.fenrelio.smart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

final class PositioningDialogs {

    static void showCompassCalibration(Activity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        CompassCalibrationDialog.newInstance(R.layout.fragment_compass_calibration).show(fragmentManager, "compass-calibration-fragment");
    }

    private static void bindStatus(AlertDialog dialog, View view) {
        // A source counts as needed only when the delegate supports it and it is off; for example,
        // beacons supported with Bluetooth on and GPS unsupported leaves nothing needed, so the
        // dialog closes.
        boolean bluetoothNeeded = SmartSdk.getDelegate().isBeaconSupported() && !BluetoothController.isEnabled();
        boolean locationNeeded = SmartSdk.getDelegate().isGpsSupported() && !SmartSdk.isLocationEnabled(view.getContext());
        if (!bluetoothNeeded && !locationNeeded) { // only continue if either one is not enabled
            dialog.dismiss();
            return;
        }
        // Rows for unsupported sources are hidden rather than shown disabled.
        if (SmartSdk.getDelegate().isBeaconSupported()) {
            view.findViewById(R.id.bluetooth_switch_panel).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.bluetooth_switch_panel).setVisibility(View.GONE);
        }
        if (SmartSdk.getDelegate().isGpsSupported()) {
            view.findViewById(R.id.location_switch_panel).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.location_switch_panel).setVisibility(View.GONE);
        }

        final Switch bleSwitch = view.findViewById(R.id.enable_bluetooth_switch);

        // The listener is removed before setChecked, so showing the current state on a refresh
        // does not call BluetoothController.setEnabled.
        bleSwitch.setOnCheckedChangeListener(null);
        bleSwitch.setEnabled(SmartSdk.getDelegate().isBeaconSupported());
        bleSwitch.setChecked(BluetoothController.isEnabled());
        bleSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onBluetoothToggled(buttonView, isChecked));

        TextView bleText = view.findViewById(R.id.bluetooth_status);

        if (BluetoothController.isEnabled()) {
            bleText.setText(R.string.sp_status_on);
            bleText.setTextColor(ContextCompat.getColor(view.getContext(),  R.color.colorAccent));
        } else {
            bleText.setText(R.string.sp_status_off);
            bleText.setTextColor(ContextCompat.getColor(view.getContext(), R.color.design_default_color_error));
        }
        // Location cannot be switched from inside the app, so this control only opens the system
        // location settings.
        final Button locationButton = view.findViewById(R.id.enable_location_switch);
        locationButton.setOnClickListener(v -> openLocationSettings(view, v));

        TextView locationText = view.findViewById(R.id.location_status);
        if (SmartSdk.isLocationEnabled(view.getContext())) {
            locationText.setText(R.string.sp_status_on);
            locationText.setTextColor(ContextCompat.getColor(view.getContext(),  R.color.colorAccent));
        } else {
            locationText.setText(R.string.sp_status_off);
            locationText.setTextColor(ContextCompat.getColor(view.getContext(), R.color.design_default_color_error));
        }
    }

    static void showNotSupported(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The close button cancels the alert, which also dismisses it.
        builder.setTitle(R.string.sp_not_supported_dialog_title)
                .setMessage(R.string.sp_not_supported_dialog_body)
                .setCancelable(true)
                .setPositiveButton(R.string.sp_close, (dialog, id) -> cancelDialog(dialog, id));
        builder.show();
    }

    private static void cancelDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    static DialogHandle showEnablePositioning(Context context, DialogInterface.OnDismissListener onDismissListener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent because the dialog supplies the container through setView.
        final View view = inflater.inflate(R.layout.sp_dialog_enable_positioning, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(view)
                .setMessage(R.string.sp_dialog_enable_positioning_body)
                .setCancelable(true)
                .setOnDismissListener(dialog -> notifyDismiss(onDismissListener, dialog));
        final AlertDialog dialog = builder.create();
        // Shown first, so a bindStatus that finds nothing to enable can dismiss it.
        dialog.show();
        bindStatus(dialog, view);
        // Each refresh() reads device state again; if everything needed is now on, the dialog is
        // dismissed.
        return () -> refreshStatus(dialog, view);
    }

    interface DialogHandle {
        void refresh();
    }

    private static void notifyDismiss(DialogInterface.OnDismissListener onDismissListener, DialogInterface dialog) {
        onDismissListener.onDismiss(dialog);
    }

    private static void refreshStatus(AlertDialog dialog, View view) {
        bindStatus(dialog, view);
    }

    private static void onBluetoothToggled(CompoundButton buttonView, boolean isChecked) {
        // The switch acts on the adapter directly; the status text beside it changes only on the
        // next bindStatus.
        BluetoothController.setEnabled(isChecked);
    }

    private static void openLocationSettings(View view, View v) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Needed because the context may not be an Activity, and starting an activity from another
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        view.getContext().startActivity(intent);
    }

}
