package com.fenrelio.smart;

import android.net.Uri;

import java.io.File;

/**
 * Downloads the map style of the current SdkConfig (its style URI) into the SDK's file store.
 */
final class StyleFileLoader {

    private StyleFileLoader() {
    }

    /**
     * "https://host/styles/venue.json" is requested from base "https://host/styles" as
     * "venue.json", which is also the name of the stored file.
     */
    static void load(QueryCallback<File> callback) {
        Uri style = SdkConfig.getCurrent().getStyleUri();
        String path = style.getPath() == null ? "" : style.getPath();
        int slash = path.lastIndexOf('/');
        Uri base = style.buildUpon().path(slash > 0 ? path.substring(0, slash) : "").build();

        FileServices.downloadFromUri(base, path.substring(slash + 1), callback);
    }
}
