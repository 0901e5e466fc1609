package com.fenrelio.smart;

/**
 * Reports why the SDK failed to start: the error code names the stage (-100 loader, -101 bundle,
 * -102 download, -103 API key, -200 URIs, -300/-301 config) and the reason code the check within it.
 */
public class SdkLoadException extends Exception {
    private final int errorCode;
    private final int reasonCode;

    public SdkLoadException(int errorCode, int reasonCode, String message) {
        super(message);
        this.errorCode = errorCode;
        this.reasonCode = reasonCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getReasonCode() {
        return reasonCode;
    }

    @Override
    public String toString() {
        return "SdkLoadException{code=" + errorCode + ", reason=" + reasonCode + ", message=" + getMessage() + "}";
    }
}
