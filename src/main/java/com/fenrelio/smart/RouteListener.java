package com.fenrelio.smart;

/**
 * RouteNavigator registers with its RouteTracker through this interface.
 */
interface RouteListener extends SteerLocationListener {
    void onArrived();
    void reroute();
    void onStepChanged(RouteProgress routeProgress);
    void onLegChanged(RouteStep routeStep);
}
