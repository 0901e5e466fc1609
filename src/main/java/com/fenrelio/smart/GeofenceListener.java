package com.fenrelio.smart;

/**
 * Receives the geofencing events of GeofenceMonitor on the main thread.
 */
interface GeofenceListener {

    void onGeofencingEvent(GeofencingEvent event);
}
