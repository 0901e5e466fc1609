package com.fenrelio.smart;

import android.content.Context;

/**
 * The file services' module. Its single implementation, LifecycleCallbacks, registers itself
 * through setInstance when its class is initialised; getInstance loads it on first use.
 * ModuleRegistry runs init and configure before the other modules are created, since they use
 * the file store from the start.
 */
abstract class Progress extends SdkLifecycleModule {

    private static Progress instance;

    /**
     * One-time registration. A second call throws IllegalStateException.
     */
    static void setInstance(Progress module) {
        if (instance != null) {
            throw new IllegalStateException();
        }
        instance = module;
    }

    static Progress getInstance() {
        if (instance == null) {
            try {
                Class.forName(LifecycleCallbacks.class.getName(), true, LifecycleCallbacks.class.getClassLoader());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    static Progress create() {
        return getInstance();
    }

    protected abstract void configure(Context context, SdkConfig options);

    protected abstract void init(Context context);

    protected abstract void onStart(Context context);

    protected abstract void setUpdateInProgress(boolean isEnabled);

    protected abstract void reload();

    /**
     * Shown while an offline bundle installs: data updates wait meanwhile, and the data is read
     * again once it is hidden.
     */
    public void setShowing(boolean showing) {
        setUpdateInProgress(showing);
        if (!showing) {
            reload();
        }
    }

    @Override
    protected void onCreate(Context context) {
        onStart(context);
    }

    @Override
    protected void onConfigure(Context context, SdkConfig settings) {
        configure(context, settings);
    }

    @Override
    protected void onShutdown() {
    }

    @Override
    protected void onDestroy(Context context) {
    }
}
