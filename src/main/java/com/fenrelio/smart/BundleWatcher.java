package com.fenrelio.smart;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Keeps the venue's positioning data (the "<mapCode>.ndd" file) loaded in the guide while
 * positioning runs: start() downloads it through FileServices, announces the download with the
 * local broadcasts STATUS_LOCATION_NDD_DOWNLOAD_STARTED / _FINISHED and has the guide load it.
 * Once the guide reports it loaded, its name is the building state and the callback's onLoaded
 * is called.
 */
final class BundleWatcher extends GuideListener {

    private final Context context;
    private GuideListener callback;
    private volatile String buildingState = "no-building";

    BundleWatcher(Context context) {
        this.context = context.getApplicationContext();
    }

    void setCallback(GuideListener callback) {
        this.callback = callback;
    }

    /**
     * The name of the loaded venue data, or "no-building" while none is loaded.
     */
    String getBuildingState() {
        return buildingState;
    }

    void start(SdkConfig config) {
        final BeaconReporter reporter = LocationStore.getReporter();
        final String name = config.getMapCode();
        if (reporter == null || name == null) {
            Logger.warn("no positioning data to load");
            return;
        }
        reporter.removeListener(this);
        reporter.addListener(this);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fenrelio.sdk.STATUS_LOCATION_NDD_DOWNLOAD_STARTED"));
        FileServices.downloadNdd(name, new QueryCallback<File>() {
            @Override
            public void onResult(Query query, File file) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fenrelio.sdk.STATUS_LOCATION_NDD_DOWNLOAD_FINISHED"));
                reporter.loadFile(file, name);
            }

            @Override
            public void onError(Query query, QueryException e) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fenrelio.sdk.STATUS_LOCATION_NDD_DOWNLOAD_FINISHED"));
                Logger.warn("failed to load positioning data " + name + ": " + e);
            }
        });
    }

    void stop() {
        BeaconReporter reporter = LocationStore.getReporter();
        if (reporter != null) {
            reporter.removeListener(this);
        }
        buildingState = "no-building";
    }

    @Override
    void onLoaded(File file, String name) {
        buildingState = name;
        if (callback != null) {
            callback.onLoaded(file, name);
        }
    }

    @Override
    void onLoadError(String name, IOException error) {
        Logger.warn("positioning data " + name + " not loaded: " + error.getMessage());
    }
}
