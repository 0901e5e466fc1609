package com.fenrelio.smart;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * The entry prompt shown in the sheet when routing failed: the waiting-for-location text, tapping
 * it runs the listener.
 */
final class ViewFactory {

    private ViewFactory() {
    }

    static View create(Context context, View.OnClickListener listener) {
        TextView view = (TextView) View.inflate(context, R.layout.sp_entry_prompt, null);
        view.setText(R.string.sp_waiting_for_location);
        view.setOnClickListener(listener);
        return view;
    }
}
