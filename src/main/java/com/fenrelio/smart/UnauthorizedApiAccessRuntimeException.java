package com.fenrelio.smart;

/**
 * Thrown when an API is called without a valid licence or from a caller the integrity checks reject.
 */
public class UnauthorizedApiAccessRuntimeException extends RuntimeException {
    public UnauthorizedApiAccessRuntimeException() {
        super("Unauthorized API access");
    }

    public UnauthorizedApiAccessRuntimeException(String message) {
        super(message);
    }
}
