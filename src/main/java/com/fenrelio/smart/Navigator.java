package com.fenrelio.smart;

import java.util.HashMap;
import java.util.List;

/* package */ interface Navigator {

    /**
     * Only onRouteFailed and onRouteCalculated must be implemented; every other callback defaults to
     * doing nothing.
     */
    interface RouteListener {
        default void onRouteStopped() {
        }

        default void onDestinationReached(RoutePlan plan) {
        }

        void onRouteFailed(RoutePlan plan, RouteError error);

        void onRouteCalculated(RoutePlan plan, Route metadata, RouteStep step);

        default void onStepChanged(RoutePlan plan, RouteStep step) {
        }

        default void onProgress(RoutePlan plan, RouteProgress progress) {
        }

        default void onWaypointReached(Waypoint waypoint) {
        }

        default void onRerouted(RoutePlan plan, Route metadata, RouteStep step) {
        }

        /**
         * Asked when the route is left. True means the app reroutes itself; the default false lets
         * the session request a new route.
         */
        default boolean shouldReroute(RoutePlan plan) {
            return false;
        }
    }

    void acceptRoute(NavigationMode mode, MapIconProvider mapIconProvider, RouteListener listener);

    /**
     * Starts routing in the given mode, with a ResultHandler that fetches, delivers and updates
     * results for the session.
     */
    void startRoute(NavigationMode mode, MapIconProvider mapIcons, ResultHandler handler, RouteListener routeListener);

    boolean isPreview();

    boolean isRouting();

    RouteStep getCurrentStep();

    RouteProgress getProgress();

    List<RouteStep> getSteps();

    RoutePlan getPlan();

    Route getRoute();

    void select(Waypoint point);

    void setLocation(SteerLocation location);

    void stop(boolean notify);

    interface ResultHandler {

        List<AbstractTask> fetchResults(RouteLeg route, NavigationMode mode, HashMap<Waypoint, MapIconProvider> iconMap, MapIconProvider startLocationIcon);

        void deliverResults(List<AbstractTask> results);

        void updateLocation(SteerLocation steerLocation);
    }
}
