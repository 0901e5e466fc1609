package com.fenrelio.smart;

import android.location.Location;
import android.os.Bundle;

/**
 * Forwards a fix only if it beats the last forwarded one. All other callbacks pass straight
 * through.
 */
class AccuracyLocationFilter implements SteerLocationListener {
    private static boolean isAccurate(SteerLocation location) {
        return location.getAccuracy() < 20.0f;
    }

    private SteerLocation bestLocation = null;

    private final SteerLocationListener delegate;

    AccuracyLocationFilter(SteerLocationListener delegate) {
        this.delegate = delegate;
    }

    @Override public void onLocationDue() {
        delegate.onLocationDue();
    }

    @Override public void onLocationChanged(SteerLocation location) {
        if (isBetterLocation(bestLocation, location)) {
            bestLocation = location;
            delegate.onLocationChanged(bestLocation);
        }
    }

    @Override public void onProviderDisabled(String provider) {
        delegate.onProviderDisabled(provider);
    }

    @Override public void onProviderEnabled(String provider) {
        delegate.onProviderEnabled(provider);
    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) {
        delegate.onStatusChanged(provider, status, extras);
    }

    /**
     * The order of checks matters. The first fix is taken even without accuracy. A fix from the
     * best fix's provider always wins before time or accuracy are compared.
     */
    private static boolean isBetterLocation(SteerLocation currentBestLocation, SteerLocation location) {
        if (location == null ||
                !location.isValid() ||
                Double.isNaN(location.getAccuracy())
        ) {
            return false;
        }

        // A new location will always be better than no location
        if (currentBestLocation == null) {
            return true;
        }

        // Ignore locations without accuracy
        if (!location.hasAccuracy()) {
            return false;
        }

        // Check whether the new location fix is from the same provider
        if (currentBestLocation.getProvider().equals(location.getProvider())) {
            return true;
        }


        // The new location is more than 15 seconds newer
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > 15000;
        if (isSignificantlyNewer) {
            return true;
        }

        // Switching to an indoor location
        if (!currentBestLocation.isIndoor() && location.isIndoor()) {
            // Take it if it is accurate or more accurate than the current one
            if (isAccurate(location) ||
                location.getAccuracy() < currentBestLocation.getAccuracy()
            ) {
                return true;
            }
        }

        // Same kind of location with equal or better accuracy
        if (currentBestLocation.isIndoor() == location.isIndoor() &&
                (currentBestLocation.getAccuracy() >= location.getAccuracy())
        ) {
            return true;
        }

        // Take the new location if the current one is inaccurate and a lot worse
        if (!isAccurate(currentBestLocation) &&
                currentBestLocation.getAccuracy() > location.getAccuracy() * 5.0f
        ) {
            return true;
        }

        return false;
    }

    @Override public void onLocationChanged(Location location) {
        // Copies only accuracy, bearing, position, altitude and time. The provider name decides
        // which SteerLocation is created.
        SteerLocation l = LocationFactory.create(location.getProvider());
        l.setAccuracy(location.getAccuracy());
        l.setBearing(location.getBearing());
        l.setLatitude(location.getLatitude());
        l.setLongitude(location.getLongitude());
        l.setAltitude(location.getAltitude());
        l.setTime(location.getTime());

        onLocationChanged(l);
    }
}
