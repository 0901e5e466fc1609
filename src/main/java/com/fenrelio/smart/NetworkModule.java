package com.fenrelio.smart;

import android.content.Context;

/**
 * Slot of the network module in the module list. No part of this SDK build hooks into it, so its
 * lifecycle calls do nothing.
 */
final class NetworkModule extends SdkLifecycleModule {

    private NetworkModule() {
    }

    static SdkLifecycleModule create() {
        return new NetworkModule();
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
