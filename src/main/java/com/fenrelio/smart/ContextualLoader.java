package com.fenrelio.smart;

import android.content.Context;

/**
 * Adds nothing to BaseSheetView; all behaviour comes from the base class.
 */
final class ContextualLoader extends BaseSheetView {
    public ContextualLoader(Context context, BaseBuilder baseBuilder) {
        super(context, baseBuilder);
    }
}
