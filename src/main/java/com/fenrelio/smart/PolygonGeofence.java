/*
 * Holds a fixed description of a polygon fence: outer and inner rings, floor, expiry, loitering
 * delay, trigger settings, request id and info text. It reports itself as not enabled, so
 * FenceManager routes its transitions to the geofence callbacks, which split the request id at '@'
 * and fire on dwell and exit.
 */
package com.fenrelio.smart;

import java.util.List;

final class PolygonGeofence implements Geofence {
    private final String requestId;
    private final int loiterDelay;
    /**
     * Stored as passed in, not copied, so later changes to the caller's lists show through
     * getOuterRings and getInnerRings.
     */
    private final List<double[][]> outerRings;
    private final List<double[][]> innerRings;
    private final int initialTrigger;
    private final long expirationTime;
    private final int transitionTypes;
    private final String info;
    private final int floor;

    /**
     * Argument order differs from field order: expirationTime comes before loiterDelay, and
     * requestId follows responsiveness. Positional calls must match this order exactly.
     */
    PolygonGeofence(List<double[][]> outerRings, List<double[][]> innerRings, long expirationTime, int loiterDelay, int responsiveness, String requestId, int transitionTypes, int initialTrigger, String info, int floor) {
        this.outerRings = outerRings;
        this.innerRings = innerRings;
        this.expirationTime = expirationTime;
        this.loiterDelay = loiterDelay;
        this.requestId = requestId;
        this.transitionTypes = transitionTypes;
        this.initialTrigger = initialTrigger;
        this.info = info;
        this.floor = floor;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public String getInfo() {
        // This is the value FenceManager.getFenceIdsAt collects for each matching fence.
        return info;
    }

    @Override
    public int getTransitionTypes() {
        return transitionTypes;
    }

    @Override
    public String toString() {
        // Includes only the request id and the info text, not the geometry.
        return ToStringHelper.describeNamed(
                "Geofence", this,
                "request=" + requestId, "info=" + info);
    }

    /**
     * Always false, which keeps this fence away from the beacon-fence callbacks in FenceManager.
     */
    @Override
    public boolean isEnabled() {
        return false;
    }

    /**
     * The floor the polygon lies on.
     */
    int getFloor() {
        return floor;
    }

    long getExpirationTime() {
        return expirationTime;
    }

    int getInitialTrigger() {
        return initialTrigger;
    }

    int getLoiterDelay() {
        return loiterDelay;
    }

    List<double[][]> getOuterRings() {
        return outerRings;
    }

    List<double[][]> getInnerRings() {
        return innerRings;
    }
}
