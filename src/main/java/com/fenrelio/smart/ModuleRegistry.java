package com.fenrelio.smart;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sets up what the config loading and the modules rest on, before the modules are created: the
 * file services (Progress) and the ModuleInitializers (the live service's AppInitializer). init
 * runs before the config loads, configure with the caller's config and again with each loaded
 * one; the initializers also get onReady when the data is ready, and release on shutdown or when
 * the flags disable them.
 */
final class ModuleRegistry {

    private static ModuleRegistry instance;

    private final List<ModuleInitializer> initializers = new CopyOnWriteArrayList<>();

    private Context context;

    private boolean disabled = false;

    private ModuleRegistry() {
    }

    static ModuleRegistry getInstance() {
        if (instance == null) {
            instance = new ModuleRegistry();
            // The implementations add themselves when their classes are initialised.
            try {
                Class.forName(AppInitializer.class.getName(), true, AppInitializer.class.getClassLoader());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    void add(ModuleInitializer initializer) {
        initializers.add(initializer);
    }

    void init(Context context) {
        this.context = context.getApplicationContext();
        Progress.getInstance().init(context);
        for (ModuleInitializer initializer : initializers) {
            initializer.onCreate(context);
        }
    }

    void configure(Context context, SdkConfig config) {
        Progress.getInstance().configure(context, config);
        if (disabled) {
            return;
        }
        for (ModuleInitializer initializer : initializers) {
            initializer.configure(context, config);
        }
    }

    void updateConfig(Context context, SdkConfig config) {
        configure(context, config);
    }

    void onReady() {
        if (disabled) {
            return;
        }
        for (ModuleInitializer initializer : initializers) {
            initializer.onReady();
        }
    }

    /**
     * true releases the initializers and keeps them off until a later call passes false.
     */
    void applyFlag(boolean disable) {
        if (disable && !disabled && context != null) {
            release(context);
        }
        disabled = disable;
    }

    void release(Context context) {
        for (ModuleInitializer initializer : initializers) {
            initializer.release(context);
        }
    }
}
