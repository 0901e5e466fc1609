package com.fenrelio.smart;

import android.content.Context;

/**
 * @hide
 *
 * This class is used internally to set things up.
 */

class AppInitializer extends ModuleInitializer {

    static {
        // Registers one instance when the class is loaded. configure starts LiveManager with the
        // options, and release disables it.
        add(new AppInitializer());
    }

    @Override
    protected void onReady() {
        // Not used here.
    }

    @Override
    protected void configure(Context context, SdkConfig options) {
        LiveManager.init(context, options);
    }

    @Override
    protected void onCreate(Context context) {
        // Not used here.
    }

    @Override
    protected void release(Context context) {
        LiveManager.disable(context);
    }

}
