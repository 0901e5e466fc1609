package com.fenrelio.smart;

/**
 * Thrown by accessors that need a started SDK when start has not run (yet).
 */
public class SdkNotStartedRuntimeException extends RuntimeException {
    public SdkNotStartedRuntimeException() {
        super("Fenrelio SDK not started");
    }
}
