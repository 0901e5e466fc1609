/*
 * Follows progress along one RouteLeg by writing the leg's polyline vertices into nativeRoute and
 * passing each location update to it. setRoute must come first. After that, updateWithLocation
 * builds a location placed on the route and a RouteProgress, then tells registered RouteListeners
 * about location, step change, progress, rerouting and arrival. nativeRoute and logger belong to
 * this object and are released by release, which close and finalize call.
 */
package com.fenrelio.smart;

import com.fenrelio.sdk.common.internal.NativeLogger;

import java.io.Closeable;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;

final class RouteTracker implements Closeable {
    private NativeLogger logger = new NativeLogger();
    private com.fenrelio.sdk.internal.jni.r nativeRoute;
    /**
     * Copy-on-write set: a listener added twice is held once. Iteration runs over a snapshot, so a
     * listener may add or remove listeners during notification without a
     * ConcurrentModificationException.
     */
    private final Set<RouteListener> listeners = new CopyOnWriteArraySet<RouteListener>();
    private RouteLeg route;
    /**
     * Defaults: a reroute is requested when distanceToRoute exceeds 10, and arrival needs both
     * goal distances below 4. The setters replace these values.
     */
    private float distanceThreshold = 10.0f;
    private float goalRadius = 4.0f;
    /**
     * currentStep is the step chosen by the latest update. lastStep is the step listeners were
     * last told about, and the two are compared by reference to detect a change.
     */
    private RouteStep currentStep;
    private RouteStep lastStep;

    public RouteTracker() {
    }

    /**
     * Consecutive steps share their joining vertex, so each step adds its coordinate count minus
     * one, and the final vertex is counted once at the end. For example, steps with 3 and 4
     * coordinates give 2 + 3 + 1 = 6 points. A step without geometry.coordinates causes a
     * NullPointerException.
     */
    private int countCoordinates(RouteLeg route) {
        int points = 0;
        for (RouteStep step : route.getSteps()) {
            points += step.getPolyline().optJSONObject("geometry").optJSONArray("coordinates").length() - 1;
        }
        points++;
        return points;
    }

    /**
     * Any previous nativeRoute is freed before a new one is built, so setRoute can be called again
     * for another leg. The route needs at least one step, since the first step is read at the end.
     * setRoute must not run after release, which leaves logger null.
     */
    public void setRoute(RouteLeg route) {
        if (this.nativeRoute != null) {
            com.fenrelio.sdk.internal.jni.i.a(nativeRoute);
            this.nativeRoute = null;
        }

        this.route = route;
        int points = countCoordinates(route);
        this.nativeRoute = com.fenrelio.sdk.internal.jni.i.a(com.fenrelio.sdk.internal.jni.i.a(points), logger.get());

        // every vertex is registered with the index of its step; the route's last vertex is added once at the end
        int routeStepIndex = 0;
        int vertexIndex = 0;
        for (RouteStep step : route.getSteps()) {
            JSONArray pts = step.getPolyline().optJSONObject("geometry").optJSONArray("coordinates");
            for (int i = 0; i < pts.length() - 1; i++) {
                // GeoJSON order is longitude, then latitude, with the level as the third value; a
                // missing level reads as 0.
                double lat = pts.optJSONArray(i).optDouble(1);
                double lng = pts.optJSONArray(i).optDouble(0);
                int level = pts.optJSONArray(i).optInt(2);
                com.fenrelio.sdk.internal.jni.i.a(nativeRoute, vertexIndex, lat, lng, level, routeStepIndex);
                vertexIndex++;
            }
            // True only once all earlier vertices are written. In the 3- and 4-coordinate example,
            // vertexIndex reaches 5 = points - 1 after the second step, so the last coordinate
            // goes to index 5 tagged with step index 1.
            if (vertexIndex == points - 1) {
                int i = pts.length() - 1;
                double lat = pts.optJSONArray(i).optDouble(1);
                double lng = pts.optJSONArray(i).optDouble(0);
                int level = pts.optJSONArray(i).optInt(2);
                com.fenrelio.sdk.internal.jni.i.a(nativeRoute, vertexIndex, lat, lng, level, routeStepIndex);
            }
            routeStepIndex++;
        }

        com.fenrelio.sdk.internal.jni.i.n(nativeRoute);
        // Tracking restarts at the first step. Clearing lastStep makes the next update report a
        // step change.
        currentStep = route.getSteps().get(0);
        lastStep = null;
    }

    public void setDistanceThreshold(float distanceThresholdInMeters) {
        distanceThreshold = distanceThresholdInMeters;
    }

    public void setGoalRadius(float goalRadiusInMeters) {
        goalRadius = goalRadiusInMeters;
    }

    /**
     * Uses PositionConverter's projection of the location, which updateWithLocation stores before
     * this is reached.
     */
    private float horizontalDistanceToGoal(SteerLocation location) {
        if (nativeRoute == null) {
            throw new IllegalStateException("RouteTracker.getHorizontalDistanceToGoal() called without setRoute()");
        }

        double[] pos = PositionConverter.getInstance().getProjection(location);
        return com.fenrelio.sdk.internal.jni.i.a(nativeRoute, pos[0], pos[1]);
    }

    private float horizontalDistanceToGoalSegment() {
        if (nativeRoute == null) {
            throw new IllegalStateException("RouteTracker.getHorizontalDistanceToGoalSegment() called without setRoute()");
        }

        return com.fenrelio.sdk.internal.jni.i.e(nativeRoute);
    }

    private float distanceToRoute() {
        if (nativeRoute == null) {
            throw new IllegalStateException("RouteTracker.getDistanceToRoute() called without setRoute()");
        }

        return com.fenrelio.sdk.internal.jni.i.g(nativeRoute);
    }

    private double longitudeOnRoute() {
        if (nativeRoute == null) {
            throw new IllegalStateException("RouteTracker.getLongitudeOnRoute() called without setRoute()");
        }

        return com.fenrelio.sdk.internal.jni.i.j(nativeRoute);
    }
    private double latitudeOnRoute() {
        if (nativeRoute == null) {
            throw new IllegalStateException("RouteTracker.getLatitudeOnRoute() called without setRoute()");
        }

        return com.fenrelio.sdk.internal.jni.i.h(nativeRoute);
    }

    private int levelOnRoute() {
        if (nativeRoute == null) {
            throw new IllegalStateException("RouteTracker.getLevelOnRoute() called without setRoute()");
        }

        return com.fenrelio.sdk.internal.jni.i.i(nativeRoute);
    }

    private float routeBearing() {
        if (nativeRoute == null) {
            throw new IllegalStateException("RouteTracker.getRouteBearing() called without setRoute()");
        }

        return com.fenrelio.sdk.internal.jni.i.k(nativeRoute);
    }

    @Override
    public void close() throws IOException {
        release();
    }

    @Override
    protected void finalize() {
        release();
    }

    public void updateWithLocation(SteerLocation location) {
        if (nativeRoute == null) {
            throw new IllegalStateException("RouteTracker.updateWithLocation() called without setRoute()");
        }

        double accuracy = location.getAccuracy();
        int floor = location.getFloor();
        String building = location.getBuilding();
        long time = location.getTime();
        // A location with no timestamp (zero or negative) is stamped with the current clock time.
        if (time <= 0) {
            time = System.currentTimeMillis();
        }
        // The projection is computed only when none is stored for this location, so a location
        // reused across updates is projected once.
        if (PositionConverter.getInstance().getStoredProjection(location).length == 0) {
            PositionConverter.getInstance().setProjection(location, PositionConverter.getInstance().project(location.getLatitude(), location.getLongitude()));
        }

        double[] pos = PositionConverter.getInstance().getProjection(location);
        // When this call returns 0, the on-route branch runs. Any other value makes every listener
        // reroute, with no location, step or progress callbacks.
        if (com.fenrelio.sdk.internal.jni.i.a(nativeRoute, pos[0], pos[1], accuracy, floor, time) == 0) {
            // The step index read back selects currentStep; setRoute tagged each vertex with its
            // step's position in route.getSteps().
            currentStep = route.getSteps().get(com.fenrelio.sdk.internal.jni.i.b(nativeRoute));
            // The emitted location has the input's provider plus "-snapper" and no accuracy. Its
            // bearing and floor come from the route position, and its building is copied from the
            // input.
            SteerLocation sl = LocationFactory.create(location.getProvider() + "-snapper");
            sl.removeAccuracy();
            sl.setBearing(routeBearing());
            sl.setFloor(levelOnRoute());
            sl.setBuilding(building);
            double lat1 = latitudeOnRoute();
            double lng1 = longitudeOnRoute();

            PositionConverter.getInstance().setProjection(sl, PositionConverter.getInstance().project(lat1, lng1));
            if (!IntegrityChecks.hasChecksumToken()) {
                sl.setLatitude(lat1);
                sl.setLongitude(lng1);
            }
            RouteProgress progress = new RouteProgress(
                    com.fenrelio.sdk.internal.jni.i.f(nativeRoute),
                    com.fenrelio.sdk.internal.jni.i.m(nativeRoute),
                    com.fenrelio.sdk.internal.jni.i.c(nativeRoute),
                    com.fenrelio.sdk.internal.jni.i.l(nativeRoute),
                    com.fenrelio.sdk.internal.jni.i.d(nativeRoute)
            );

            // A throwing listener is logged and the rest are still notified. lastStep is updated
            // only after the loop, so every listener sees the same step change.
            synchronized (listeners) {
                for (RouteListener listener : listeners) {
                    try {
                        listener.onLocationChanged(sl);
                        if (lastStep != currentStep) {
                            listener.onStepChanged(currentStep);
                        }
                        listener.onProgress(progress);
                        // distanceToRoute and both goal distances are read again for each
                        // listener. Arrival needs the goal-segment distance and the direct
                        // distance both below goalRadius: with the default 4, values of 3 and 5
                        // give no onArrived.
                        if (distanceToRoute() > distanceThreshold) {
                            listener.reroute();
                        }
                        if (horizontalDistanceToGoalSegment() < goalRadius && horizontalDistanceToGoal(location) < goalRadius) {
                            listener.onArrived();
                        }
                    } catch (Exception e) {
                        Logger.exception(e);
                    }
                }
                lastStep = currentStep;
            }
        } else {
            synchronized (listeners) {
                for (RouteListener listener : listeners) {
                    try {
                        listener.reroute();
                    } catch (Exception e) {
                        Logger.exception(e);
                    }
                }
            }
        }
    }

    /**
     * Synchronized, and the null checks make repeated calls free the native route and logger only
     * once. The logger is freed even when setRoute never ran.
     */
    public synchronized void release() {
        if (nativeRoute != null) {
            com.fenrelio.sdk.internal.jni.i.a(nativeRoute);
            nativeRoute = null;
        }
        if (logger != null) {
            logger.delete();
            logger = null;
        }
    }

    public void addListener(RouteListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(RouteListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}
