package com.fenrelio.smart;

import android.content.Context;

/**
 * The module registry as an SDK module. SdkLoader inits and configures the registry itself before
 * the modules are created; this module releases its initializers on shutdown.
 */
final class CoreModule extends IdleModule {

    private CoreModule() {
    }

    static SdkLifecycleModule create() {
        return new CoreModule();
    }

    @Override
    protected void onDestroy(Context context) {
        ModuleRegistry.getInstance().release(context);
    }
}
