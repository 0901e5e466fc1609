/*
 * Static facade over indoorguideJNI for a native indoor guide: every method unwraps its
 * IndoorGuide argument to a raw pointer with IndoorGuide.getCPtr and forwards the remaining
 * arguments, turning DataSource and LocationSource constants into their int codes. A guide is
 * obtained from allocGuide and released with freeGuide, and the methods in between configure it,
 * feed it beacon and inertial samples, and read back positioning, heading and beacon results. The
 * nearby-beacon and missing-info queries come as start, next and end calls with no iterator
 * object, so their position is kept on the native side of the guide. Nothing here checks or caches
 * results; int, long and String returns are passed through unchanged.
 */
package com.fenrelio.sdk.internal.jni;

public class IndoorGuideBridge {

    /**
     * A zero pointer from the native allocator comes back as null rather than a wrapper. The
     * wrapper gets false as its second constructor argument, the slot TrackingConfig uses for
     * memory ownership, and freeGuide is the release call offered here.
     */
    public static IndoorGuide allocGuide() {
        long cPtr = indoorguideJNI.nd_guide_alloc();
        return cPtr == 0 ? null : new IndoorGuide(cPtr, false);
    }

    public static void addGyroHeadingDeg(IndoorGuide indoorGuide, int degrees) {
        indoorguideJNI.nd_guide_inertia_add_gyro_heading_deg(IndoorGuide.getCPtr(indoorGuide), degrees);
    }

    public static void freeGuide(IndoorGuide indoorGuide) {
        indoorguideJNI.nd_guide_free(IndoorGuide.getCPtr(indoorGuide));
    }

    public static String getNextMissingBeaconInfo(IndoorGuide indoorGuide) {
        return indoorguideJNI.nd_guide_get_next_missing_beacon_info(IndoorGuide.getCPtr(indoorGuide));
    }

    public static long getInertiaHeadingAccuracyDeg(IndoorGuide indoorGuide) {
        return indoorguideJNI.nd_guide_inertia_get_heading_accuracy_deg(IndoorGuide.getCPtr(indoorGuide));
    }

    public static long getInertiaHeadingDeg(IndoorGuide indoorGuide) {
        return indoorguideJNI.nd_guide_inertia_get_heading_deg(IndoorGuide.getCPtr(indoorGuide));
    }

        public static void endMissingInfoIter(IndoorGuide indoorGuide) {
        indoorguideJNI.nd_guide_missing_info_iter_end(IndoorGuide.getCPtr(indoorGuide));
    }

    public static void clearNearby(IndoorGuide indoorGuide) {
        indoorguideJNI.nd_guide_nearby_clear(IndoorGuide.getCPtr(indoorGuide));
    }

    public static String getNearbyBeaconId(IndoorGuide indoorGuide) {
        return indoorguideJNI.nd_guide_nearby_get_beacon_id(IndoorGuide.getCPtr(indoorGuide));
    }

    public static int getNearbyRssi(IndoorGuide indoorGuide) {
        return indoorguideJNI.nd_guide_nearby_get_rssi(IndoorGuide.getCPtr(indoorGuide));
    }

    public static void endNearbyIter(IndoorGuide indoorGuide) {
        indoorguideJNI.nd_guide_nearby_iter_end(IndoorGuide.getCPtr(indoorGuide));
    }

    public static int nextNearbyIter(IndoorGuide indoorGuide) {
        return indoorguideJNI.nd_guide_nearby_iter_next(IndoorGuide.getCPtr(indoorGuide));
    }

    public static void startNearbyIter(IndoorGuide indoorGuide) {
        indoorguideJNI.nd_guide_nearby_iter_start(IndoorGuide.getCPtr(indoorGuide));
    }

    public static double getPositioningAccuracy(IndoorGuide indoorGuide) {
        return indoorguideJNI.nd_guide_positioning_get_accuracy(IndoorGuide.getCPtr(indoorGuide));
    }

    public static double getPositioningAltitude(IndoorGuide indoorGuide) {
        return indoorguideJNI.nd_guide_positioning_get_altitude(IndoorGuide.getCPtr(indoorGuide));
    }

    public static long getPositioningTimestampMs(IndoorGuide indoorGuide) {
        return indoorguideJNI.nd_guide_positioning_get_timestamp_ms(IndoorGuide.getCPtr(indoorGuide));
    }

    public static int updatePositioning(IndoorGuide indoorGuide) {
        return indoorguideJNI.nd_guide_positioning_update(IndoorGuide.getCPtr(indoorGuide));
    }

    public static void writeAndResetTrackingData(IndoorGuide indoorGuide) {
        indoorguideJNI.nd_guide_write_and_reset_tracking_data(IndoorGuide.getCPtr(indoorGuide));
    }

    public static String getResolvedBeaconUse(IndoorGuide indoorGuide) {
        return indoorguideJNI.nd_guide_beacon_get_resolved_beacon_use(IndoorGuide.getCPtr(indoorGuide));
    }

    /**
     * The length is a separate argument and is not computed from json here, so the caller must
     * pass a value that matches the string; the native entry point called is
     * ndd_guide_config_update.
     */
    public static void updateConfig(IndoorGuide indoorGuide, String json, long length) {
        indoorguideJNI.ndd_guide_config_update(IndoorGuide.getCPtr(indoorGuide), json, length);
    }

    /**
     * Passes the existing guide's pointer with the options pointer and both database paths. The
     * result is always a new Java wrapper, even if the native side returns the same pointer, and a
     * zero result becomes null.
     */
    public static IndoorGuide initGuide(IndoorGuide indoorGuide, GuideOptions options, String beaconsDbPath, String telemetryDbPath, long nowMs) {
        long cPtr = indoorguideJNI.nd_guide_init(IndoorGuide.getCPtr(indoorGuide), GuideOptions.getCPtr(options), beaconsDbPath, telemetryDbPath, nowMs);
        return cPtr == 0 ? null : new IndoorGuide(cPtr, false);    }

    public static String getBeaconDataRef(IndoorGuide indoorGuide, String beaconId, long timestampMs) {
        return indoorguideJNI.nd_guide_get_beacon_data_ref(IndoorGuide.getCPtr(indoorGuide), beaconId, timestampMs);
    }

    public static void setPlatform(IndoorGuide indoorGuide, String platformVersion) {
        indoorguideJNI.nd_guide_set_platform(IndoorGuide.getCPtr(indoorGuide), platformVersion);
    }

    public static int setNddFile(IndoorGuide indoorGuide, String path, String name) {
        return indoorguideJNI.nd_guide_ndd_set_file(IndoorGuide.getCPtr(indoorGuide), path, name);
    }

    public static int addAcceleration(IndoorGuide indoorGuide, float x, float y, float z) {
        return indoorguideJNI.nd_guide_inertia_add_acceleration(IndoorGuide.getCPtr(indoorGuide), x, y, z);
    }

    /**
     * Headings are whole degrees, so fractional sensor readings must be rounded or truncated by
     * the caller, as with addGyroHeadingDeg.
     */
    public static void addCompassHeadingDeg(IndoorGuide indoorGuide, int degrees) {
        indoorguideJNI.nd_guide_inertia_add_compass_heading_deg(IndoorGuide.getCPtr(indoorGuide), degrees);
    }

    /**
     * Array lengths travel next to the arrays instead of being taken from them, so the caller must
     * keep each pair consistent. rssi is a signed byte, limited to -128..127; for example, -70
     * passes unchanged. scanSource must be non-null because getValue is called on it.
     */
    public static int addBeaconMeasurement(IndoorGuide indoorGuide, byte[] macAddress, int macAddressLength, DataSource scanSource, byte[] scanRecord, int scanRecordLength, byte rssi, long timestampMs) {
        return indoorguideJNI.nd_guide_beacon_add_measurement(IndoorGuide.getCPtr(indoorGuide), macAddress, macAddressLength, scanSource.getValue(), scanRecord, scanRecordLength, rssi, timestampMs);
    }

    public static String getResolvedBeaconId(IndoorGuide indoorGuide) {
        return indoorguideJNI.nd_guide_beacon_get_resolved_beacon_id(IndoorGuide.getCPtr(indoorGuide));
    }

    public static int getCache(IndoorGuide indoorGuide, byte[] bytes) {
        return indoorguideJNI.nd_guide_get_cache(IndoorGuide.getCPtr(indoorGuide), bytes);
    }

    public static void startMissingInfoIter(IndoorGuide indoorGuide, long timestampThresholdMs) {
        indoorguideJNI.nd_guide_missing_info_iter_start(IndoorGuide.getCPtr(indoorGuide), timestampThresholdMs);
    }

    public static void addMissingBeaconInfo(IndoorGuide indoorGuide, String name, String value, long nowMs, long timestampMs) {
        indoorguideJNI.nd_guide_add_missing_beacon_info(IndoorGuide.getCPtr(indoorGuide), name, value, nowMs, timestampMs);
    }

    public static void addEidBeaconMapping(IndoorGuide indoorGuide, String name, String eid, long minor, long major, long timestampMs) {
        indoorguideJNI.nd_guide_add_eid_beacon_mapping(IndoorGuide.getCPtr(indoorGuide), name, eid, minor, major, timestampMs);
    }

    public static int addBeaconMappings(IndoorGuide indoorGuide, String path, long nowMs) {
        return indoorguideJNI.nd_guide_add_beacon_mappings(IndoorGuide.getCPtr(indoorGuide), path, nowMs);
    }

    public static int hasValidEidMappings(IndoorGuide indoorGuide, String buildingId, long timeMs, int count) {
        return indoorguideJNI.nd_guide_has_valid_eid_mappings(IndoorGuide.getCPtr(indoorGuide), buildingId, timeMs, count);
    }

    /**
     * The config object is passed along with its raw pointer, which keeps it reachable for the
     * whole native call so its finalizer cannot release the struct mid-call; a null config yields
     * pointer 0.
     */
    public static void setTrackingConfig(IndoorGuide indoorGuide, TrackingConfig config) {
        indoorguideJNI.nd_guide_set_tracking_config(IndoorGuide.getCPtr(indoorGuide), TrackingConfig.getCPtr(config), config);
    }

    /**
     * source must be non-null, since getValue is called on it before the native call.
     */
    public static void setTrackingLocation(IndoorGuide indoorGuide, double latitude, double longitude, float accuracy, int floor, LocationSource source, long nowMs, String building) {
        indoorguideJNI.nd_guide_set_tracking_location(IndoorGuide.getCPtr(indoorGuide), latitude, longitude, accuracy, floor, source.getValue(), nowMs, building);
    }
}
