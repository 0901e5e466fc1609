package com.fenrelio.smart;

import android.content.Context;

/**
 * Told by SdkLoader when the config's data is ready (online, or from the offline bundle): starts
 * the search suggestions and tells the registered initializers.
 */
final class ServiceRegistry {

    private static ServiceRegistry instance;

    private ServiceRegistry() {
    }

    static ServiceRegistry getInstance() {
        if (instance == null) {
            instance = new ServiceRegistry();
        }
        return instance;
    }

    void onConfigReady(Context context, SdkConfig config) {
        SdkModuleBase.getInstance().onStart(context, config);
        ModuleRegistry.getInstance().onReady();
    }
}
