/*
 * Builds the status views that stand in for the map while the SDK starts, fails or needs the user
 * to act. Every factory inflates a fresh copy of the one layout sp_mapview_loading_screen and then
 * turns on only the parts that screen uses: the message text, the progress bar, a tinted icon
 * above the text, and an action button wired to a caller's listener. The caller places the
 * returned view, and nothing here keeps a reference to it.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Static factories only; each call inflates a new view, so two screens never share view objects.
 */
final class LoadingScreens {

    static View createStartFailedScreen(Context context, SdkLoadException exception) {
        // Inflated with no parent and attachToRoot false, so the view comes back unattached and
        // the caller must add it to a container before it shows.
        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.sp_mapview_loading_screen, null, false);
        TextView textView = view.findViewById(R.id.fenrelio_map_loading_screen_text);
        // Three arguments go to the format string in this order: error code, reason code, message.
        // For example error code 3, reason code 7 and message "timeout" fill the first, second and
        // third placeholders.
        String error = String.format(context.getString(R.string.sp_sdk_start_failed_format), exception.getErrorCode(), exception.getReasonCode(), exception.getMessage());
        textView.setText(error);
        // Visibility is set on every screen that uses the text, since each factory turns on just
        // the parts it needs.
        textView.setVisibility(View.VISIBLE);
        // The icon goes in the top slot, the second of the four drawable arguments, so it sits
        // above the message; it is ic_error tinted with the error_button colour.
        textView.setCompoundDrawablesWithIntrinsicBounds(null,
                TintedDrawableBuilder.create(context)
                        .setColor(R.color.error_button)
                        .setDrawable(R.drawable.ic_error)
                        .applyTint()
                        .build(),
                null,
                null
        );
        return view;
    }

    /**
     * Shows only the progress bar; no message text or icon is set.
     */
    static View createProgressScreen(Context context) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.sp_mapview_loading_screen, null, false);
        view.findViewById(R.id.fenrelio_map_loading_screen_progressbar).setVisibility(View.VISIBLE);
        return view;
    }

    static View createNotStartedScreen(Context context) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.sp_mapview_loading_screen, null, false);
        TextView textView = view.findViewById(R.id.fenrelio_map_loading_screen_text);
        textView.setText(R.string.sp_sdk_not_started);
        textView.setVisibility(View.VISIBLE);
        textView.setCompoundDrawablesWithIntrinsicBounds(null,
                TintedDrawableBuilder.create(context)
                        .setColor(R.color.error_button)
                        .setDrawable(R.drawable.ic_error)
                        .applyTint()
                        .build(),
                null,
                null
        );
        return view;
    }

    /**
     * Uses the very-dissatisfied icon instead of ic_error, plus a got-it button that runs the
     * given listener.
     */
    static View createBluetoothFatalScreen(Context context, View.OnClickListener listener) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.sp_mapview_loading_screen, null, false);
        TextView textView = view.findViewById(R.id.fenrelio_map_loading_screen_text);

        textView.setText(R.string.sp_bluetooth_fatal_error);
        textView.setVisibility(View.VISIBLE);
        textView.setCompoundDrawablesWithIntrinsicBounds(null,
                TintedDrawableBuilder.create(context)
                        .setColor(R.color.error_button)
                        .setDrawable(R.drawable.ic_sp_sentiment_very_dissatisfied)
                        .applyTint()
                        .build(),
                null,
                null
        );
        Button button = view.findViewById(R.id.sp_fenrelio_map_loading_screen_button);
        button.setVisibility(View.VISIBLE);
        button.setText(R.string.sp_got_it);
        // The listener is attached as given; unlike the map-style screen, the button is made
        // visible whether or not the listener is null.
        button.setOnClickListener(listener);
        return view;
    }

    /**
     * Built like the Bluetooth fatal screen, but with ic_error and the internet-required message.
     */
    static View createInternetRequiredScreen(Context context, View.OnClickListener listener) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.sp_mapview_loading_screen, null, false);
        TextView textView = view.findViewById(R.id.fenrelio_map_loading_screen_text);
        textView.setText(R.string.sp_internet_required_body);
        textView.setVisibility(View.VISIBLE);
        textView.setCompoundDrawablesWithIntrinsicBounds(null,
                TintedDrawableBuilder.create(context)
                        .setColor(R.color.error_button)
                        .setDrawable(R.drawable.ic_error)
                        .applyTint()
                        .build(),
                null,
                null
        );
        Button button = view.findViewById(R.id.sp_fenrelio_map_loading_screen_button);
        button.setVisibility(View.VISIBLE);
        button.setText(R.string.sp_got_it);
        button.setOnClickListener(listener);
        return view;
    }

    /**
     * The only screen that shows message text and the progress bar together, with no icon.
     */
    static View createInitScreen(Context context) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.sp_mapview_loading_screen, null, false);
        TextView textView = view.findViewById(R.id.fenrelio_map_loading_screen_text);
        textView.setText(R.string.sp_mapview_init_in_progress);
        textView.setVisibility(View.VISIBLE);
        view.findViewById(R.id.fenrelio_map_loading_screen_progressbar).setVisibility(View.VISIBLE);
        return view;
    }

    static View createBluetoothProblemScreen(Context context, View.OnClickListener listener) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.sp_mapview_loading_screen, null, false);
        TextView textView = view.findViewById(R.id.fenrelio_map_loading_screen_text);

        textView.setText(R.string.sp_bluetooth_problem);
        textView.setVisibility(View.VISIBLE);
        textView.setCompoundDrawablesWithIntrinsicBounds(null,
                TintedDrawableBuilder.create(context)
                        .setColor(R.color.error_button)
                        .setDrawable(R.drawable.ic_error)
                        .applyTint()
                        .build(),
                null,
                null
        );
        Button button = view.findViewById(R.id.sp_fenrelio_map_loading_screen_button);
        button.setVisibility(View.VISIBLE);
        // The label reads restart Bluetooth, but what a click does is left entirely to the
        // listener.
        button.setText(R.string.sp_restart_bluetooth);
        button.setOnClickListener(listener);
        return view;
    }

    static View createMapStyleFailedScreen(Context context, String errorCode, View.OnClickListener retryListener) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.sp_mapview_loading_screen, null, false);
        TextView textView = view.findViewById(R.id.fenrelio_map_loading_screen_text);
        // errorCode is the sole format argument for the failure message.
        textView.setText(String.format(context.getString(R.string.sp_failed_to_load_map_style), errorCode));
        textView.setVisibility(View.VISIBLE);
        textView.setCompoundDrawablesWithIntrinsicBounds(null,
                TintedDrawableBuilder.create(context)
                        .setColor(R.color.error_button)
                        .setDrawable(R.drawable.ic_error)
                        .applyTint()
                        .build(),
                null,
                null
        );
        Button button = view.findViewById(R.id.sp_fenrelio_map_loading_screen_button);
        // With no retryListener the button is set to GONE, so it takes no layout space and no
        // retry is offered; with one, the button is shown and calls it.
        if(retryListener != null) {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(retryListener);
        } else {
            button.setVisibility(View.GONE);
        }
        button.setText(R.string.sp_retry);
        return view;
    }
}
