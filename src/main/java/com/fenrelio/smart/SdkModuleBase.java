package com.fenrelio.smart;

import android.content.Context;

/**
 * The search suggestions' module. Its single implementation, DefaultSuggestionModule, registers itself
 * through register when its class is initialised; getInstance loads it on first use. onStart runs
 * once the config's data is ready (ServiceRegistry.onConfigReady).
 */
abstract class SdkModuleBase extends SdkLifecycleModule {

    private static SdkModuleBase instance;

    /**
     * One-time registration. A second call throws IllegalStateException.
     */
    static void register(SdkModuleBase module) {
        if (instance != null) {
            throw new IllegalStateException();
        }
        instance = module;
    }

    static SdkModuleBase getInstance() {
        if (instance == null) {
            try {
                Class.forName(DefaultSuggestionModule.class.getName(), true, DefaultSuggestionModule.class.getClassLoader());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    protected abstract void onStart(Context context, SdkConfig config);

    @Override
    protected void onShutdown() {
    }
}
