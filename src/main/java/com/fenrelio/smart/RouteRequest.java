/*
 * Defines a running directions request that can be cancelled, with a Builder that collects a
 * start, a building and an ordered list of waypoints.
 */
package com.fenrelio.smart;

import java.util.ArrayList;
import java.util.List;

/**
 * A running directions request (see RouteDatabase.requestDirections).
 */
interface RouteRequest {

    void cancel();

    class Builder {
        private SteerLocation start;
        private String building;
        private final List<SteerLocation> waypoints = new ArrayList<>();

        Builder setStart(SteerLocation start) {
            this.start = start;
            return this;
        }

        Builder setBuilding(String building) {
            this.building = building;
            return this;
        }

        /**
         * Waypoints are appended in call order, and duplicates are kept.
         */
        Builder setWaypoint(SteerLocation site, String name) {
            waypoints.add(site);
            return this;
        }

        RouteRequest build() {
            // Only the start and the waypoints are passed on; the remaining constructor arguments
            // are fixed constants.
            return new DirectionsRequest(start, waypoints, 0, false, null, null, false);
        }
    }
}
