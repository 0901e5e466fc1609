/*
 * Keeps one process-wide geofence service module and routes the generic lifecycle to its hooks:
 * onCreate to init, onConfigure to configure, onShutdown to flush and onDestroy to release.
 * Geofences are added and looked up by point through the same instance.
 */
package com.fenrelio.smart;

import android.content.Context;

import java.util.List;

/**
 * The geofence service's module. Its single implementation, ServiceDelegate, registers itself
 * through setInstance when its class is initialised; getInstance loads it on first use.
 */
abstract class ServiceModule extends SdkLifecycleModule {

    private static ServiceModule instance;

    static void setInstance(ServiceModule module) {
        // Registering twice throws IllegalStateException and keeps the first module.
        if (instance != null) {
            throw new IllegalStateException();
        }
        instance = module;
    }

    static ServiceModule getInstance() {
        if (instance == null) {
            try {
                // Initialising the class runs its registration; on failure the trace is printed
                // and null is returned, so create can also return null.
                Class.forName(ServiceDelegate.class.getName(), true, ServiceDelegate.class.getClassLoader());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    static ServiceModule create() {
        return getInstance();
    }

    protected abstract void init(Context context);

    protected abstract void configure(Context context, SdkConfig config);

    /**
     * Run when the SDK shuts down.
     */
    protected abstract void flush();

    protected abstract void addGeofence(CircleGeofence geofence);

    protected abstract List<Geofence> query(SteerLocation point);

    protected abstract void release(Context context);

    @Override
    protected void onCreate(Context context) {
        init(context);
    }

    @Override
    protected void onConfigure(Context context, SdkConfig settings) {
        configure(context, settings);
    }

    @Override
    protected void onShutdown() {
        flush();
    }

    @Override
    protected void onDestroy(Context context) {
        release(context);
    }
}
