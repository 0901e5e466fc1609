// Stands in for the SDK's backend: the plane geometry its endpoints compute with (GeoJSON positions are [lon, lat]).
package com.fenrelio.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class Geo {

    private static final double EARTH_RADIUS_M = 6371008.8;

    /**
     * Web-mercator zoom of the route tiles: a route tile id is x * 2^16 + y of the z16 tile.
     */
    static final int TILE_ZOOM = 16;

    private Geo() {
    }

    /**
     * The point that stands for a geometry: a Point's position, otherwise the mean of the outer
     * ring's vertices (first polygon of a MultiPolygon). Null for anything else.
     */
    static double[] representativePoint(JsonObject geometry) {
        if (geometry == null || !geometry.has("type")) {
            return null;
        }
        String type = geometry.get("type").getAsString();
        JsonArray coordinates = geometry.getAsJsonArray("coordinates");
        switch (type) {
            case "Point":
                return new double[]{coordinates.get(0).getAsDouble(), coordinates.get(1).getAsDouble()};
            case "Polygon":
                return ringCentre(coordinates.get(0).getAsJsonArray());
            case "MultiPolygon":
                return ringCentre(coordinates.get(0).getAsJsonArray().get(0).getAsJsonArray());
            default:
                return null;
        }
    }

    private static double[] ringCentre(JsonArray ring) {
        // The closing vertex repeats the first one, so it is left out of the mean.
        int n = ring.size() > 1 ? ring.size() - 1 : ring.size();
        double lon = 0;
        double lat = 0;
        for (int i = 0; i < n; i++) {
            JsonArray p = ring.get(i).getAsJsonArray();
            lon += p.get(0).getAsDouble();
            lat += p.get(1).getAsDouble();
        }
        return new double[]{lon / n, lat / n};
    }

    /**
     * Whether a Polygon or MultiPolygon holds the position (inside the outer ring and outside
     * every hole). Other geometry types hold nothing.
     */
    static boolean contains(JsonObject geometry, double lon, double lat) {
        if (geometry == null || !geometry.has("type")) {
            return false;
        }
        String type = geometry.get("type").getAsString();
        JsonArray coordinates = geometry.getAsJsonArray("coordinates");
        if (type.equals("Polygon")) {
            return polygonContains(coordinates, lon, lat);
        } else if (type.equals("MultiPolygon")) {
            for (JsonElement polygon : coordinates) {
                if (polygonContains(polygon.getAsJsonArray(), lon, lat)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean polygonContains(JsonArray rings, double lon, double lat) {
        if (rings.size() == 0 || !ringContains(rings.get(0).getAsJsonArray(), lon, lat)) {
            return false;
        }
        for (int i = 1; i < rings.size(); i++) {
            if (ringContains(rings.get(i).getAsJsonArray(), lon, lat)) {
                return false;
            }
        }
        return true;
    }

    // Ray casting towards +lon.
    private static boolean ringContains(JsonArray ring, double lon, double lat) {
        boolean inside = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            JsonArray a = ring.get(i).getAsJsonArray();
            JsonArray b = ring.get(j).getAsJsonArray();
            double xi = a.get(0).getAsDouble(), yi = a.get(1).getAsDouble();
            double xj = b.get(0).getAsDouble(), yj = b.get(1).getAsDouble();
            if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Great-circle distance in metres (haversine).
     */
    static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /**
     * Id of the z16 web-mercator tile holding the position.
     */
    static long tileId(double lon, double lat) {
        int n = 1 << TILE_ZOOM;
        long x = (long) Math.floor((lon + 180.0) / 360.0 * n);
        double latRad = Math.toRadians(lat);
        long y = (long) Math.floor((1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * n);
        x = Math.max(0, Math.min(n - 1, x));
        y = Math.max(0, Math.min(n - 1, y));
        return x * n + y;
    }
}
