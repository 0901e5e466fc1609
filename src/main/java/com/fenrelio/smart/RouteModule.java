package com.fenrelio.smart;

import android.content.Context;

/**
 * Slot of the route module in the module list. No part of this SDK build hooks into it (the route
 * database has SdkModule2), so its lifecycle calls do nothing.
 */
final class RouteModule extends SdkLifecycleModule {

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
