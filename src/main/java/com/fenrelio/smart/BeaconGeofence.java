package com.fenrelio.smart;

/**
 * Holds one beacon geofence. Times are stored in milliseconds and returned in seconds.
 */
final class BeaconGeofence implements Geofence3 {

    private final String name;
    private final int priority;
    private final float radius;
    private final long intervalMillis;
    private final long durationMillis;
    private final String requestId;
    private final int type;
    private final String info;

    /**
     * The arguments take duration before interval, the reverse of the field order.
     */
    BeaconGeofence(String name,
                   int priority,
                   float radius,
                   long duration,
                   long interval,
                   String requestId,
                   int type,
                   String info) {
        this.name = name;
        this.priority = priority;
        this.radius = radius;
        this.intervalMillis = interval;
        this.durationMillis = duration;
        this.requestId = requestId;
        this.type = type;
        this.info = info;
    }

    String getName() {
        return this.name;
    }

    double getDurationSeconds() {
        // The division is done on longs before widening, so 2500 ms gives 2.0.
        return this.durationMillis / 1000L;
    }

    int getIntervalSeconds() {
        // The cast applies before the division: the millis are cast to int, then divided, so 90000
        // ms gives 90.
        return (int) this.intervalMillis / 1000;
    }

    int getRadius() {
        return (int) this.radius;
    }

    int getBeaconPriority() {
        return this.priority;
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
    public int getPriority() {
        // The interface priority is the type value. The priority field is returned by
        // getBeaconPriority.
        return this.type;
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
