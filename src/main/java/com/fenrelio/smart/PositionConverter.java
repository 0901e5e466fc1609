package com.fenrelio.smart;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Converts locations to the planar coordinates the router and the route tracker work in, and
 * keeps the converted position with each location so it is computed once.
 * <p>
 * The projection is spherical Web Mercator in meters (x east, y north): x = R * lng,
 * y = R * ln(tan(pi / 4 + lat / 2)), with R = 6378137 and angles in radians.
 */
final class PositionConverter {
    private static final double EARTH_RADIUS = 6378137.0;
    private static final PositionConverter instance = new PositionConverter();

    private final Map<SteerLocation, double[]> projections = Collections.synchronizedMap(new WeakHashMap<>());

    private PositionConverter() {
    }

    static PositionConverter getInstance() {
        return instance;
    }

    /**
     * @return {x, y} of the latitude and longitude
     */
    double[] project(double latitude, double longitude) {
        double x = EARTH_RADIUS * Math.toRadians(longitude);
        double y = EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
        return new double[]{x, y};
    }

    /**
     * @return the stored projection of the location, or an empty array when none is stored
     */
    double[] getStoredProjection(SteerLocation location) {
        double[] stored = projections.get(location);
        return stored != null ? stored : new double[0];
    }

    void setProjection(SteerLocation location, double[] projection) {
        projections.put(location, projection);
    }

    /**
     * @return the stored projection of the location, else the projection of its latitude and
     * longitude
     */
    double[] getProjection(SteerLocation location) {
        double[] stored = projections.get(location);
        return stored != null ? stored : project(location.getLatitude(), location.getLongitude());
    }

    /**
     * @return {latitude, longitude} of the location, taken from its stored projection when it has
     * one
     */
    double[] toCoordinates(SteerLocation location) {
        double[] stored = projections.get(location);
        if (stored == null) {
            return new double[]{location.getLatitude(), location.getLongitude()};
        }
        double longitude = Math.toDegrees(stored[0] / EARTH_RADIUS);
        double latitude = Math.toDegrees(2 * Math.atan(Math.exp(stored[1] / EARTH_RADIUS)) - Math.PI / 2);
        return new double[]{latitude, longitude};
    }
}
