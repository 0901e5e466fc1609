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
     * configure starts the file store with the options; init prepares it and GeoJsonStore; reload
     * delegates to GeoJsonStore.
     */
    @Override
    protected void configure(Context context, SdkConfig options) {
        FileServices.start(context, options);
    }

    @Override
    protected void init(Context context) {
        FileServices.init(context);
        GeoJsonStore.init(context);
    }

    @Override
    protected void onStart(Context context) {
    }

    /**
     * The release hook at shutdown: drops the query results still to come, then stops the file
     * services, so the next start builds its store for that start's config.
     */
    @Override
    protected void onShutdown() {
        MetaQueryCache.reset();
        FileServices.stop();
    }

    @Override
    protected void setUpdateInProgress(boolean isEnabled) {
        MetaQueryCache.setUpdateInProgress(isEnabled);
    }

    @Override
    protected void reload() {
        GeoJsonStore.reload();
    }
}
