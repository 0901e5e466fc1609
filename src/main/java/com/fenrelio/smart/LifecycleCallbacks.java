package com.fenrelio.smart;

import android.content.Context;

class LifecycleCallbacks extends Progress {

    private LifecycleCallbacks() {
    }

    static {
        // Registers the only instance when this class is loaded.
        Progress.setInstance(new LifecycleCallbacks());
    }

    /**
     * Configuration and start need no work here. init and reload delegate to GeoJsonStore.
     */
    @Override
    protected void configure(Context context, SdkConfig options) {
    }

    @Override
    protected void init(Context context) {
        GeoJsonStore.init(context);
    }

    @Override
    protected void onStart(Context context) {
    }

    @Override
    protected void setUpdateInProgress(boolean isEnabled) {
        TaskRunner.setUpdateInProgress(isEnabled);
    }

    @Override
    protected void reload() {
        GeoJsonStore.reload();
    }
}
