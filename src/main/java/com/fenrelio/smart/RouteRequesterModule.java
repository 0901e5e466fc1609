/*
 * Dagger module that provides RouteRequester. The provider is unscoped, so each injection gets a
 * new GeofenceManager.
 */
package com.fenrelio.smart;

import dagger.Module;
import dagger.Provides;

/**
 * Provides SmartSDK's RouteRequester: the geofence manager.
 */
@Module
final class RouteRequesterModule {

    private RouteRequesterModule() {
    }

    @Provides
    static RouteRequester provideRouteRequester() {
        return new GeofenceManager();
    }
}
