package com.fenrelio.smart;

import android.content.Context;

/**
 * Lifecycle hooks for an SDK module. onNetworkLost and onNetworkAvailable default to no-ops.
 */
abstract class SdkLifecycleModule {

    protected abstract void onCreate(Context context);

    protected abstract void onShutdown();

    protected void onNetworkLost() { }

    protected void onNetworkAvailable() { }

    protected abstract void onConfigure(Context context, SdkConfig settings);

    protected abstract void onDestroy(Context context);

}
