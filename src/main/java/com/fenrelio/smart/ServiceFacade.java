/*
 * init must run first, because it stores the FenrelioManager instance that every other method
 * dereferences. configure ignores its context and only applies the config, and flush starts the
 * manager.
 */
package com.fenrelio.smart;

import android.content.Context;

import java.util.List;

/**
 * Static entry points that forward to the {@link FenrelioManager} instance.
 */
class ServiceFacade {
    private static com.fenrelio.smart.FenrelioManager service;

    static void init(Context context) {
        service = com.fenrelio.smart.FenrelioManager.getInstance(context);
    }

    static void configure(Context context, SdkConfig config) {
        service.applyConfig(config);
    }

    static void addGeofence(CircleGeofence geofence) {
        service.registerGeofence(geofence);
    }

    static List<Geofence> query(SteerLocation point) {
        return service.queryGeofences(point);
    }

    static void flush() {
        service.start();
    }

}
