package com.fenrelio.smart;

import android.content.Context;

/**
 * An SDK module whose lifecycle calls do nothing: the base of the module slots CoreModule,
 * NetworkModule, LocationModule and RouteModule, which override only what they use.
 */
abstract class IdleModule extends SdkLifecycleModule {

    @Override
    protected void onCreate(Context context) {
    }

    @Override
    protected void onShutdown() {
    }

    @Override
    protected void onConfigure(Context context, SdkConfig settings) {
    }

    @Override
    protected void onDestroy(Context context) {
    }
}
