/*
 * BeaconfenceEngine's static methods take this handle and change it; the handle holds no logic of
 * its own.
 */
package com.fenrelio.smart;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * State of one BeaconfenceEngine: its fences by beacon name and the events of the last update.
 */
final class BeaconfenceEngineHandle {

    static final class Fence {
        String name;
        int range;
        int radius;
        int loiterSec;
        double durationSec;
        String info;
        long addedSec;
        // state
        long lastSeenSec = -1;
        /**
         * NaN until setState records a sighting; update reads it only once lastSeenSec is no
         * longer -1.
         */
        double distance = Double.NaN;
        /**
         * -1 while the beacon is not near; update resets it on every pass that finds it far or
         * silent.
         */
        long nearSinceSec = -1;
        boolean dwelling;
    }

    static final class Event {
        final String id;
        final int transition;

        Event(String id, int transition) {
            this.id = id;
            this.transition = transition;
        }
    }

    final Map<String, Fence> fences = new LinkedHashMap<>();
    final LinkedList<Event> events = new LinkedList<>();
    Event event;
}
