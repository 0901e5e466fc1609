/*
 * Adds nothing to BaseSheetView; it only passes the context and builder up.
 */
package com.fenrelio.smart;

import android.content.Context;

final class SimpleSheetView extends BaseSheetView {
    public SimpleSheetView(Context context, BaseBuilder baseBuilder) {
        super(context, baseBuilder);
    }
}
