package com.fenrelio.smart;

/**
 * Transition bits of GeofenceEngine. They are also the codes of the GeofencingEvents, so a fence's
 * bitmask selects the transitions reported for it.
 */
final class GeofenceTransition {
    static final int ENTER = 1;
    static final int DWELL = 4;
    static final int EXIT = 8;

    private GeofenceTransition() {
    }
}
