package com.fenrelio.smart.listeners;

/**
 * Receives geofence and beaconfence events registered with SmartGeofenceManager.addListener.
 * Events arrive on the main thread. For a geofence, id and payload are its request id split at
 * the first '@' (for example "lobby@building1" gives "lobby" and "building1").
 */
public interface FenceEventListener {

    void onGeofenceEnter(String id, String payload);

    void onGeofenceExit(String id, String payload);

    void onBeaconfenceEnter(String requestId);

    void onBeaconfenceExit(String requestId);
}
