package com.fenrelio.smart;

/**
 * Route lifecycle hooks, plus queries for whether navigation is active, paused or finished.
 */
interface NavigationListener {
    void onStepChanged(LocationRequest request, SteerLocationListener listener);

    void onRouteSelected(SteerLocationListener listener);

    void onRouteCleared(SteerLocationListener listener);

    boolean isActive();
    boolean isPaused();
    boolean isFinished();

    SteerLocation getState();
}
