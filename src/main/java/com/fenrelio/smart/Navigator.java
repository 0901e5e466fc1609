package com.fenrelio.smart;

import java.util.HashMap;
import java.util.List;

/* package */ interface Navigator {

    /**
     * Only onRouteReady and onStepReached must be implemented; every other callback defaults to
     * doing nothing.
     */
    interface RouteListener {
        default void onStart() {
        }

        default void onPlanSet(BuildingInfo route) {
        }

        void onRouteReady(BuildingInfo route, RouteError errorCode);

        void onStepReached(BuildingInfo route, Route firstEvent, RouteStep step);

        default void onStepChanged(BuildingInfo route, RouteStep route_step) {
        }

        default void onProgress(BuildingInfo route, RouteProgress progress) {
        }

        default void onOrigin(Waypoint first) {
        }

        default void onStepFinished(BuildingInfo route, Route firstEvent, RouteStep step) {
        }

        /**
         * Asked when the route is left. True means the app reroutes itself; the default false lets
         * the session request a new route.
         */
        default boolean shouldReroute(BuildingInfo route) {
            return false;
        }
    }

    void startSession(NavigationMode mode, MapIconProvider mapIconProvider, RouteListener listener);

    /**
     * Same as startSession, but also takes a ResultHandler that fetches, delivers and updates
     * results for the session.
     */
    void startSessionWith(NavigationMode mode, MapIconProvider mapIcons, ResultHandler handler, RouteListener routeListener);

    boolean isRunning();

    boolean isPaused();

    RouteStep getCurrentStep();

    RouteProgress getProgress();

    List<RouteStep> getSteps();

    BuildingInfo getPlan();

    Route getRoute();

    void select(Waypoint point);

    void setLocation(SteerLocation location);

    void setActive(boolean active);

    interface ResultHandler {

        List<AbstractTask> fetchResults(RouteLeg route, NavigationMode mode, HashMap<Waypoint, MapIconProvider> iconMap, MapIconProvider startLocationIcon);

        void deliverResults(List<AbstractTask> results);

        void updateLocation(SteerLocation steerLocation);
    }
}
