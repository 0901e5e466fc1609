package com.fenrelio.smart;

/**
 * Result of a live login or logout, on the main thread. Every method defaults to a no-op.
 */
interface LiveCallback {

    default void onLoggedIn() {
    }

    default void onLoggedOut() {
    }

    default void onError(String message) {
    }
}
