/*
 * Navigates to one waypoint. start asks the SDK controller for directions with this object as the
 * callback, and onRouteResult hands the first route leg to a RouteTracker. After requestRoute
 * registers this object with the tracker, the tracker's events are forwarded to a
 * RouteNavigatorListener. The arrived, rerouting and requesting flags gate which events are passed
 * on, and route errors are counted against maxRetries. start uses the location last given to
 * setLocation as the route's start.
 */
package com.fenrelio.smart;

import android.content.Context;

import java.io.File;

class RouteNavigator implements RouteCallback, RouteListener {
    private Waypoint waypoint;
    private RouteLeg route;
    /**
     * Set only by setLocation; addLocation and tracker events leave it unchanged.
     */
    private SteerLocation lastLocation = null;

    private RouteRequest routeRequest;
    private RouteStep currentStep;
    private RouteProgress progress;
    private RouteNavigatorListener listener;
    private boolean routeRequested = false;
    private boolean requesting = false;
    private boolean paused = false;
    /**
     * With the default 0, the first route error is not retried.
     */
    private int maxRetries = 0;
    private int retryCount = 0;
    private RouteTracker tracker = new RouteTracker();
    private boolean rerouting = false;
    private boolean arrived = false;
    RouteNavigator(Waypoint waypoint) {
        this.waypoint = waypoint;
    }

    void setLocation(SteerLocation loc) {
        lastLocation = loc;
    }

    void addLocation(SteerLocation location) {
        // Only the tracker sees these locations.
        tracker.updateWithLocation(location);
    }

    @Override
    public void onArrived() {
        // The listener is told only once, until clearArrived or a step change resets arrived.
        if (!arrived) {
            arrived = true;
            if (listener != null) {
                listener.onArrived(this);
            }
        }
    }

    @Override
    public void reroute() {
        // Setting rerouting makes the next result report onRerouted, and makes errors keep the old
        // route instead of failing.
        if (!paused) {
            rerouting = true;
            if (listener != null) {
                listener.onRerouteNeeded(this);
            }
        } else {
            Logger.info("[ROUTING]", "Navigation is paused, not rerouting.");
        }
    }

    void requestRoute() {
        // The guard registers this object with the tracker once until cancelRoute or reset clears
        // routeRequested.
        if (!routeRequested) {
            routeRequested = true;
            tracker.addListener(this);
        }
    }

    void clearArrived() {
        arrived = false;
    }

    /**
     * Cancels the request in flight and clears step, progress and retry state; arrived, route and
     * the tracker registration are kept.
     */
    void reset() {
        if (routeRequest != null) {
            routeRequest.cancel();
        }
        routeRequest = null;
        retryCount = 0;
        currentStep = null;
        progress = null;
        rerouting = false;

        routeRequested = false;
        requesting = false;
    }

    void cancelRoute() {
        routeRequested = false;
        tracker.removeListener(this);
    }

    RouteStep getCurrentStep() {
        return currentStep;
    }

    SteerLocation getLocation() {
        return lastLocation;
    }

    RouteProgress getProgress() {
        return progress;
    }

    RouteLeg getRoute() {
        return route;
    }

    Waypoint getWaypoint() {
        return waypoint;
    }

    boolean isArrived() {
        return arrived;
    }

    boolean isRequesting() {
        return requesting;
    }

    @Override
    public void onLocationChanged(SteerLocation location) {
        if (listener != null) {
            listener.onLocation(this, location);
        }
    }

    @Override
    public String toString() {
        return ToStringHelper.describe(this, "waypoint=" + waypoint, "destinationReached= " + arrived);
    }

    void setTrackingThresholds(int goalRadius, int distanceThreshold) {
        tracker.setGoalRadius(goalRadius);
        tracker.setDistanceThreshold(distanceThreshold);
    }

    void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    /**
     * The returned request is kept so onRouteResult can ignore results that arrive after reset has
     * cleared it.
     */
    void start(Context context, RoutePlan plan, RouteNavigatorListener listener) {
        requesting = true;
        this.listener = listener;

        RouteRequest request = new RouteRequest.Builder()
                .setStart(lastLocation)
                .setBuilding(plan.id)
                .setWaypoint(waypoint.getSite(), waypoint.getName())
                .build();
        routeRequest = SdkHolder.getController().requestDirections(context, request, this);
    }

    @Override
    public void onRouteCancelled(RouteRequest request) {
        requesting = false;
    }

    @Override
    public void onRouteResult(Route result) {
        RouteNavigatorListener listener = this.listener;
        // Results are ignored once arrived or after reset. The code assumes at least one route,
        // and at least one step in that route.
        if (!arrived && routeRequest != null) {
            requesting = false;
            retryCount = 0;
            route = result.getRoutes().get(0);
            currentStep = route.getSteps().get(0);
            tracker.setRoute(route);
            // A reroute result reports onRerouted; a first result reports onRouteFound.
            if (rerouting) {
                rerouting = false;
                if (listener != null) {
                    listener.onRerouted(this, currentStep);
                }
            } else {
                if (listener != null) {
                    listener.onRouteFound(this);
                }
            }
        }
    }

    @Override
    public void onStepChanged(RouteStep routeStep) {
        currentStep = routeStep;
        // A new step clears arrived, so step updates are forwarded again.
        arrived = false;
        if (listener != null) {
            listener.onRouteStepChanged(this, routeStep);
        }
    }

    @Override
    public void onProgress(RouteProgress routeProgress) {
        progress = routeProgress;
        RouteNavigatorListener listener = this.listener;
        if (!arrived) {
            if (listener != null) {
                listener.onRouteUpdate(this, routeProgress);
            }
        }
    }

    @Override
    public void onRouteError(RouteError error) {
        RouteNavigatorListener listener = this.listener;
        // Example with maxRetries 2: the first two errors raise retryCount to 1 and 2 and report
        // onStateChanged(true). A third error fails the route, or, while rerouting, keeps the old
        // route and resets the count.
        if (retryCount < maxRetries) {
            if (listener != null) {
                listener.onStateChanged(this, true);
            }
            retryCount++;
            // File.separator prints as a slash here, e.g. "retry: 1/2".
            Logger.info("[ROUTING]", "error, retry: " + retryCount + File.separator + maxRetries);
        } else if (!rerouting) { // could not start navigation
            requesting = false;
            if (listener != null) {
                listener.onRouteFailed(this, error);
            }
        } else {
            Logger.info("[ROUTING]", "reroute attempts failed. Keep old route and continue");
            // could not reroute, but old route still valid
            rerouting = false;
            if (listener != null) {
                listener.onStateChanged(this, false);
            }
            retryCount = 0;
        }
    }

}
