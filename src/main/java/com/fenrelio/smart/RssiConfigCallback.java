/*
 * Hands the downloaded RSSI config file to the asynchronous JSON loader, passing itself so the
 * loader's callback can reach owner and deviceName. Parsing only starts while LocationStore's
 * settings are available, and download errors are only logged.
 */
package com.fenrelio.smart;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

/**
 * Receives the downloaded RSSI configuration file and hands it to the JSON loader
 */
class RssiConfigCallback implements QueryCallback<File> {

    final PositioningOptions owner;
    final String deviceName;

    RssiConfigCallback(PositioningOptions owner, String deviceName) {

        this.owner = owner;
        this.deviceName = deviceName;
    }

    @Override
    public void onResult(@NonNull com.fenrelio.smart.Query query, @Nullable File file) {

        if (LocationStore.getSettings().isAvailable()) {

            JsonFileLoader.loadJsonArrayAsync(file, new ConfigFileCallback(this));
        }
    }

    @Override
    public void onError(@NonNull com.fenrelio.smart.Query query,
                        @NonNull com.fenrelio.smart.QueryException error) {

        Logger.warn("failed load rssi config file: " + error);

    }
}
