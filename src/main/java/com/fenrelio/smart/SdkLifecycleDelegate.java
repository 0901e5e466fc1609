package com.fenrelio.smart;

import android.content.Context;

/**
 * Registers itself as the {@link RouteDatabaseModule} implementation and forwards each callback to {@link SdkHolder}.
 */
class SdkLifecycleDelegate extends RouteDatabaseModule {
    static {
        // Registration happens when this class is initialised, so it must be loaded before
        // RouteDatabaseModule.getInstance is relied on.
        RouteDatabaseModule.setInstance(new SdkLifecycleDelegate());
    }

    @Override
    protected void dispatchEvent(SdkListener listener) {
        SdkHolder.setListener(listener);
    }

    @Override
    protected void onInit(Context context) {
        SdkHolder.initialize(context);
    }

    @Override
    protected void onConfigure(Context context, SdkConfig config) {
        SdkHolder.disableIfUnsupported(context, config);
    }

    @Override
    protected void onNetworkLost() {
        SdkHolder.reset();
    }

    @Override
    protected void onCleanup(Context context) {
        // no-op
    }
}
