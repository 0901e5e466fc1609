/*
 * Locks the host activity's screen orientation, listens to the magnetic field sensor and shows
 * each reported accuracy level as text, also announcing it for accessibility. The sensor readings
 * are ignored; only accuracy callbacks change the screen. onCreateView saves the orientation,
 * registers the listener and finds the text view, and onDismiss undoes both steps in reverse
 * before calling the dismiss listener if one is set. The layout comes from an argument, so
 * instances must be created through newInstance.
 */
package com.fenrelio.smart;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class CompassCalibrationDialog extends DialogFragment implements SensorEventListener {
    private Sensor compassSensor;
    private SensorManager sensorManager;
    private int savedOrientation;
    private TextView accuracyText;

    private DialogInterface.OnDismissListener dismissListener;

    /**
     * The layout id travels in the arguments bundle so that onCreateView can read it again after
     * the fragment is re-created.
     */
    public static CompassCalibrationDialog newInstance(int layoutResId) {
        CompassCalibrationDialog dialog = new CompassCalibrationDialog();
        Bundle args = new Bundle();
        args.putInt("layout-res-id", layoutResId);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * The level text starts as sp_unreliable and is replaced only for LOW, MEDIUM or HIGH. For
     * example, SENSOR_STATUS_ACCURACY_HIGH puts sp_high into the sp_compass_accuracy format, and
     * any other status keeps sp_unreliable.
     */
    @Override public void onAccuracyChanged(Sensor sensor, int accuracyChanged) {
        String accuracy = getString(R.string.sp_compass_accuracy);
        String text = getString(R.string.sp_unreliable);

        if (accuracyChanged == SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
            text = getString(R.string.sp_low);
        } else if (accuracyChanged == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
            text = getString(R.string.sp_medium);
        } else if (accuracyChanged == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
            text = getString(R.string.sp_high);
        }

        accuracyText.setText(String.format(accuracy, text));

        String announcement = getString(R.string.sp_accessibility_compass_calibration_accuray_format);
        // The announcement is built from the view's current text, so it speaks the whole formatted
        // line and not just the level word.
        accuracyText.announceForAccessibility(String.format(announcement, accuracyText.getText()));
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A frameless style is set here; the window's size, position and background are set later
        // in onStart, once the dialog exists.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Steepath_Theme_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Keep orientation fixed
        savedOrientation = getActivity().getRequestedOrientation();
        // The requested orientation is saved before it is locked so that onDismiss can restore
        // exactly what the activity asked for before.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        // Connect to sensors
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        compassSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // On a device with no magnetic sensor nothing is registered, the text keeps its empty
        // level, and onDismiss skips unregistering.
        if (compassSensor != null) {
            sensorManager.registerListener(this, compassSensor, SensorManager.SENSOR_DELAY_UI);
        }

        // getArguments() is null unless the fragment was made by newInstance, in which case this
        // line throws.
        View view = inflater.inflate(getArguments().getInt("layout-res-id"), container, false);
        view.findViewById(R.id.compass_calibration_done).setOnClickListener(clickedView -> onDoneClicked(clickedView));
        accuracyText = (TextView) view.findViewById(R.id.compass_calibration_accuracy);

        String accuracy = getString(R.string.sp_compass_accuracy);
        // The line starts with an empty level until the first accuracy callback arrives.
        accuracyText.setText(String.format(accuracy, ""));

        return view;
    }

    @Override public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Reset the fixed orientation
        getActivity().setRequestedOrientation(savedOrientation);

        // Remove the compass listener
        if (compassSensor != null) {
            // Unregistering only this sensor matches the single registration made in onCreateView.
            sensorManager.unregisterListener(this, compassSensor);
        }

        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override public void onSensorChanged(SensorEvent sensorEvent) {
        // Only accuracy changes are shown
    }

    @Override public void onStart() {
        super.onStart();
        // By onStart the dialog and its window exist, so the layout parameters can be changed
        // here: centred, sized to the content, white, and cancelable by a touch outside.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.white);
        getDialog().setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
    }

    private void onDoneClicked(View view){
        // Cancelling a dialog also dismisses it, so onDismiss still runs its cleanup after the
        // Done button is pressed.
        getDialog().cancel();
    }
}
