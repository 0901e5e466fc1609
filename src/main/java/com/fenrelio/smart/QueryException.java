package com.fenrelio.smart;

/**
 * A query that could not be answered. Codes used: 102 unsupported query, 104 request failed,
 * 107 not found or no content, 109 SDK not started.
 */
class QueryException extends Exception {

    private final int errorCode;

    QueryException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "QueryException{code=" + errorCode + ", message=" + getMessage() + "}";
    }
}
