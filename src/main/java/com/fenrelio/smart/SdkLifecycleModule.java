package com.fenrelio.smart;

import android.content.Context;

/**
 * Lifecycle hooks for an SDK module. onStop and onPause default to no-ops.
 */
abstract class SdkLifecycleModule {

    protected abstract void onCreate(Context context);

    protected abstract void onStart();

    protected void onStop() { }

    protected void onPause() { }

    protected abstract void onConfigure(Context context, SdkConfig settings);

    protected abstract void onDestroy(Context context);

}
