package com.fenrelio.smart;

/**
 * Transitions of BeaconfenceEngine: DWELL once the beacon has been near for the loitering delay,
 * EXIT once it is no longer heard near.
 */
final class BeaconfenceTransition {
    static final int DWELL = 4;
    static final int EXIT = 8;

    private BeaconfenceTransition() {
    }
}
