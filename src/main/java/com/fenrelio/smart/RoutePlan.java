package com.fenrelio.smart;

import java.util.ArrayList;
import java.util.List;

/**
 * A route plan: where to go (destination and the stops on the way), an optional fixed start, and
 * how the route is drawn and followed. Built with RouteBuilder.
 */
class RoutePlan {

    // Building the route is requested for; null lets the router decide.
    String id = null;

    // Final stop of the route.
    SteerLocation destination = null;

    // Shown as the destination's label in the step list.
    String destinationName = "";

    // Stops in order; build() ends the list with the destination.
    List<Waypoint> waypoints = new ArrayList<>();

    // Groups of candidate stops; the best candidate of each group is routed to (RouteResolver).
    List<List<Waypoint>> waypointQueries = new ArrayList<>();

    // Fixed start of the route; null starts from the user's location and follows it.
    SteerLocation startLocation = null;

    MapIconProvider legIcons = new RouteStyle();
    MapIconProvider activeLegIcons = new RouteStyle();
    MapIconProvider iconProvider = new RouteStyle();

    // Whether the SDK shows its own route sheets and events.
    boolean navigation = true;

    // Zoom while navigating, -1 keeps the camera's zoom.
    double zoom = -1;

    // Index of the step the camera shows first.
    int stepCount = 0;

    int maxRetries = 3;

    // Meters from the goal that count as arrived.
    int arrivalRadius = 4;

    // Meters off the route after which a new route is requested.
    int rerouteDistance = 10;

    @Override
    public String toString() {
        return ToStringHelper.format(this, "destination=" + destination, "waypoints=" + waypoints);
    }

    static class RouteBuilder {
        private SteerLocation destination;

        /**
         * @param target location the route leads to
         */
        RouteBuilder from(SteerLocation target) {
            this.destination = target;
            return this;
        }

        RoutePlan build() {
            RoutePlan plan = new RoutePlan();
            plan.destination = destination;
            plan.waypoints.add(new Waypoint(destination));
            return plan;
        }
    }
}
