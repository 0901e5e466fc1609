package com.fenrelio.smart;

import android.content.Context;

import java.io.File;

/**
 * Navigates to one waypoint: requests routes and forwards tracker events to the listener. Arrival
 * and reroute state decide which callbacks are sent.
 */
class RouteNavigator implements RouteCallback, RouteListener {
    private Waypoint waypoint;
    private RouteLeg route;
    private SteerLocation lastLocation = null;

    private RouteRequest routeRequest;
    private RouteStep leg;
    private RouteProgress step;
    private NavigationListener2 listener;
    private boolean routeRequested = false;
    private boolean requesting = false;
    private boolean paused = false;
    private int maxRetries = 0;
    private int retryCount = 0;
    private RouteTracker history = new RouteTracker();
    private boolean rerouting = false;
    private boolean arrived = false;
    RouteNavigator(Waypoint waypoint) {
        this.waypoint = waypoint;
    }

    void setLocation(SteerLocation loc) {
        lastLocation = loc;
    }

    void addLocation(SteerLocation location) {
        history.updateWithLocation(location);
    }

    @Override
    public void onArrived() {
        // The listener is told only once, until clearArrived or a leg change resets arrived.
        if (!arrived) {
            arrived = true;
            if (listener != null) {
                listener.onStarted(this);
            }
        }
    }

    @Override
    public void reroute() {
        if (!paused) {
            // The next route result or final error is then handled as a reroute.
            rerouting = true;
            if (listener != null) {
                listener.onFinished(this);
            }
        } else {
            Logger.info("[ROUTING]", "Navigation is paused, not rerouting.");
        }
    }

    /**
     * Registers with the tracker only once; repeated calls before cancelRoute do nothing.
     */
    void requestRoute() {
        if (!routeRequested) {
            routeRequested = true;
            history.addListener(this);
        }
    }

    void clearArrived() {
        arrived = false;
    }

    /**
     * Cancels any outstanding request; a late result is then ignored because onRouteResult needs
     * routeRequest to be non-null. Arrived and route are kept.
     */
    void reset() {
        if (routeRequest != null) {
            routeRequest.cancel();
        }
        routeRequest = null;
        retryCount = 0;
        leg = null;
        step = null;
        rerouting = false;

        routeRequested = false;
        requesting = false;
    }

    void cancelRoute() {
        routeRequested = false;
        history.removeListener(this);
    }

    RouteStep getLeg() {
        return leg;
    }

    SteerLocation getLocation() {
        return lastLocation;
    }

    RouteProgress getStep() {
        return step;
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

    void setRetryParams(int goalRadius, int distanceThreshold) {
        history.setGoalRadius(goalRadius);
        history.setDistanceThreshold(distanceThreshold);
    }

    void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    void start(Context context, BuildingInfo building, NavigationListener2 listener) {
        requesting = true;
        this.listener = listener;

        // Starts from the last location given to setLocation, which is null if none was set.
        RouteRequest request = new RouteRequest.Builder()
                .setStart(lastLocation)
                .setBuilding(building.id)
                .setWaypoint(waypoint.getSite(), waypoint.getName())
                .build();
        routeRequest = SdkHolder.getController().requestDirections(context, request, this);
    }

    @Override
    public void onRouteRequested(RouteRequest request) {
        requesting = false;
    }

    @Override
    public void onRouteResult(Route result) {
        NavigationListener2 listener = this.listener;
        // Results after arrival or after reset are dropped. Only the first route and its first
        // step are used.
        if (!arrived && routeRequest != null) {
            requesting = false;
            retryCount = 0;
            route = result.getRoutes().get(0);
            leg = route.getSteps().get(0);
            history.setRoute(route);
            // A reroute result reports onRouteStep; a first result reports onStopped.
            if (rerouting) {
                rerouting = false;
                if (listener != null) {
                    listener.onRouteStep(this, leg);
                }
            } else {
                if (listener != null) {
                    listener.onStopped(this);
                }
            }
        }
    }

    @Override
    public void onLegChanged(RouteStep routeStep) {
        leg = routeStep;
        // A new leg clears arrived, so step updates are forwarded again.
        arrived = false;
        if (listener != null) {
            listener.onRouteStepChanged(this, routeStep);
        }
    }

    @Override
    public void onStepChanged(RouteProgress routeProgress) {
        step = routeProgress;
        NavigationListener2 listener = this.listener;
        if (!arrived) {
            if (listener != null) {
                listener.onRouteUpdate(this, routeProgress);
            }
        }
    }

    @Override
    public void onRouteError(RouteError error) {
        NavigationListener2 listener = this.listener;
        // Within maxRetries, only the count increases and onStateChanged(true) is reported. Once
        // retries are used up, a first request reports the error, while a reroute keeps the old
        // route and resets the count.
        if (retryCount < maxRetries) {
            if (listener != null) {
                listener.onStateChanged(this, true);
            }
            retryCount++;
            Logger.info("[ROUTING]", "error, retry: " + retryCount + File.separator + maxRetries);
        } else if (!rerouting) { // could not start navigation
            requesting = false;
            if (listener != null) {
                listener.onResult(this, error);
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
