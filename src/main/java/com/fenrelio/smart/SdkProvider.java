/*
 * Keeps one process-wide SdkProvider. On first lookup it tries to get it registered by
 * initializing NavigationModuleFactory.
 */
package com.fenrelio.smart;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

abstract class SdkProvider {

    private static SdkProvider instance = null;

    /**
     * @return current SDK module or {@code null} if not initialized
     */
    @Nullable
    public static SdkProvider getInstance() {
        // If no instance is set, NavigationModuleFactory is loaded with initialization forced, so
        // its static initialization may call setInstance. If that fails or registers nothing, null
        // is returned, and errors are only printed.
        if (instance != null) {
            return instance;
        }

        try {
            Class.forName(NavigationModuleFactory.class.getName(),
                    true, NavigationModuleFactory.class.getClassLoader());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return instance;
    }

    public static void setInstance(@NonNull SdkProvider instance) {
        // The instance can be set only once. A second call throws IllegalStateException, even with
        // the same object.
        if (SdkProvider.instance != null) {
            throw new IllegalStateException();
        } else {
            SdkProvider.instance = instance;
        }
    }

    protected abstract Navigator createModule(Context context);
}
