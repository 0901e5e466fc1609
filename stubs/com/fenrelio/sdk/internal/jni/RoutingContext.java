// Stands in for the maker's native library part RoutingContext: the routing data a query searches (the route graph).
package com.fenrelio.sdk.internal.jni;

public class RoutingContext {
    final RouteGraph graph = new RouteGraph();
    GuideOptions logger;

    RoutingContext() {
    }
}
