// Stands in for the maker's native library part RoutingApi: route searches over the routing context's graph, loading route tiles as they are needed.
package com.fenrelio.sdk.internal.jni;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class RoutingApi {
    /** initSearch: fewer than two stops. */
    static final int NO_STOPS = -1;
    /** nextSegment: a stop can't be reached over the graph. */
    static final int NOT_FOUND = -2;
    /** The query was released or its database closed. */
    static final int INVALID = -3;

    private static final AtomicLong nextStop = new AtomicLong(1);

    public static RouteQuery createQuery(RoutingContext context, int preferFast) {
        return new RouteQuery(context, preferFast != 0);
    }

    /**
     * @return the stop's handle; x, y are the SDK's projected Web Mercator coordinates
     */
    public static long addSource(RouteQuery query, double x, double y, int floor) {
        double[] latLng = Geodesy.unproject(x, y);
        query.source = new RouteQuery.Stop(nextStop.getAndIncrement(), latLng[0], latLng[1], floor);
        return query.source.handle;
    }

    public static long addDestination(RouteQuery query, double x, double y, int floor) {
        double[] latLng = Geodesy.unproject(x, y);
        RouteQuery.Stop stop = new RouteQuery.Stop(nextStop.getAndIncrement(), latLng[0], latLng[1], floor);
        query.destinations.add(stop);
        return stop.handle;
    }

    /**
     * 0 when the search can start; TILE_NEEDED while the route tile at a stop is missing.
     */
    public static int initSearch(RouteQuery query) {
        if (!usable(query)) {
            return INVALID;
        }
        List<RouteQuery.Stop> stops = query.stops();
        if (stops.size() < 2) {
            return NO_STOPS;
        }
        synchronized (query.context) {
            RouteSearch search = new RouteSearch(query.context.graph, query.preferFast, query.missingTiles);
            for (RouteQuery.Stop stop : stops) {
                long tile = search.tileNeededAt(stop.lat, stop.lng);
                if (tile >= 0) {
                    query.neededTile = tile;
                    return RouteStatus.TILE_NEEDED;
                }
            }
        }
        query.neededTile = -1;
        query.initialised = true;
        query.legIndex = 0;
        return 0;
    }

    /**
     * Finds the next leg (from the previous stop to the next destination): LEG_FOUND, TILE_NEEDED
     * (the search goes on once it is added or marked missing), SEARCH_DONE after the last leg, or
     * NOT_FOUND when the leg's stops are not connected.
     */
    public static int nextSegment(RouteQuery query) {
        if (!usable(query) || !query.initialised) {
            return INVALID;
        }
        List<RouteQuery.Stop> stops = query.stops();
        if (query.legIndex >= stops.size() - 1) {
            return RouteStatus.SEARCH_DONE;
        }
        RouteQuery.Stop from = stops.get(query.legIndex);
        RouteQuery.Stop to = stops.get(query.legIndex + 1);
        RouteSearch.Result result;
        synchronized (query.context) {
            result = new RouteSearch(query.context.graph, query.preferFast, query.missingTiles).search(from, to);
        }
        if (result.neededTile >= 0) {
            query.neededTile = result.neededTile;
            return RouteStatus.TILE_NEEDED;
        }
        if (result.path == null) {
            GuideOptions.log(query.context.logger, Log.INFO, "no route from leg " + query.legIndex + " start to its destination");
            return NOT_FOUND;
        }
        try {
            query.legGeoJson = RouteSearch.toGeoJson(result.path);
        } catch (JSONException e) {
            return NOT_FOUND;
        }
        query.legDestination = to.handle;
        query.legIndex++;
        return RouteStatus.LEG_FOUND;
    }

    public static String getNeededTileId(RouteQuery query) {
        return String.valueOf(query.neededTile);
    }

    /**
     * Adds a route tile (a part of the route graph in JSON) to the routing data. 0 = added,
     * -1 = unreadable, -2 = not a route tile.
     */
    public static int addTile(RouteQuery query, String path) {
        JSONObject tile;
        try {
            tile = new JSONObject(RoutingNative.read(new File(path)));
        } catch (IOException e) {
            return -1;
        } catch (JSONException e) {
            return -2;
        }
        synchronized (query.context) {
            try {
                query.context.graph.merge(tile);
            } catch (JSONException e) {
                return -2;
            }
            query.context.graph.tiles.add(tile.optLong("tileId", query.neededTile));
            if (query.context instanceof RouteDbHandle) {
                RoutingNative.store((RouteDbHandle) query.context);
            }
        }
        return 0;
    }

    /**
     * The tile could not be had: the search goes on without it.
     */
    public static void markTileMissing(RouteQuery query, long tileId) {
        query.missingTiles.add(tileId);
    }

    /**
     * @return the handle of the destination of the leg found last
     */
    public static long getLegDestination(RouteQuery query) {
        return query.legDestination;
    }

    /**
     * @return the steps of the leg found last, as a GeoJSON FeatureCollection
     */
    public static String getLegGeoJson(RouteQuery query) {
        return query.legGeoJson;
    }

    public static void releaseQuery(RoutingContext context, RouteQuery query) {
        if (query != null) {
            query.released = true;
            query.legGeoJson = null;
        }
    }

    private static boolean usable(RouteQuery query) {
        return !query.released && !(query.context instanceof RouteDbHandle && ((RouteDbHandle) query.context).closed);
    }
}
