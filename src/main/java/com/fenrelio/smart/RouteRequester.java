/*
 * Requests routes and hands each result to a GeofenceCallback; attach does nothing unless an
 * implementation overrides it.
 */
package com.fenrelio.smart;

import android.content.Context;

public interface RouteRequester {
    void requestRoute(SdkConfig config, GeofenceCallback callback);

    default void attach(Context context) {
    }

    void requestRouteWithOptions(SdkConfig config, String fromId, String toId, String options, GeofenceCallback callback);

    void requestRouteByCode(String venueId, int fromLevel, int toLevel, String transitOptions, GeofenceCallback geofenceCallback);
}
