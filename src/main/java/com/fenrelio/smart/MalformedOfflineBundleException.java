package com.fenrelio.smart;

/**
 * The offline bundle's manifest can't be read.
 */
class MalformedOfflineBundleException extends Exception {

    MalformedOfflineBundleException(String message, Throwable cause) {
        super(message, cause);
    }
}
