package com.fenrelio.smart;

/**
 * Hears a route's life: computed or replaced, finished (stopped), a stop or the destination
 * reached, or failed. Progress, step changes, acceptance and the reroute decision are optional.
 */
public interface NavigationCallback {

    /**
     * A route was computed, accepted or replaced by a reroute.
     */
    void onNavigationModeChanged(Route route);

    /**
     * The route was stopped.
     */
    void onRouteFinished();

    void onWaypointReached(Waypoint waypoint);

    void onDestinationReached();

    void onRouteFailed(RouteError error);

    default void onProgress(RouteProgress progress) {
    }

    default void onStepChanged(RouteStep step) {
    }

    default void onRouteAccepted() {
    }

    /**
     * @return true when the app reroutes itself, false to let the SDK request a new route
     */
    default boolean shouldReroute(RoutePlan plan) {
        return false;
    }
}
