// Stands in for the maker's native library part i: the route tracker, which snaps fixes to a route's polyline and reports progress along it.
package com.fenrelio.sdk.internal.jni;

/**
 * A route is a polyline of vertices (latitude, longitude, level, index of the step the segment
 * starting there belongs to). Fixes come in as the SDK's projected Web Mercator x, y; distances
 * are metres on the ground, times assume walking speed.
 */
public final class i {
    /** Walking speed the remaining times are reckoned with, in m/s. */
    static final double WALKING_SPEED = 1.4;
    /** Time to change one level (stairs or lift), in s. */
    static final double LEVEL_CHANGE_TIME = 15.0;

    private i() {
    }

    /**
     * Allocates a route of vertexCount vertices.
     */
    public static r a(int vertexCount) {
        return new r(Math.max(0, vertexCount));
    }

    /**
     * Gives the route its logger.
     */
    public static r a(r route, GuideOptions logger) {
        route.logger = logger;
        return route;
    }

    public static void a(r route, int vertexIndex, double lat, double lng, int level, int stepIndex) {
        if (vertexIndex < 0 || vertexIndex >= route.lat.length) {
            GuideOptions.log(route.logger, android.util.Log.ERROR, "route vertex out of range: " + vertexIndex);
            return;
        }
        route.lat[vertexIndex] = lat;
        route.lng[vertexIndex] = lng;
        route.level[vertexIndex] = level;
        route.step[vertexIndex] = stepIndex;
        route.prepared = false;
    }

    /**
     * Prepares the route for matching once all vertices are set.
     */
    public static void n(r route) {
        int count = route.lat.length;
        route.x = new double[count];
        route.y = new double[count];
        route.along = new double[count];
        if (count > 0) {
            route.plane = new Geodesy.Plane(route.lat[0], route.lng[0]);
            for (int k = 0; k < count; k++) {
                double[] p = route.plane.toXY(route.lat[k], route.lng[k]);
                route.x[k] = p[0];
                route.y[k] = p[1];
                route.along[k] = k == 0 ? 0 : route.along[k - 1] + Math.hypot(p[0] - route.x[k - 1], p[1] - route.y[k - 1]);
            }
        }
        route.prepared = true;
        route.matched = false;
        route.segment = -1;
    }

    /**
     * Matches a fix to the nearest segment on its floor; of equally near segments the one furthest
     * along wins. 0 = matched, 1 = the route has no segment on that floor, -1 = the route is not
     * ready.
     */
    public static int a(r route, double x, double y, double accuracy, int floor, long timeMs) {
        if (route.freed || !route.prepared || route.lat.length < 2) {
            return -1;
        }
        double[] latLng = Geodesy.unproject(x, y);
        double[] p = route.plane.toXY(latLng[0], latLng[1]);
        int best = -1;
        double bestDistance = Double.MAX_VALUE;
        double bestT = 0;
        for (int k = 0; k < route.lat.length - 1; k++) {
            if (route.level[k] != floor && route.level[k + 1] != floor) {
                continue;
            }
            double t = Geodesy.footFraction(p[0], p[1], route.x[k], route.y[k], route.x[k + 1], route.y[k + 1]);
            double fx = route.x[k] + t * (route.x[k + 1] - route.x[k]);
            double fy = route.y[k] + t * (route.y[k + 1] - route.y[k]);
            double d = Math.hypot(p[0] - fx, p[1] - fy);
            if (d <= bestDistance + 1e-6) {
                best = k;
                bestDistance = d;
                bestT = t;
            }
        }
        route.fixX = p[0];
        route.fixY = p[1];
        route.fixFloor = floor;
        if (best < 0) {
            route.matched = false;
            return 1;
        }
        route.matched = true;
        route.segment = best;
        route.footX = route.x[best] + bestT * (route.x[best + 1] - route.x[best]);
        route.footY = route.y[best] + bestT * (route.y[best + 1] - route.y[best]);
        route.footAlong = route.along[best] + bestT * (route.along[best + 1] - route.along[best]);
        route.offRoute = bestDistance;
        return 0;
    }

    /**
     * Index of the step the fix is on.
     */
    public static int b(r route) {
        return route.matched ? route.step[route.segment] : 0;
    }

    /**
     * Distance along the route to the goal.
     */
    public static float c(r route) {
        return (float) goalDistance(route);
    }

    /**
     * Level changes still ahead.
     */
    public static int d(r route) {
        if (!route.matched) {
            return 0;
        }
        int changes = 0;
        for (int k = route.segment; k < route.lat.length - 1; k++) {
            if (route.level[k + 1] != route.level[k]) {
                changes++;
            }
        }
        return changes;
    }

    /**
     * Horizontal distance from the fix to the route's last segment, when the fix is on that
     * segment's level.
     */
    public static float e(r route) {
        int last = route.lat.length - 2;
        if (last < 0 || !route.prepared) {
            return Float.MAX_VALUE;
        }
        // the goal segment is the last one with a length (a final level change has none)
        while (last > 0 && route.along[last + 1] == route.along[last]) {
            last--;
        }
        if (route.level[last + 1] != route.fixFloor) {
            return Float.MAX_VALUE;
        }
        double t = Geodesy.footFraction(route.fixX, route.fixY, route.x[last], route.y[last], route.x[last + 1], route.y[last + 1]);
        double fx = route.x[last] + t * (route.x[last + 1] - route.x[last]);
        double fy = route.y[last] + t * (route.y[last + 1] - route.y[last]);
        return (float) Math.hypot(route.fixX - fx, route.fixY - fy);
    }

    /**
     * Distance along the route to the start of the next step (to the goal on the last step).
     */
    public static float f(r route) {
        return (float) nextStepDistance(route);
    }

    /**
     * Distance from the fix to the route.
     */
    public static float g(r route) {
        return route.matched ? (float) route.offRoute : Float.MAX_VALUE;
    }

    /**
     * Latitude of the fix snapped to the route.
     */
    public static double h(r route) {
        return snapped(route)[0];
    }

    /**
     * Level of the segment the fix is on.
     */
    public static int i(r route) {
        return route.matched ? route.level[route.segment] : route.fixFloor;
    }

    /**
     * Longitude of the fix snapped to the route.
     */
    public static double j(r route) {
        return snapped(route)[1];
    }

    /**
     * Bearing of the route where the fix is (degrees from north, clockwise); a level change takes
     * the bearing of the segment after it.
     */
    public static float k(r route) {
        if (!route.matched) {
            return 0;
        }
        for (int k = route.segment; k < route.lat.length - 1; k++) {
            double dx = route.x[k + 1] - route.x[k];
            double dy = route.y[k + 1] - route.y[k];
            if (dx != 0 || dy != 0) {
                return (float) Geodesy.bearing(dx, dy);
            }
        }
        for (int k = route.segment - 1; k >= 0; k--) {
            double dx = route.x[k + 1] - route.x[k];
            double dy = route.y[k + 1] - route.y[k];
            if (dx != 0 || dy != 0) {
                return (float) Geodesy.bearing(dx, dy);
            }
        }
        return 0;
    }

    /**
     * Time to the goal.
     */
    public static float l(r route) {
        return (float) (goalDistance(route) / WALKING_SPEED + d(route) * LEVEL_CHANGE_TIME);
    }

    /**
     * Time to the next step.
     */
    public static float m(r route) {
        int end = nextStepVertex(route);
        int changes = 0;
        if (route.matched) {
            for (int k = route.segment; k < end; k++) {
                if (route.level[k + 1] != route.level[k]) {
                    changes++;
                }
            }
        }
        return (float) (nextStepDistance(route) / WALKING_SPEED + changes * LEVEL_CHANGE_TIME);
    }

    /**
     * Straight distance from the fix (projected x, y) to the goal.
     */
    public static float a(r route, double x, double y) {
        int last = route.lat.length - 1;
        if (last < 0 || !route.prepared) {
            return Float.MAX_VALUE;
        }
        double[] latLng = Geodesy.unproject(x, y);
        return (float) Geodesy.distance(latLng[0], latLng[1], route.lat[last], route.lng[last]);
    }

    /**
     * Frees the route; later calls find it empty.
     */
    public static void a(r route) {
        route.freed = true;
        route.matched = false;
    }

    private static double goalDistance(r route) {
        if (!route.matched) {
            return 0;
        }
        return route.along[route.lat.length - 1] - route.footAlong;
    }

    /** The first vertex of the step after the fix's step, or the last vertex. */
    private static int nextStepVertex(r route) {
        int last = route.lat.length - 1;
        if (!route.matched) {
            return last;
        }
        int current = route.step[route.segment];
        for (int k = route.segment + 1; k < last; k++) {
            if (route.step[k] != current) {
                return k;
            }
        }
        return last;
    }

    private static double nextStepDistance(r route) {
        if (!route.matched) {
            return 0;
        }
        return route.along[nextStepVertex(route)] - route.footAlong;
    }

    private static double[] snapped(r route) {
        if (!route.matched) {
            return route.plane != null ? route.plane.toLatLng(route.fixX, route.fixY) : new double[]{Double.NaN, Double.NaN};
        }
        return route.plane.toLatLng(route.footX, route.footY);
    }
}
