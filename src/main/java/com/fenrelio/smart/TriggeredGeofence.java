package com.fenrelio.smart;

/**
 * A geofence as reported in a transition (RequestInfo); adds no members beyond those it extends.
 */
interface TriggeredGeofence extends Geofence {
}
