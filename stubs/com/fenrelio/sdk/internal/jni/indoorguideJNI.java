// Stands in for the maker's native library part indoorguideJNI: the guide's entry points, each taking the guide's pointer (see GuideEngine for what it computes).
package com.fenrelio.sdk.internal.jni;

/**
 * Each entry point looks up its long handle in NativeHandles and forwards to the GuideEngine or
 * GuideEngine.Tracking object stored there, throwing IllegalStateException when the handle holds
 * nothing of that type. nd_guide_alloc and new_nd_guide_tracking_config store new objects and
 * return their handles for the other calls to take; nd_guide_free removes the guide and calls its
 * free, while delete_nd_guide_tracking_config only removes the config. The tracking setters write
 * straight into the Tracking object's fields and ignore their TrackingConfig argument.
 * nd_guide_set_tracking_config passes null to the guide when the config handle is 0.
 */
public class indoorguideJNI {

    private static GuideEngine guide(long h) {
        Object guide = NativeHandles.get(h);
        if (!(guide instanceof GuideEngine)) {
            throw new IllegalStateException("no guide at " + h);
        }
        return (GuideEngine) guide;
    }

    private static GuideEngine.Tracking tracking(long p) {
        Object config = NativeHandles.get(p);
        if (!(config instanceof GuideEngine.Tracking)) {
            throw new IllegalStateException("no tracking config at " + p);
        }
        return (GuideEngine.Tracking) config;
    }

    public static long nd_guide_alloc() {
        return NativeHandles.put(new GuideEngine());
    }

    /**
     * @param options the options pointer, which carries the guide's logger
     */
    public static long nd_guide_init(long h, long options, String beaconsDbPath, String telemetryDbPath, long nowMs) {
        guide(h).init(options, beaconsDbPath, telemetryDbPath, nowMs);
        return h;
    }

    public static void nd_guide_free(long h) {
        Object guide = NativeHandles.remove(h);
        if (guide instanceof GuideEngine) {
            ((GuideEngine) guide).free();
        }
    }

    public static void nd_guide_set_platform(long h, String platformVersion) {
        guide(h).setPlatform(platformVersion);
    }

    public static void ndd_guide_config_update(long h, String json, long length) {
        guide(h).updateConfig(json.length() > length ? json.substring(0, (int) length) : json);
    }

    public static int nd_guide_ndd_set_file(long h, String path, String name) {
        return guide(h).setNddFile(path, name);
    }

    public static int nd_guide_add_beacon_mappings(long h, String path, long nowMs) {
        return guide(h).addBeaconMappings(path, nowMs);
    }

    public static int nd_guide_has_valid_eid_mappings(long h, String buildingId, long timeMs, int count) {
        return guide(h).hasValidEidMappings(buildingId, timeMs, count);
    }

    public static void nd_guide_add_missing_beacon_info(long h, String name, String value, long nowMs, long ts) {
        guide(h).addMissingBeaconInfo(name, value, nowMs, ts);
    }

    public static void nd_guide_add_eid_beacon_mapping(long h, String name, String value, long nowMs, long now2Ms, long ts) {
        guide(h).addEidMapping(name, value, nowMs, ts);
    }

    public static String nd_guide_get_beacon_data_ref(long h, String beaconId, long nowMs) {
        return guide(h).getBeaconDataRef(beaconId, nowMs);
    }

    public static int nd_guide_beacon_add_measurement(long h, byte[] mac, int macLength, int source, byte[] record, int recordLength, byte rssi, long rxMs) {
        return guide(h).addMeasurement(mac, macLength, source, record, recordLength, rssi, rxMs);
    }

    public static String nd_guide_beacon_get_resolved_beacon_id(long h) {
        return guide(h).getResolvedBeaconId();
    }

    public static String nd_guide_beacon_get_resolved_beacon_use(long h) {
        return guide(h).getResolvedBeaconUse();
    }

    public static void nd_guide_nearby_iter_start(long h) {
        guide(h).nearbyIterStart();
    }

    public static int nd_guide_nearby_iter_next(long h) {
        return guide(h).nearbyIterNext();
    }

    public static String nd_guide_nearby_get_beacon_id(long h) {
        return guide(h).nearbyBeaconId();
    }

    public static int nd_guide_nearby_get_rssi(long h) {
        return guide(h).nearbyRssi();
    }

    public static void nd_guide_nearby_iter_end(long h) {
        guide(h).nearbyIterEnd();
    }

    public static void nd_guide_nearby_clear(long h) {
        guide(h).nearbyClear();
    }

    public static void nd_guide_missing_info_iter_start(long h, long thresholdMs) {
        guide(h).missingInfoIterStart(thresholdMs);
    }

    public static String nd_guide_get_next_missing_beacon_info(long h) {
        return guide(h).nextMissingInfo();
    }

    public static void nd_guide_missing_info_iter_end(long h) {
        guide(h).missingInfoIterEnd();
    }

    public static int nd_guide_inertia_add_acceleration(long h, float x, float y, float z) {
        return guide(h).addAcceleration(x, y, z);
    }

    public static void nd_guide_inertia_add_compass_heading_deg(long h, int degrees) {
        guide(h).addCompassHeading(degrees);
    }

    public static void nd_guide_inertia_add_gyro_heading_deg(long h, int degrees) {
        guide(h).addGyroHeading(degrees);
    }

    public static long nd_guide_inertia_get_heading_deg(long h) {
        return guide(h).getHeadingDeg();
    }

    public static long nd_guide_inertia_get_heading_accuracy_deg(long h) {
        return guide(h).getHeadingAccuracyDeg();
    }

    public static int nd_guide_positioning_update(long h) {
        return guide(h).updatePositioning();
    }

    public static int nd_guide_get_cache(long h, byte[] buffer) {
        return guide(h).getCache(buffer);
    }

    public static double nd_guide_positioning_get_accuracy(long h) {
        return guide(h).getAccuracy();
    }

    public static double nd_guide_positioning_get_altitude(long h) {
        return guide(h).getAltitude();
    }

    public static long nd_guide_positioning_get_timestamp_ms(long h) {
        return guide(h).getTimestampMs();
    }

    public static void nd_guide_set_tracking_config(long h, long configPtr, TrackingConfig config) {
        guide(h).setTracking(configPtr == 0 ? null : tracking(configPtr));
    }

    public static void nd_guide_set_tracking_location(long h, double latitude, double longitude, float accuracy, int floor, int source, long nowMs, String building) {
        guide(h).setTrackingLocation(latitude, longitude, accuracy, floor, source, nowMs, building);
    }

    public static void nd_guide_write_and_reset_tracking_data(long h) {
        guide(h).writeAndResetTrackingData();
    }

    public static long new_nd_guide_tracking_config() {
        return NativeHandles.put(new GuideEngine.Tracking());
    }

    public static void delete_nd_guide_tracking_config(long p) {
        NativeHandles.remove(p);
    }

    public static void nd_guide_tracking_config_collect_unknown_data_set(long p, TrackingConfig config, int value) {
        tracking(p).collectUnknownData = value;
    }

    public static void nd_guide_tracking_config_eid_set(long p, TrackingConfig config, int value) {
        tracking(p).eid = value;
    }

    public static void nd_guide_tracking_config_etlm_set(long p, TrackingConfig config, int value) {
        tracking(p).etlm = value;
    }

    public static void nd_guide_tracking_config_gps_location_set(long p, TrackingConfig config, int value) {
        tracking(p).gpsLocation = value;
    }

    public static void nd_guide_tracking_config_ibeacon_set(long p, TrackingConfig config, int value) {
        tracking(p).ibeacon = value;
    }

    public static void nd_guide_tracking_config_location_interval_s_set(long p, TrackingConfig config, int value) {
        tracking(p).locationIntervalS = value;
    }

    public static void nd_guide_tracking_config_tlm_set(long p, TrackingConfig config, int value) {
        tracking(p).tlm = value;
    }

    public static void nd_guide_tracking_config_uid_set(long p, TrackingConfig config, int value) {
        tracking(p).uid = value;
    }

    public static void nd_guide_tracking_config_url_set(long p, TrackingConfig config, int value) {
        tracking(p).url = value;
    }

    public static void nd_guide_tracking_config_bluetooth_location_set(long p, TrackingConfig config, int value) {
        tracking(p).bluetoothLocation = value;
    }
}
