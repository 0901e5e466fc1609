package com.fenrelio.smart;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Spherical (Web) Mercator projection: longitude and latitude in degrees to x and y in meters and
 * back. Projected values can be kept per fix, so a fix is projected once.
 */
final class MapProjection {

    private static final double EARTH_RADIUS = 6378137.0;
    private static final MapProjection INSTANCE = new MapProjection();

    private final Map<SteerLocation, double[]> projected = new WeakHashMap<>();

    private MapProjection() {
    }

    static MapProjection getInstance() {
        return INSTANCE;
    }

    /**
     * @return [x, y] in meters
     */
    double[] project(double longitude, double latitude) {
        double x = Math.toRadians(longitude) * EARTH_RADIUS;
        double y = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)) * EARTH_RADIUS;
        return new double[] {x, y};
    }

    /**
     * @return [longitude, latitude] in degrees
     */
    double[] unproject(double[] point) {
        double longitude = Math.toDegrees(point[0] / EARTH_RADIUS);
        double latitude = Math.toDegrees(2 * Math.atan(Math.exp(point[1] / EARTH_RADIUS)) - Math.PI / 2);
        return new double[] {longitude, latitude};
    }

    /**
     * @return the value stored for the fix, or an empty array
     */
    synchronized double[] getProjected(SteerLocation location) {
        double[] point = projected.get(location);
        return point == null ? new double[0] : point;
    }

    synchronized void setProjected(SteerLocation location, double[] point) {
        projected.put(location, point);
    }
}
