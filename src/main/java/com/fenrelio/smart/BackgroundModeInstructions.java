/*
 * Shows a dialog telling the user how to keep the app running in the background, with text chosen
 * for the device's manufacturer or model name when the bundled JSON list has an entry for it.
 * showBackgroundModeInstructions loads the raw JSON array asynchronously and then asks DeviceName
 * for the device's market name. That callback chain ends in showForDeviceInfo, which picks an
 * entry through findInstructionsFor and builds the dialog. One preference key records whether the
 * instructions are wanted: isInstructionsShown defaults it to true, enableInstructions resets it,
 * and the dialog's checkbox writes the inverse of its checked state.
 */
package com.fenrelio.smart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jaredrummler.android.device.DeviceName;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BackgroundModeInstructions {
    /**
     * Preference key shared by the read, the reset and the checkbox listener; all three must use
     * the same key for the user's opt-out to persist.
     */
    private static String showInstructionsKey = "show-background-mode-instructions";

    /**
     * Defaults to true when the key has never been written, so instructions count as enabled until
     * the user ticks the checkbox.
     */
    static boolean isInstructionsShown() {
        return PrefsStore.getInstance().getBoolean(showInstructionsKey, true);
    }

    static void enableInstructions() {
        PrefsStore.getInstance().putBoolean(showInstructionsKey, true);
    }

    /**
     * The DeviceName lookup completes on a callback, so the JSON array and the show flag are
     * carried through the lambda to showForDeviceInfo.
     */
    private static void requestDeviceInstructions(final Context context, final JSONArray jsonArray, final boolean show) {
        DeviceName.with(context).request((info, error) -> showForDeviceInfo(jsonArray, context, show, info, error));
    }

    /**
     * Returns true as soon as loading starts for an Activity context, not when a dialog appears; a
     * load failure is swallowed, so true does not guarantee a dialog. Non-Activity contexts are
     * rejected because an AlertDialog needs an activity window.
     */
    static boolean showBackgroundModeInstructions(final Context context, final boolean show) {
        if (context instanceof Activity) {
            JsonFileLoader.loadRawJsonArrayAsync(context, R.raw.background_mode_instructions, new JsonFileLoader.LoadCallback<JSONArray>() {
                @Override
                public void onResult(JSONArray jsonArray) {
                    requestDeviceInstructions(context, jsonArray, show);
                }

                @Override
                public void onError(Exception e) {
                    // fail silently
                }
            });

            return true;
        } else {
            Logger.warn("Cannot show AlertDialog from Context: " + context);
        }

        return false;
    }

    /**
     * When the name lookup fails, info is null and nothing is shown. A matching entry is shown
     * whatever the value of show; show only decides whether the generic default text appears for a
     * device with no entry.
     */
    private static void showForDeviceInfo(JSONArray jsonArray, Context context, boolean show, DeviceName.DeviceInfo info, Exception e) {
        if (info != null) {
            JSONObject deviceInstructions = findInstructionsFor(Build.MANUFACTURER, info.getName(), jsonArray);

            if (deviceInstructions != null) {

                try {
                    // getString throws JSONException when either key is absent, so an entry
                    // lacking titleResId or bodyResId is logged rather than shown.
                    String titleResId = deviceInstructions.getString("titleResId");
                    String bodyResId = deviceInstructions.getString("bodyResId");

                    if (bodyResId != null) {
                        showInstructionsDialog(context, titleResId, bodyResId);
                    }

                } catch (JSONException ex) {
                    Logger.error(ex);
                }
            } else {
                if (show) {
                    // Resource names, not ids, are passed here; showInstructionsDialog resolves
                    // them by name through ResourceLookup.
                    showInstructionsDialog(context, "sp_background_mode_subtitle_default", "sp_background_mode_instructions_body_default");
                }
            }
        }
    }

    /**
     * Scans every entry, and a later match overwrites an earlier one, so the last match of each
     * kind wins. Comparison is exact and case-sensitive. An entry whose manufacturer matches is
     * never also tried as a device match. A null device name makes compareTo throw, and that entry
     * is logged and skipped. A device match beats a manufacturer match: with entries
     * {manufacturer: A} and {device: B} on an A phone named B, the device entry is returned.
     */
    private static JSONObject findInstructionsFor(String manufacturer, String device, JSONArray jsonArray) {

        JSONObject manufacturerObject = null;
        JSONObject deviceObject = null;

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject json = jsonArray.getJSONObject(i);

                if (json.has("manufacturer") && json.getString("manufacturer").compareTo(manufacturer) == 0) {
                    manufacturerObject = json;
                } else if (json.has("device") && json.getString("device").compareTo(device) == 0) {
                    deviceObject = json;
                }
            } catch (JSONException | NullPointerException ex) {
                Logger.error(ex);
            }

        }

        if (deviceObject != null) {
            return deviceObject;
        } else if (manufacturerObject != null) {
            return manufacturerObject;
        } else {
            return null;
        }

    }

    /**
     * The body text goes into the layout's instructions view, while the title resource is shown as
     * the dialog message under the fixed title string. The more-text toggle, the settings button
     * and the checkbox are wired before the dialog is built, so their listeners close over this
     * container.
     */
    private static void showInstructionsDialog(Context context, String titleResId, String bodyResId) {
        View container = LayoutInflater.from(context).inflate(R.layout.sp_dialog_background_mode_instructions, null, false);

        ((TextView) container.findViewById(R.id.instructions)).setText(ResourceLookup.getLocalizedString(context, bodyResId));

        final View moreText = container.findViewById(R.id.more_text);
        final TextView moreButton = container.findViewById(R.id.more_button);
        moreButton.setOnClickListener(v -> toggleMoreText(moreText, moreButton, context, v));

        Button settingsButton = container.findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(v -> openSettings(container, v));

        CheckBox doNotShowAgain = container.findViewById(R.id.do_not_show_again);
        doNotShowAgain.setOnCheckedChangeListener((buttonView, isChecked) -> onDoNotShowAgainChanged(buttonView, isChecked));

        new AlertDialog.Builder(context)
                .setView(container)
                .setTitle(R.string.sp_background_mode_title)
                .setMessage(ResourceLookup.getLocalizedString(context, titleResId))
                .setCancelable(true)
                .create()
                .show();
    }

    /**
     * Uses isShown to pick the direction, so the toggle follows the view's actual visibility; the
     * fade animation starts after the visibility change on the same view.
     */
    private static void toggleMoreText(View moreText, TextView moreButton, Context context, View view) {
        if (moreText.isShown()) {
            moreText.setVisibility(View.GONE);
            moreButton.setText(R.string.sp_show_more);
            moreText.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
        } else {
            moreText.setVisibility(View.VISIBLE);
            moreButton.setText(R.string.sp_show_less);
            moreText.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
        }
    }

    private static void openSettings(View container, View view) {
        // Opens the general system settings screen; FLAG_ACTIVITY_NEW_TASK lets the launch work
        // from a context that is not an activity.
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        container.getContext().startActivity(intent);
    }

    private static void onDoNotShowAgainChanged(CompoundButton buttonView, boolean isChecked) {
        // Stores the inverse of the checkbox: ticking it writes false, so isInstructionsShown
        // returns false, and unticking it restores true.
        PrefsStore.getInstance().putBoolean(showInstructionsKey, !isChecked);
    }
}
