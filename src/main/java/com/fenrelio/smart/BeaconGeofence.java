/*
 * Holds one beacon-based geofence as immutable data: a name, range, radius, timing values in
 * milliseconds, request id, transition types and an info string, all set once by the constructor.
 * The package getters give the timing values as whole seconds and the radius as an int. The
 * Geofence methods return the id, info and transition types unchanged and report the fence as
 * always enabled.
 */
package com.fenrelio.smart;

final class BeaconGeofence implements Geofence {

    private final String name;
    private final int range;
    private final float radius;
    private final long loiterDelayMillis;
    private final long durationMillis;
    private final String requestId;
    private final int transitionTypes;
    private final String info;

    /**
     * The arguments take duration before loiterDelay, the reverse of the field order.
     */
    BeaconGeofence(String name,
                   int range,
                   float radius,
                   long duration,
                   long loiterDelay,
                   String requestId,
                   int transitionTypes,
                   String info) {
        this.name = name;
        this.range = range;
        this.radius = radius;
        this.loiterDelayMillis = loiterDelay;
        this.durationMillis = duration;
        this.requestId = requestId;
        this.transitionTypes = transitionTypes;
        this.info = info;
    }

    String getName() {
        return this.name;
    }

    double getDurationSeconds() {
        // The division runs in long arithmetic before widening to double, so the result is whole
        // seconds: 1500 ms gives 1.0, not 1.5.
        return this.durationMillis / 1000L;
    }

    int getLoiterDelaySeconds() {
        return (int) this.loiterDelayMillis / 1000;
    }

    int getRadius() {
        // The cast drops the fraction, so a radius of 12.9 gives 12.
        return (int) this.radius;
    }

    int getRange() {
        return this.range;
    }

    @Override
    public String getRequestId() {
        return this.requestId;
    }

    @Override
    public String getInfo() {
        return this.info;
    }

    @Override
    public int getTransitionTypes() {
        return this.transitionTypes;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String toString() {
        return ToStringHelper.format("Beaconfence", this,
                "requestId=" + this.requestId,
                "info=" + this.info);
    }
}
