package com.fenrelio.smart;

import android.content.Context;

/**
 * A part set up by ModuleRegistry. Implementations register an instance with add when their class
 * is initialised.
 */
abstract class ModuleInitializer {

    static void add(ModuleInitializer initializer) {
        ModuleRegistry.getInstance().add(initializer);
    }

    protected abstract void onReady();

    protected abstract void configure(Context context, SdkConfig options);

    protected abstract void onCreate(Context context);

    protected abstract void release(Context context);
}
