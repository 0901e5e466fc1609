package com.fenrelio.smart.listeners;

/**
 * Live objects shown on the map. The status is "forbidden", "neutral", "allowed" or "unknown".
 */
public interface LiveObjectListener {
    default void onLiveObjectAppeared(String id) {
    }

    default void onLiveObjectUpdated(String id, String name, String status) {
    }

    default void onLiveObjectDisappeared(String id) {
    }
}
