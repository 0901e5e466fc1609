package com.fenrelio.smart;

import android.content.Context;

/**
 * Slot of the location module in the module list. No part of this SDK build hooks into it, so its
 * lifecycle calls do nothing.
 */
final class LocationModule extends SdkLifecycleModule {

    private LocationModule() {
    }

    static SdkLifecycleModule create() {
        return new LocationModule();
    }

    @Override
    protected void onCreate(Context context) {
    }

    @Override
    protected void onStart() {
    }

    @Override
    protected void onConfigure(Context context, SdkConfig settings) {
    }

    @Override
    protected void onDestroy(Context context) {
    }
}
