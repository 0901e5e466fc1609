package com.fenrelio.smart;

import java.util.List;

/**
 * A computed route: its legs, in order.
 */
interface Route {

    List<RouteLeg> getRoutes();

    default List<RouteLeg> getLegs() {
        return getRoutes();
    }
}
