/*
 * Wraps a SteerLocationListener and forwards every callback to it, while recording when the last
 * location arrived and when onLocationDue last went through. Both timestamps are measured against
 * the LocationRequest's fastest interval with 300 ms of slack. checkLocation uses the
 * last-location time plus the request's priority and provider rules, and onLocationDue uses the
 * last-dispatch time to hold back repeated due notices.
 */
package com.fenrelio.smart;

import android.os.Bundle;

class ThrottledListener implements SteerLocationListener {
    private final SteerLocationListener listener;
    private final LocationRequest settings;
    private long lastLocationTime;
    private long lastDispatchTime;

    ThrottledListener(LocationRequest settings, SteerLocationListener listener) {
        this.lastLocationTime = 0L;
        this.lastDispatchTime = 0L;
        this.listener = listener;
        this.settings = settings;
    }

    // Returns 0 when the location passes the request's rules, otherwise a negative code.
    int checkLocation(SteerLocation location) {
        // With no location yet, lastLocationTime is 0, so elapsed is the full clock value and the
        // interval test passes.
        long elapsed = System.currentTimeMillis() - this.lastLocationTime;
        // Example with a fastest interval of 1000 ms: 750 ms elapsed gives 1000 > 1050, false, so
        // the checks continue; 600 ms gives 1000 > 900 and returns -1.
        if (this.settings.getFastestInterval() > elapsed + 300L) {
            return -1;
        } else {
            int priority = this.settings.getPriority();
            // Priority 200 accepts only "Fenrelio" fixes and returns -2 otherwise. Priorities 100
            // and 102 also reject other providers' fixes that fail the accuracy test, returning
            // -3.
            if (priority == 200 && !location.getProvider().equals("Fenrelio")) {
                return -2;
            } else {
                return (priority != 100 && priority != 102 || location.getProvider().equals("Fenrelio") || location.getAccuracy() < this.settings.getNumUpdates()) ? 0 : -3;
            }
        }
    }

    @Override
    public void onLocationDue() {
        // checkInterval ignores its location argument; only the time since the last dispatch
        // matters.
        if (this.checkInterval(null, this.lastDispatchTime) == 0) {
            this.listener.onLocationDue();
            this.lastDispatchTime = System.currentTimeMillis();
        }

    }

    public SteerLocationListener getListener() {
        return this.listener;
    }

    public LocationRequest getSettings() {
        return this.settings;
    }

    @Override
    public void onLocationChanged(SteerLocation location) {
        this.lastLocationTime = System.currentTimeMillis();
        // Resetting to 0 lets the next onLocationDue through at once.
        this.lastDispatchTime = 0L;
        this.listener.onLocationChanged(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
        this.listener.onProviderDisabled(provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        this.listener.onProviderEnabled(provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        this.listener.onStatusChanged(provider, status, extras);
    }

    @Override
    public String toString() {
        return ToStringHelper.format(this, new String[]{"request=" + this.settings, "listener=" + this.listener});
    }

    private int checkInterval(SteerLocation location, long since) {
        long elapsed = System.currentTimeMillis() - since;
        return this.settings.getFastestInterval() > elapsed + 300L ? -1 : 0;
    }

    @Override
    public void onProgress(float progress) {
        this.listener.onProgress(progress);
    }

    @Override
    public void onIdle() {
        this.listener.onIdle();
    }

    /**
     * Compares the wrapped listener by equals, so a wrapper can be matched against the original
     * listener.
     */
    public boolean wraps(SteerLocationListener other) {
        return this.listener.equals(other);
    }
}
