package com.fenrelio.smart;

/**
 * Receives the live feed (a GeoJSON FeatureCollection) while subscribed to the LiveService.
 * start() and stop() subscribe and unsubscribe.
 */
interface DataSubscriber {

    void start();

    void stop();

    /**
     * The filtered FeatureCollection of the latest poll, on the main thread.
     */
    void onMessage(String json);

    /**
     * An error of the live feed, on the main thread.
     */
    void onStatus(String message);

    /**
     * The live service was stopped.
     */
    default void onStopped() {
    }
}
