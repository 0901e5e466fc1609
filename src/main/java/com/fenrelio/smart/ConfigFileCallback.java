package com.fenrelio.smart;

import org.json.JSONArray;

/**
 * Hands the parsed RSSI correction list to the options that asked for it.
 */
final class ConfigFileCallback implements JsonFileLoader.LoadCallback<JSONArray> {

    private final RssiConfigCallback owner;

    ConfigFileCallback(RssiConfigCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(JSONArray result) {
        owner.owner.applyRssiFromConfig(result, owner.deviceName);
    }
}
