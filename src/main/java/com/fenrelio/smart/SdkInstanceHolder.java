/*
 * Holds one process-wide SDK instance. setInstance accepts it only while none is set and throws
 * IllegalStateException after that. getInstance, while none is set, forces class initialization of
 * SdkBootstrap and then returns the field, which is still null if that registered nothing.
 */
package com.fenrelio.smart;

import android.content.Context;

abstract class SdkInstanceHolder extends SdkLifecycleModule {
    protected abstract void broadcastLocationValid(Context context, boolean locationValid);

    protected abstract BeaconReporter getReporter();

    private static SdkInstanceHolder instance;

    public static void setInstance(SdkInstanceHolder sdk) {
        if (instance == null) {
            instance = sdk;
        } else {
            throw new IllegalStateException();
        }
    }

    public static SdkInstanceHolder getInstance() {
        if (instance == null) {
            try {
                // Passing true runs SdkBootstrap's static initializers; any failure is printed and
                // getInstance goes on to return the field.
                Class.forName(SdkBootstrap.class.getName(),
                        true, SdkBootstrap.class.getClassLoader());
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
        }
        return instance;
    }
}
