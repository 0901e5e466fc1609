package com.fenrelio.smart;

/**
 * The positioning core (SmartSdk.getCore() and getDelegate()): location requests from the SDK
 * and the app, and the state of the user's position. PositioningManager implements it.
 */
interface PositioningService extends LocationTracker {

    void request(SteerLocationListener callback);

    void request(LocationRequest request, SteerLocationListener callback);

    void removeRequest(SteerLocationListener callback);

    boolean hasUserLocation();

    SteerLocation getLastLocation();

    @Deprecated
    void removeFloorListener(FloorListener listener);

    void onLocationDue();

    /**
     * Whether positioning uses beacons, so Bluetooth has to be on.
     */
    boolean isBeaconSupported();

    /**
     * Whether positioning uses GPS or the network, so location services have to be on.
     */
    boolean isGpsSupported();
}
