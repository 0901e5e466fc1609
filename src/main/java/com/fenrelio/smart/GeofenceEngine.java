package com.fenrelio.smart;

import java.util.Iterator;

/**
 * Geofence engine of GeofenceMonitor: circles and polygons (with holes), each on one floor. A fix
 * is inside a circle when its distance to the centre is at most the radius, and inside a polygon
 * when it lies in an outer ring and in none of the holes; either way only on the fence's floor.
 * update() produces ENTER when a fix comes in, DWELL once it has stayed the loitering delay and
 * EXIT when it leaves, each only when the fence's transition bits ask for it. Times are in
 * milliseconds, coordinates latitude first. Fences live in memory: the SDK adds them again on
 * every start.
 */
final class GeofenceEngine {

    private GeofenceEngine() {
    }

    static GeofenceEngineHandle create() {
        return new GeofenceEngineHandle();
    }

    static void init(GeofenceEngineHandle h, String dbPath, long nowMs, Object logger) {
        h.fences.clear();
        h.events.clear();
        h.results.clear();
    }

    /**
     * An expiration of 0 or -1 never expires; otherwise it is the absolute time in ms after which
     * the fence is dropped.
     */
    static void addCircle(GeofenceEngineHandle h, String id, int bits, double latitude, double longitude, float radius,
                          int initialTrigger, int loiterDelay, int floor, long expiration, String info) {
        GeofenceEngineHandle.Fence fence = newFence(id, bits, initialTrigger, loiterDelay, floor, expiration, info);
        fence.circle = true;
        fence.latitude = latitude;
        fence.longitude = longitude;
        fence.radius = radius;
        h.fences.put(id, fence);
    }

    static void beginPolygon(GeofenceEngineHandle h, String id, int bits, int loiterDelay, int floor, long expiration, String info) {
        h.building = newFence(id, bits, 0, loiterDelay, floor, expiration, info);
    }

    /**
     * The ring is flattened as lat0, lng0, lat1, lng1, ... with nPoints points.
     */
    static void addOuterRing(GeofenceEngineHandle h, double[] ring, int nPoints, int initialTrigger) {
        if (h.building != null) {
            h.building.outerRings.add(copyRing(ring, nPoints));
            h.building.initialTrigger |= initialTrigger;
        }
    }

    static void addInnerRing(GeofenceEngineHandle h, double[] ring, int nPoints, int initialTrigger) {
        if (h.building != null) {
            h.building.innerRings.add(copyRing(ring, nPoints));
        }
    }

    static void endPolygon(GeofenceEngineHandle h) {
        if (h.building != null) {
            h.fences.put(h.building.id, h.building);
            h.building = null;
        }
    }

    static void remove(GeofenceEngineHandle h, String id) {
        h.fences.remove(id);
    }

    /**
     * Checks the fix against every fence and queues the transitions for nextEvent. The first fix a
     * fence sees only sets its state, unless its initial trigger asks for ENTER.
     */
    static void update(GeofenceEngineHandle h, long nowMs, double latitude, double longitude, float accuracy, int floor) {
        h.events.clear();
        h.event = null;
        Iterator<GeofenceEngineHandle.Fence> iterator = h.fences.values().iterator();
        while (iterator.hasNext()) {
            GeofenceEngineHandle.Fence fence = iterator.next();
            if (fence.expiration > 0 && nowMs > fence.expiration) {
                iterator.remove();
                continue;
            }
            boolean inside = contains(fence, latitude, longitude, floor);
            if (inside && !fence.inside) {
                fence.inside = true;
                fence.dwelling = false;
                fence.enteredAt = nowMs;
                if (fence.known || (fence.initialTrigger & GeofenceTransition.ENTER) != 0) {
                    queue(h, fence, GeofenceTransition.ENTER);
                }
            } else if (!inside && fence.inside) {
                fence.inside = false;
                fence.dwelling = false;
                queue(h, fence, GeofenceTransition.EXIT);
            }
            if (fence.inside && !fence.dwelling && nowMs - fence.enteredAt >= fence.loiterDelay) {
                fence.dwelling = true;
                queue(h, fence, GeofenceTransition.DWELL);
            }
            fence.known = true;
        }
    }

    /**
     * Moves to the next event of the last update: 0 while there is one, -1 after the last.
     */
    static int nextEvent(GeofenceEngineHandle h) {
        h.event = h.events.poll();
        return h.event != null ? 0 : -1;
    }

    static String eventId(GeofenceEngineHandle h) {
        return h.event.id;
    }

    static String eventInfo(GeofenceEngineHandle h) {
        return h.event.info;
    }

    static int eventTransition(GeofenceEngineHandle h) {
        return h.event.transition;
    }

    static void endEvents(GeofenceEngineHandle h) {
        h.events.clear();
        h.event = null;
    }

    /**
     * Collects the fences that contain the point, with their current transition state.
     */
    static void query(GeofenceEngineHandle h, double latitude, double longitude, float accuracy, int floor) {
        h.results.clear();
        for (GeofenceEngineHandle.Fence fence : h.fences.values()) {
            if (contains(fence, latitude, longitude, floor)) {
                h.results.add(new GeofenceEngineHandle.Entry(fence.id, fence.info, state(fence)));
            }
        }
    }

    static void queryAll(GeofenceEngineHandle h) {
        h.results.clear();
        for (GeofenceEngineHandle.Fence fence : h.fences.values()) {
            h.results.add(new GeofenceEngineHandle.Entry(fence.id, fence.info, state(fence)));
        }
    }

    static int nextResult(GeofenceEngineHandle h) {
        h.result = h.results.poll();
        return h.result != null ? 0 : -1;
    }

    static String resultId(GeofenceEngineHandle h) {
        return h.result.id;
    }

    static String resultInfo(GeofenceEngineHandle h) {
        return h.result.info;
    }

    static int resultTransition(GeofenceEngineHandle h) {
        return h.result.transition;
    }

    static void endResults(GeofenceEngineHandle h) {
        h.results.clear();
        h.result = null;
    }

    private static GeofenceEngineHandle.Fence newFence(String id, int bits, int initialTrigger, int loiterDelay, int floor,
                                                       long expiration, String info) {
        GeofenceEngineHandle.Fence fence = new GeofenceEngineHandle.Fence();
        fence.id = id;
        fence.bits = bits;
        fence.initialTrigger = initialTrigger;
        fence.loiterDelay = loiterDelay;
        fence.floor = floor;
        fence.expiration = expiration;
        fence.info = info;
        return fence;
    }

    private static double[] copyRing(double[] ring, int nPoints) {
        double[] copy = new double[nPoints * 2];
        System.arraycopy(ring, 0, copy, 0, nPoints * 2);
        return copy;
    }

    private static void queue(GeofenceEngineHandle h, GeofenceEngineHandle.Fence fence, int transition) {
        if ((fence.bits & transition) != 0) {
            h.events.add(new GeofenceEngineHandle.Entry(fence.id, fence.info, transition));
        }
    }

    private static int state(GeofenceEngineHandle.Fence fence) {
        if (fence.dwelling) {
            return GeofenceTransition.DWELL;
        }
        return fence.inside ? GeofenceTransition.ENTER : GeofenceTransition.EXIT;
    }

    static boolean contains(GeofenceEngineHandle.Fence fence, double latitude, double longitude, int floor) {
        if (floor != fence.floor || Double.isNaN(latitude) || Double.isNaN(longitude)) {
            return false;
        }
        if (fence.circle) {
            return distance(latitude, longitude, fence.latitude, fence.longitude) <= fence.radius;
        }
        boolean inOuter = false;
        for (double[] ring : fence.outerRings) {
            if (inRing(ring, latitude, longitude)) {
                inOuter = true;
                break;
            }
        }
        if (!inOuter) {
            return false;
        }
        for (double[] ring : fence.innerRings) {
            if (inRing(ring, latitude, longitude)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Even-odd ray casting along the longitude axis.
     */
    private static boolean inRing(double[] ring, double latitude, double longitude) {
        boolean inside = false;
        int n = ring.length / 2;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double latI = ring[2 * i];
            double lngI = ring[2 * i + 1];
            double latJ = ring[2 * j];
            double lngJ = ring[2 * j + 1];
            if ((latI > latitude) != (latJ > latitude)
                    && longitude < (lngJ - lngI) * (latitude - latI) / (latJ - latI) + lngI) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Haversine distance in metres.
     */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371008.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
