package com.fenrelio.smart;

import android.content.Context;

/**
 * Passes the sightings of beaconfence beacons from the positioning guide to the beaconfence
 * engine of the geofence monitor. It exists once SmartGeofenceManager has been initialized.
 */
final class BeaconFenceNotifier {

    private static BeaconFenceNotifier instance;

    private BeaconFenceNotifier() {
    }

    /**
     * Null until enable() has run.
     */
    static BeaconFenceNotifier getInstance() {
        return instance;
    }

    static void enable() {
        if (instance == null) {
            instance = new BeaconFenceNotifier();
        }
    }

    void onBeaconFenceEvent(Context context, String beaconId, int rssi) {
        FenrelioManager.getInstance(context).setBeaconState(beaconId, rssi);
    }
}
