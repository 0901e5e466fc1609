package com.fenrelio.smart;

/**
 * Placeholder for syncing style sources; the map controller passes a callback without members.
 */
final class SourceSync {

    interface Callback {
    }

    private final Callback callback;

    SourceSync(Callback callback) {
        this.callback = callback;
    }
}
