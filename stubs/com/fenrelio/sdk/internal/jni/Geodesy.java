// Stands in for the maker's native library part that does its geometry: the SDK's projected coordinates back to latitude/longitude, and a local metric plane.
package com.fenrelio.sdk.internal.jni;

final class Geodesy {
    /**
     * Sphere radius of the spherical Web Mercator coordinates the SDK hands over (x east, y north,
     * in metres), as com.fenrelio.smart.PositionConverter projects them.
     */
    private static final double MERCATOR_RADIUS = 6378137.0;
    private static final double EARTH_RADIUS = 6371008.8;

    private Geodesy() {
    }

    /**
     * @return {latitude, longitude} of projected Web Mercator x, y
     */
    static double[] unproject(double x, double y) {
        double longitude = Math.toDegrees(x / MERCATOR_RADIUS);
        double latitude = Math.toDegrees(2 * Math.atan(Math.exp(y / MERCATOR_RADIUS)) - Math.PI / 2);
        return new double[]{latitude, longitude};
    }

    /**
     * Great-circle distance in metres.
     */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /**
     * An east/north plane in metres around a reference point, exact enough across a venue.
     */
    static final class Plane {
        private final double lat0;
        private final double lng0;
        private final double cosLat0;

        Plane(double lat0, double lng0) {
            this.lat0 = lat0;
            this.lng0 = lng0;
            this.cosLat0 = Math.cos(Math.toRadians(lat0));
        }

        double[] toXY(double lat, double lng) {
            return new double[]{Math.toRadians(lng - lng0) * EARTH_RADIUS * cosLat0, Math.toRadians(lat - lat0) * EARTH_RADIUS};
        }

        double[] toLatLng(double x, double y) {
            return new double[]{lat0 + Math.toDegrees(y / EARTH_RADIUS), lng0 + Math.toDegrees(x / (EARTH_RADIUS * cosLat0))};
        }
    }

    /**
     * Heading of the vector (dx east, dy north) in degrees: 0 north, clockwise, 0 to 360.
     */
    static double bearing(double dx, double dy) {
        double deg = Math.toDegrees(Math.atan2(dx, dy));
        return deg < 0 ? deg + 360 : deg;
    }

    /**
     * Foot of the perpendicular from p onto segment a-b, as the fraction along it (0 to 1).
     */
    static double footFraction(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax;
        double dy = by - ay;
        double len2 = dx * dx + dy * dy;
        if (len2 == 0) {
            return 0;
        }
        double t = ((px - ax) * dx + (py - ay) * dy) / len2;
        return Math.max(0, Math.min(1, t));
    }
}
