/*
 * Keeps one process-wide route database module and maps the generic lifecycle onto its hooks:
 * onCreate runs onInit, onDestroy runs onCleanup, and shutdown does nothing.
 */
package com.fenrelio.smart;

import android.content.Context;

/**
 * The route database's module. Its single implementation, SdkLifecycleDelegate, registers itself
 * through setInstance when its class is initialised; getInstance loads it on first use.
 */
abstract class RouteDatabaseModule extends SdkLifecycleModule {

    private static RouteDatabaseModule instance;

    static void setInstance(RouteDatabaseModule module) {
        // A second registration throws IllegalStateException, so the first module stays in place.
        if (instance != null) {
            throw new IllegalStateException();
        }
        instance = module;
    }

    static RouteDatabaseModule getInstance() {
        if (instance == null) {
            try {
                // Passing true initialises the class, which runs its registration; if loading
                // fails, the trace is printed and null is returned.
                Class.forName(SdkLifecycleDelegate.class.getName(), true, SdkLifecycleDelegate.class.getClassLoader());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    static RouteDatabaseModule create() {
        return getInstance();
    }

    protected abstract void dispatchEvent(SdkListener listener);

    protected abstract void onInit(Context context);

    protected abstract void onCleanup(Context context);

    @Override
    protected void onCreate(Context context) {
        onInit(context);
    }

    @Override
    protected void onShutdown() {
    }

    @Override
    protected void onDestroy(Context context) {
        onCleanup(context);
    }
}
