package com.fenrelio.smart;

/**
 * Checked form of SdkNotStartedRuntimeException, for calls the caller is expected to handle.
 */
public class SdkNotStartedException extends Exception {
    public SdkNotStartedException() {
        super("Fenrelio SDK not started");
    }
}
