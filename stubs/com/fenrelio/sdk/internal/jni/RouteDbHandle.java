// Stands in for the maker's native library part RouteDbHandle: the route database file opened as a routing context.
package com.fenrelio.sdk.internal.jni;

public class RouteDbHandle extends RoutingContext {
    String path;
    boolean closed;

    RouteDbHandle() {
    }
}
