package com.fenrelio.smart;

import java.util.List;

/**
 * Result of a RouteRequester (geofence fetcher) request: one fence, the list of automatic fences,
 * or an error message.
 */
public interface GeofenceCallback {

    default void onSuccess(Geofence fence) {
    }

    default void onSuccess(List<Geofence> fences) {
    }

    void onError(String message);
}
