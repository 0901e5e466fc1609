package com.fenrelio.smart;

import java.util.List;

/**
 * Leg of a route.
 */
interface RouteLeg {

    /**
     * Return the location of the leg.
     *
     * @return SteerLocation object.
     */
    SteerLocation getLocation();

    /**
     * Return the steps of the leg.
     *
     * @return List of RouteStep objects.
     */
    List<RouteStep> getSteps();
}
