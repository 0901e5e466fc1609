package com.fenrelio.smart;

import java.util.List;

/**
 * Route found by a DirectionsRequest: the legs from source to each destination.
 */
final class RouteResult implements Route {
    private final SteerLocation source;
    private final List<RouteLeg> legs;

    RouteResult(SteerLocation source, List<RouteLeg> legs) {
        this.source = source;
        this.legs = legs;
    }

    SteerLocation getSource() {
        return source;
    }

    @Override
    public List<RouteLeg> getRoutes() {
        return legs;
    }
}
