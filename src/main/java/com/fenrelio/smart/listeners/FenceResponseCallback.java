package com.fenrelio.smart.listeners;

/**
 * Result of adding a fence: "SUCCESS", "OBJECT_NOT_FOUND" or "MALFORMED_DATA".
 */
public interface FenceResponseCallback {

    void onResponse(String response);
}
