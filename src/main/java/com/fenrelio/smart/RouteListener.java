/*
 * Route-following events on top of location updates: arrival, a reroute request, progress, and
 * step changes.
 */
package com.fenrelio.smart;

interface RouteListener extends SteerLocationListener {
    void onArrived();
    void reroute();
    void onProgress(RouteProgress routeProgress);
    void onStepChanged(RouteStep routeStep);
}
