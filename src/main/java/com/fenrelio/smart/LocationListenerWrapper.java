/*
 * Adapts a SteerLocationListener to the TrustedCallback type by pure delegation. wrap() is the
 * only way to create one, and it never nests wrappers.
 */
package com.fenrelio.smart;

import android.location.Location;
import android.os.Bundle;

/**
 * Wraps one of the SDK's own location listeners as a TrustedCallback, so it may request locations
 * while the token carries a checksum claim. Every callback goes to the wrapped listener.
 */
final class LocationListenerWrapper implements TrustedCallback {

    private final SteerLocationListener listener;

    /**
     * The constructor is private, so instances come only from wrap.
     */
    private LocationListenerWrapper(SteerLocationListener listener) {
        this.listener = listener;
    }

    static SteerLocationListener wrap(SteerLocationListener listener) {
        if (listener instanceof TrustedCallback) {
            // A listener that already implements TrustedCallback, including an earlier wrapper, is
            // returned unchanged.
            return listener;
        }
        return new LocationListenerWrapper(listener);
    }

    @Override
    public void onLocationChanged(SteerLocation location) {
        listener.onLocationChanged(location);
    }

    @Override
    public void onLocationChanged(Location location) {
        listener.onLocationChanged(location);
    }

    @Override
    public void onProgress(float progress) {
        listener.onProgress(progress);
    }

    @Override
    public void onLocationDue() {
        listener.onLocationDue();
    }

    @Override
    public void onIdle() {
        listener.onIdle();
    }

    @Override
    public void onProviderDisabled(String provider) {
        listener.onProviderDisabled(provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        listener.onProviderEnabled(provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        listener.onStatusChanged(provider, status, extras);
    }

    @Override
    public String toString() {
        // Delegating toString makes logs show the wrapped listener rather than the wrapper.
        return listener.toString();
    }
}
