package com.fenrelio.smart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * State of one GeofenceEngine: its fences, the events of the last update and the results of the
 * last query, each read one at a time.
 */
final class GeofenceEngineHandle {

    static final class Fence {
        String id;
        int bits;
        String info;
        int floor;
        int initialTrigger;
        int loiterDelay;
        long expiration;
        // circle
        boolean circle;
        double latitude;
        double longitude;
        float radius;
        // polygon: latitude, longitude pairs
        List<double[]> outerRings = new ArrayList<>();
        List<double[]> innerRings = new ArrayList<>();
        // state
        boolean known;
        boolean inside;
        boolean dwelling;
        long enteredAt;
    }

    static final class Entry {
        final String id;
        final String info;
        final int transition;

        Entry(String id, String info, int transition) {
            this.id = id;
            this.info = info;
            this.transition = transition;
        }
    }

    final Map<String, Fence> fences = new LinkedHashMap<>();
    Fence building;
    final LinkedList<Entry> events = new LinkedList<>();
    Entry event;
    final LinkedList<Entry> results = new LinkedList<>();
    Entry result;
}
