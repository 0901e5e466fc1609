package com.fenrelio.smart.listeners;

/**
 * Answer to a map request: "SUCCESS", "OBJECT_NOT_FOUND", "NETWORK_ERROR" or "NOT_SUPPORTED".
 */
public interface MapResponseCallback {
    void onResponse(String response);
}
