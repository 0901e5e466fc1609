/*
 * Runs navigation across several waypoints, one RouteNavigator leg per waypoint, and relays leg
 * events to the app's RouteListener. startRoute takes waypoints from the plan or resolves waypoint
 * queries first. The legs are then given chained start locations and started together. Once no leg
 * is still requesting, the first unarrived leg becomes current, the steps of all unarrived legs
 * are merged into one route, and results are fetched through the ResultHandler. Fetched tasks wait
 * in pendingUpdates until the next recalculation, acceptRoute or stop. firstRoute and rerouting
 * decide whether a location starts routing or only updates legs.
 */
package com.fenrelio.smart;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

final class RoutingSession implements Navigator, RouteNavigatorListener {
    /**
     * Returned by getSteps and getCurrentStep while the session is waiting or has no current leg.
     */
    private final static RouteStep placeholderStep = new NullRouteStep();
    private RoutePlan routePlan;
    private NavigationMode mode;
    private Navigator.RouteListener routeListener;
    private Navigator.ResultHandler resultHandler;
    private RouteLeg currentRoute;
    private MapIconProvider iconProvider;
    private final Context context;
    private boolean routing = false;
    private boolean rerouting = false;
    private boolean firstRoute = true;
    private List<AbstractTask> pendingUpdates;
    private ArrayList<RouteStep> routeSteps = new ArrayList<>();
    private Route routeInfo = null;
    private List<RouteNavigator> legs;
    private RouteNavigator currentLeg = null;
    private boolean waiting = false;
    private PlaceholderHandler fallbackRouter = null;
    private List<Waypoint> waypoints;

    RoutingSession(Context context) {
        pendingUpdates = new ArrayList<>();
        legs = new ArrayList<>();
        this.context = context;
    }

    /**
     * The first location, unless the app handles rerouting, sets the legs' start points and starts
     * them. Each later location only updates the legs.
     */
    private void onLocation(SteerLocation loc) {
        if (firstRoute && !rerouting) {
            firstRoute = false;
            if (fallbackRouter != null) {
                fallbackRouter.attach(loc);
                throw null;
            }
            assignLegStarts(loc);
            routeLegs();
        } else {
            updateLegs(loc);
        }
    }

    private void setCurrentLeg(RouteNavigator leg) {
        if (currentLeg != null) {
            currentLeg.cancelRoute();
        }
        currentLeg = leg;
    }

    /**
     * The last leg in the list has no next leg. With three legs, the one at index 2 gives false,
     * so onArrived reports the destination.
     */
    private boolean hasNextLeg(RouteNavigator current) {
        return legs.indexOf(current) != legs.size() - 1;
    }

    /**
     * When shouldReroute returns true, rerouting is handed to the app, and onRerouteNeeded and
     * updateLegs then leave it alone.
     */
    private void checkRerouteHandling() {
        rerouting = routeListener.shouldReroute(mode.getPlan());
        if (rerouting) {
            Logger.debug("[ROUTING]", "rerouting handled by the APP: " + this);
        } else {
            Logger.debug("[ROUTING]", "rerouting handled by the SDK: " + this);
        }
    }

    /**
     * Requires resultHandler to be set; stop checks it for null before calling this.
     */
    private void flushPendingUpdates() {
        resultHandler.deliverResults(pendingUpdates);
        pendingUpdates.clear();
    }

    /**
     * Concatenates the steps of every unarrived leg that has a route, each followed by a WaypointStep
     * marker. A marker is flagged as finish when its site is at distance 0 from the destination.
     * Returns null if CompositeRoute throws JSONException.
     */
    private RouteLeg buildRoute() {
        List<RouteStep> steps = new ArrayList<>();
        for (RouteNavigator leg : legs) {
            if (!leg.isArrived() && leg.getRoute() != null) {
                steps.addAll(leg.getRoute().getSteps());
                boolean finishMarker = routePlan.destination.distanceTo(leg.getWaypoint().getSite()) == 0;
                RouteStep marker = new WaypointStep(leg.getWaypoint(), finishMarker, routePlan.destinationName);
                steps.add(marker);
            }
        }
        try {
            if (Logger.isDebugEnabled()) {
                Logger.debug("[ROUTING]", "Route Steps:");
                for (RouteStep step : steps) {
                    Logger.debug("[ROUTING]", "... " + step);
                }
            }
            return new CompositeRoute(routePlan.destination, steps);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Every leg's waypoint maps to legIcons, and then the current leg's entry is overwritten with
     * activeLegIcons. currentLeg must be non-null here.
     */
    private HashMap<Waypoint, MapIconProvider> buildLegMap() {
        HashMap<Waypoint, MapIconProvider> localLegMap = new HashMap<>();
        for (RouteNavigator leg : legs) {
            localLegMap.put(leg.getWaypoint(), routePlan.legIcons);
        }
        localLegMap.put(currentLeg.getWaypoint(), routePlan.activeLegIcons);
        return localLegMap;
    }

    /**
     * A fixed start location starts routing at once and clears firstRoute, so later locations only
     * update legs. Otherwise the last known location, if any, goes through onLocation. With
     * neither, routing begins on the first setLocation.
     */
    private void startRouting() {
        if (routePlan.startLocation != null) {
            firstRoute = false;
            assignLegStarts(routePlan.startLocation);
            routeLegs();
        } else if (SmartSdk.getDelegate().getLastLocation() != null) {
            onLocation(SmartSdk.getDelegate().getLastLocation());
        }
    }

    /**
     * An empty waypoint list is only logged and leaves no legs. With a fixed start location, each
     * leg gets zero retries; otherwise it uses the plan's maxRetries.
     */
    private void createLegs() {
        if (waypoints.isEmpty()) {
            Logger.debug("[ ERROR ]", "No Waypoints added, cannot route");
        }
        for (int i = 0; i < waypoints.size(); i++) {
            RouteNavigator nav = new RouteNavigator(waypoints.get(i));
            nav.setTrackingThresholds(routePlan.arrivalRadius, routePlan.rerouteDistance);
            nav.setMaxRetries(routePlan.startLocation == null ? routePlan.maxRetries : 0);
            legs.add(nav);
        }
    }

    /**
     * Each unarrived leg is started with this session as its listener, so its results come back
     * through onRouteFound and the other callbacks.
     */
    private void routeLegs() {
        for (RouteNavigator leg : legs) {
            if (!leg.isArrived()) {
                leg.start(context, routePlan, this);
            }
        }
    }

    /**
     * With no route listener, nothing happens. If every leg has already arrived when a session
     * first resolves, currentLeg stays null and a failure is reported instead of a route.
     */
    private void resolveRoute() {
        findCurrentLeg();
        if (routeListener != null) {
            if (currentLeg != null) {
                waiting = false;
                recalculateRoute();
                routeListener.onRouteCalculated(routePlan, routeInfo, currentLeg.getCurrentStep());
            } else {
                RouteError error = new RouteError("WaypointRouteFinder failed to resolve current route: " + legs);
                routeListener.onRouteFailed(routePlan, error);
            }
        }
    }

    /**
     * Leaves currentLeg unchanged when all legs have arrived.
     */
    private void findCurrentLeg() {
        for (RouteNavigator leg : legs) {
            if (!leg.isArrived()) {
                currentLeg = leg;
                return;
            }
        }
    }

    /**
     * Order matters: older pending results are delivered before the route is rebuilt and new ones
     * fetched. buildRoute must not return null, since its result is dereferenced. In preview mode
     * the leg request waits for acceptRoute.
     */
    private void recalculateRoute() {
        flushPendingUpdates();
        currentRoute = buildRoute();
        pendingUpdates.addAll(resultHandler.fetchResults(currentRoute, mode, buildLegMap(), iconProvider));
        routeSteps.clear();
        routeSteps.addAll(currentRoute.getSteps());
        // routeInfo wraps the merged route as a single-leg Route.
        routeInfo = createRoute(legs.get(0).getLocation(), currentRoute);
        if (!mode.isPreview()) {
            currentLeg.requestRoute();
        } else {
            Logger.debug("[ROUTING]", "Waiting for route to be accepted...");
        }
    }

    @Override
    public void startRoute(final NavigationMode source, MapIconProvider options, final Navigator.ResultHandler handler, final Navigator.RouteListener listener) {
        // A running session is stopped, without the onRouteStopped callback, before the new one
        // starts.
        if (routing) {
            stop(false);
        }

        routeListener = listener;
        resultHandler = handler;
        mode = source;
        routePlan = source.getPlan();
        routing = true;
        firstRoute = true;
        iconProvider = options;
        currentLeg = null;

        // Queries are resolved from the plan's start location, or from the last known one.
        // setWaypoints then appends the destination and starts routing.
        if (routePlan.waypointQueries.size() != 0) {
            firstRoute = false;
            RouteResolver finder = new RouteResolver(context);
            SteerLocation start = routePlan.startLocation == null ? SmartSdk.getDelegate().getLastLocation() : routePlan.startLocation;
            finder.resolveRoute(start, routePlan.waypointQueries, list -> setWaypoints(list));

        } else {
            waypoints = routePlan.waypoints;
            createLegs();
            startRouting();
        }
    }

    @Override
    public boolean isPreview() {
        return mode.isPreview();
    }

    @Override
    public RoutePlan getPlan() {
        return routePlan;
    }

    public boolean isWaiting() {
        return waiting;
    }

    @Override
    public String toString() {
        return ToStringHelper.format(this, "plan=" + routePlan);
    }

    /**
     * Nothing happens until results have been fetched for a route. The current leg tracks the
     * location only with no fixed start, no wait, no preview and no app-handled rerouting. With a
     * fixed start, the location goes straight to the result handler.
     */
    private void updateLegs(SteerLocation location) {
        if (pendingUpdates.isEmpty()) {
            return;
        }
        if (routePlan.startLocation == null && !isWaiting() && currentLeg != null && !mode.isPreview() && !rerouting) {
            currentLeg.addLocation(location);
        } else if (routePlan.startLocation != null) {
            resultHandler.updateLocation(location);
        }
    }

    @Override
    public RouteProgress getProgress() {
        if (!isWaiting() && currentLeg != null) {
            return currentLeg.getProgress();
        }
        return null;
    }

    @Override
    public ArrayList<RouteStep> getSteps() {
        // Returns a new list, so callers may change it without touching routeSteps.
        ArrayList<RouteStep> steps = new ArrayList<>();
        if (isWaiting()) {
            steps.add(placeholderStep);
        } else {
            steps.addAll(routeSteps);
        }
        return steps;
    }

    /**
     * Only unarrived legs are chained. With A arrived and B and C pending, B starts at loc and C
     * starts at B's waypoint site.
     */
    private void assignLegStarts(SteerLocation loc) {
        List<RouteNavigator> startingLegs = new ArrayList<>();
        for (RouteNavigator leg : legs) {
            if (!leg.isArrived()) {
                startingLegs.add(leg);
            }
        }
        for (int i = 0; i < startingLegs.size(); i++) {
            startingLegs.get(i).setLocation(i == 0 ? loc : startingLegs.get(i - 1).getWaypoint().getSite());
        }
    }

    @Override
    public void onRouteFound(RouteNavigator leg) {
        for (RouteNavigator innerLeg : legs) {
            if (innerLeg.isRequesting()) {
                return;
            }
        }
        resolveRoute();
    }

    @Override
    public void onRerouteNeeded(RouteNavigator leg) {
        Logger.debug("[ROUTING]", "reroute recommended: " + leg);
        checkRerouteHandling();
        // When the app handles rerouting and a last location exists, the SDK does nothing.
        // Otherwise firstRoute is set again, so a later location arriving while rerouting is false
        // restarts the legs through onLocation.
        if (SmartSdk.getDelegate().getLastLocation() != null && rerouting) {
            // the app handles rerouting
        } else {
            onStateChanged(leg, true);
        }
    }

    @Override
    public void onRouteStepChanged(RouteNavigator leg, RouteStep step) {
        Logger.debug("[ROUTING]", "step entered: " + step);
        routeListener.onStepChanged(routePlan, step);
    }

    @Override
    public boolean isRouting() {
        return routing;
    }

    @Override
    public RouteStep getCurrentStep() {
        if (!isWaiting() && currentLeg != null) {
            return currentLeg.getCurrentStep();
        } else {
            return placeholderStep;
        }
    }

    /**
     * The resolved list is changed in place: the destination is appended as the final waypoint.
     */
    private void setWaypoints(List<Waypoint> resolvedPoints) {
        waypoints = resolvedPoints;
        waypoints.add(new Waypoint(routePlan.destination));
        createLegs();
        firstRoute = true;
        startRouting();
    }

    @Override
    public synchronized void acceptRoute(final NavigationMode newSource, MapIconProvider options, final Navigator.RouteListener listener) {
        Logger.debug("[ROUTING]", "accept: " + newSource.getPlan());

        // New results are fetched before the old tasks are delivered. The old tasks are then
        // removed, so only the new route's tasks stay pending.
        if (currentLeg != null) {
            mode = newSource;
            routeListener = listener;
            routeListener.onRouteCalculated(routePlan, routeInfo, currentLeg.getCurrentStep());
            iconProvider = options;
            List<AbstractTask> flush = new ArrayList<>();
            flush.addAll(pendingUpdates);
            pendingUpdates.addAll(resultHandler.fetchResults(currentRoute, mode, buildLegMap(), iconProvider));
            resultHandler.deliverResults(flush);
            pendingUpdates.removeAll(flush);
            currentLeg.requestRoute();
        } else {
            if (routeListener != null) {
                RouteError error = new RouteError("WaypointRouteFinder failed to accept route. Debug data: 1=" + routing + ", 2=" + isWaiting() + ", 3=" + rerouting + ", 4=" + waiting + ", 5=" + isPreview() + ", 6=" + legs);
                routeListener.onRouteFailed(routePlan, error);
            }
        }
    }

    @Override
    public void setLocation(SteerLocation location) {
        onLocation(location);
    }

    @Override
    public void select(Waypoint waypoint) {
        // Waypoints are compared by reference. Reselecting the current leg's waypoint clears its
        // arrival so it is routed again. The chosen leg becomes current, which cancels the
        // previous leg's route, and all unarrived legs restart from the last known location.
        for (RouteNavigator leg : legs) {
            if (leg.getWaypoint() == waypoint) {
                SteerLocation location = SmartSdk.getDelegate().getLastLocation();
                if (currentLeg != null && waypoint == currentLeg.getWaypoint()) {
                    currentLeg.clearArrived();
                }
                assignLegStarts(location);
                setCurrentLeg(leg);
                routeLegs();
            }
        }
    }

    private Route createRoute(final SteerLocation location, final RouteLeg route) {
        return new Route() {
            @Override
            public List<RouteLeg> getRoutes() {
                List<RouteLeg> routes = new ArrayList<>();
                routes.add(route);
                return routes;
            }
        };
    }

    @Override
    public void onRouteFailed(RouteNavigator leg, RouteError error) {
        // A failure in any single leg stops the whole session, without the onRouteStopped
        // callback.
        routeListener.onRouteFailed(routePlan, error);
        stop(false);
    }

    @Override
    public void onRouteUpdate(RouteNavigator leg, RouteProgress progress) {
        routeListener.onProgress(routePlan, progress);
    }

    @Override
    public void onArrived(RouteNavigator leg) {
        if (hasNextLeg(leg)) {
            Logger.debug("[ROUTING]", "waypoint reached: " + leg.getWaypoint());
            routeListener.onWaypointReached(leg.getWaypoint());
        } else {
            Logger.debug("[ROUTING]", "destination reached: " + routePlan);
            routeListener.onDestinationReached(routePlan);
        }
    }

    @Override
    public void onRerouted(RouteNavigator leg, RouteStep step) {
        // waiting is cleared and the mode is refreshed with the last known location before the
        // route is rebuilt and the app is told.
        waiting = false;
        mode.refresh(SmartSdk.getDelegate().getLastLocation());
        recalculateRoute();
        routeListener.onRerouted(routePlan, routeInfo, step);
    }

    @Override
    public void onStateChanged(RouteNavigator leg, boolean value) {
        firstRoute = value;
    }

    @Override
    public void onLocation(RouteNavigator leg, SteerLocation location) {
        resultHandler.updateLocation(location);
    }

    @Override
    public void stop(boolean invokeCallback) {
        // Legs are reset before the list is cleared, and pending tasks are delivered while the
        // handler still exists. routePlan and mode are kept, so getPlan and isPreview still work
        // after stopping.
        for (RouteNavigator leg : legs) {
            leg.reset();
        }
        rerouting = false;
        firstRoute = false;
        routing = false;
        waiting = false;
        routeSteps.clear();
        routeInfo = null;
        currentLeg = null;
        legs.clear();
        if (fallbackRouter != null) {
            fallbackRouter.release();
            throw null;
        }
        if (resultHandler != null) {
            flushPendingUpdates();
        }
        resultHandler = null;
        if (invokeCallback && routeListener != null) {
            routeListener.onRouteStopped();
        }
        routeListener = null;
    }

    @Override
    public Route getRoute() {
        return routeInfo;
    }
}
