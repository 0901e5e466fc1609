/*
 * Registers an instance of itself with ServiceModule when the class initialises and forwards each
 * module call to the matching static method of ServiceFacade; flush maps to ServiceFacade.flush,
 * and release does nothing.
 */
package com.fenrelio.smart;

import android.content.Context;

import java.util.List;

class ServiceDelegate extends ServiceModule {
    static {
        ServiceModule.setInstance(new ServiceDelegate());
    }

    @Override
    protected void init(Context context) {
        ServiceFacade.init(context);
    }

    @Override
    protected void configure(Context context, SdkConfig config) {
        ServiceFacade.configure(context, config);
    }

    @Override
    protected void flush() {
        ServiceFacade.flush();
    }

    @Override
    protected void addGeofence(CircleGeofence geofence) {
        ServiceFacade.addGeofence(geofence);
    }

    @Override
    protected List<Geofence> query(SteerLocation point) {
        return ServiceFacade.query(point);
    }

    @Override
    protected void release(Context context) {
    }
}
