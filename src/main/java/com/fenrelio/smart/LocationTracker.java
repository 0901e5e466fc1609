package com.fenrelio.smart;

/**
 * Source of the user's location: location updates are requested and removed here, plus queries
 * for whether a location is known, has timed out or the source is not started.
 */
interface LocationTracker {
    void requestLocationUpdates(LocationRequest request, SteerLocationListener listener);

    void requestLocationUpdates(SteerLocationListener listener);

    void removeLocationUpdates(SteerLocationListener listener);

    boolean hasLocation();
    boolean isTimedOut();
    boolean isFinished();

    SteerLocation getState();
}
