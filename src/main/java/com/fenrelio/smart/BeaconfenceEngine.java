package com.fenrelio.smart;

import java.util.Iterator;

/**
 * Beaconfence engine of GeofenceMonitor. Each fence is one beacon: a sighting's RSSI becomes a
 * distance by the log-distance model, with the fence's range as the RSSI at 1 m (-59 dBm when the
 * range is not a negative dBm value). The fence reports DWELL once the beacon has been within its
 * radius for the loitering delay, and EXIT once it is farther or has not been heard for
 * EXIT_AFTER_SEC. Times are in seconds.
 */
final class BeaconfenceEngine {

    static final int EXIT_AFTER_SEC = 10;
    private static final int DEFAULT_RSSI_1M = -59;
    private static final double PATH_LOSS = 2.0;

    private BeaconfenceEngine() {
    }

    static BeaconfenceEngineHandle create() {
        return new BeaconfenceEngineHandle();
    }

    static void init(BeaconfenceEngineHandle h, String dbPath, long nowSec, Object logger) {
        h.fences.clear();
        h.events.clear();
    }

    /**
     * Adds or replaces the fence of beacon name. A duration of 0 or less never expires. Returns 0.
     */
    static int add(BeaconfenceEngineHandle h, String name, int range, int radius, int loiterSec, double durationSec, String info) {
        BeaconfenceEngineHandle.Fence fence = new BeaconfenceEngineHandle.Fence();
        fence.name = name;
        fence.range = range;
        fence.radius = radius;
        fence.loiterSec = loiterSec;
        fence.durationSec = durationSec;
        fence.info = info;
        fence.addedSec = System.currentTimeMillis() / 1000;
        h.fences.put(name, fence);
        return 0;
    }

    /**
     * A sighting of beacon id with the given RSSI.
     */
    static void setState(BeaconfenceEngineHandle h, String id, int rssi, long nowSec) {
        BeaconfenceEngineHandle.Fence fence = h.fences.get(id);
        if (fence != null) {
            fence.lastSeenSec = nowSec;
            fence.distance = distance(fence.range, rssi);
        }
    }

    static void update(BeaconfenceEngineHandle h, long nowSec) {
        h.events.clear();
        h.event = null;
        for (BeaconfenceEngineHandle.Fence fence : h.fences.values()) {
            boolean near = fence.lastSeenSec >= 0 && nowSec - fence.lastSeenSec < EXIT_AFTER_SEC
                    && fence.distance <= fence.radius;
            if (near) {
                if (fence.nearSinceSec < 0) {
                    fence.nearSinceSec = nowSec;
                }
                if (!fence.dwelling && nowSec - fence.nearSinceSec >= fence.loiterSec) {
                    fence.dwelling = true;
                    h.events.add(new BeaconfenceEngineHandle.Event(fence.name, BeaconfenceTransition.DWELL));
                }
            } else {
                fence.nearSinceSec = -1;
                if (fence.dwelling) {
                    fence.dwelling = false;
                    h.events.add(new BeaconfenceEngineHandle.Event(fence.name, BeaconfenceTransition.EXIT));
                }
            }
        }
    }

    static int nextEvent(BeaconfenceEngineHandle h) {
        h.event = h.events.poll();
        return h.event != null ? 0 : -1;
    }

    static String eventId(BeaconfenceEngineHandle h) {
        return h.event.id;
    }

    static int eventTransition(BeaconfenceEngineHandle h) {
        return h.event.transition;
    }

    static void endEvents(BeaconfenceEngineHandle h) {
        h.events.clear();
        h.event = null;
    }

    /**
     * Drops the fences whose duration has passed.
     */
    static void expire(BeaconfenceEngineHandle h, long nowSec) {
        Iterator<BeaconfenceEngineHandle.Fence> iterator = h.fences.values().iterator();
        while (iterator.hasNext()) {
            BeaconfenceEngineHandle.Fence fence = iterator.next();
            if (fence.durationSec > 0 && nowSec > fence.addedSec + fence.durationSec) {
                iterator.remove();
            }
        }
    }

    /**
     * Metres from RSSI: rssi1m - rssi = 10 * n * log10(d).
     */
    static double distance(int range, int rssi) {
        int rssi1m = range < 0 ? range : DEFAULT_RSSI_1M;
        return Math.pow(10.0, (rssi1m - rssi) / (10.0 * PATH_LOSS));
    }
}
