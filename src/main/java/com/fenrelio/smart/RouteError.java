package com.fenrelio.smart;

/**
 * A route could not be computed, accepted or resolved.
 */
class RouteError extends Exception {

    RouteError(String message) {
        super(message);
    }

    RouteError(String message, Throwable cause) {
        super(message, cause);
    }
}
