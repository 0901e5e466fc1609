package com.fenrelio.smart;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Receives location updates and related state callbacks.
 */
interface SteerLocationListener extends LocationListener {

    /**
     * Called with each new location.
     *
     * @param location the new location
     */
    void onLocationChanged(SteerLocation location);

    /**
     * These defaults do nothing, so implementers override only what they need.
     */
    default void onProgress(float progress) {}
    default void onLocationDue() {}

    /**
     * Plain Android locations are ignored; updates arrive through the SteerLocation overload.
     */
    @Override
    default void onLocationChanged(Location location) {
    }

    @Override
    default void onProviderDisabled(String provider) {
    }

    @Override
    default void onProviderEnabled(String provider) {
    }

    @Override
    default void onStatusChanged(String provider, int status, Bundle extras) {
    }

    default void onIdle() {
    }
}
