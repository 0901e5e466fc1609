// Stands in for the maker's native library part RouteQuery: one route search, from its source through its destinations.
package com.fenrelio.sdk.internal.jni;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RouteQuery {
    static final class Stop {
        final long handle;
        final double lat;
        final double lng;
        final int floor;

        Stop(long handle, double lat, double lng, int floor) {
            this.handle = handle;
            this.lat = lat;
            this.lng = lng;
            this.floor = floor;
        }
    }

    final RoutingContext context;
    final boolean preferFast;
    Stop source;
    final List<Stop> destinations = new ArrayList<>();
    final Set<Long> missingTiles = new HashSet<>();
    long neededTile = -1;
    boolean initialised;
    int legIndex;
    long legDestination;
    String legGeoJson;
    boolean released;

    RouteQuery(RoutingContext context, boolean preferFast) {
        this.context = context;
        this.preferFast = preferFast;
    }

    /** The stops in travel order: the source (when given), then the destinations. */
    List<Stop> stops() {
        List<Stop> stops = new ArrayList<>();
        if (source != null) {
            stops.add(source);
        }
        stops.addAll(destinations);
        return stops;
    }
}
