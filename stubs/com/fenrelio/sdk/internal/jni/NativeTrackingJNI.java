// Stands in for the maker's native library part NativeTrackingJNI: the values of the engine's enum constants.
package com.fenrelio.sdk.internal.jni;

/**
 * Each getter returns a fixed constant in this stub, where a SWIG-generated class reads the value
 * through a native call.
 */
public class NativeTrackingJNI {
    public static int nd_guide_data_source_advertisement_get() { return 0; }
    public static int nd_guide_data_source_manufacturer_get() { return 1; }
    public static int nd_guide_data_source_eddystone_service_get() { return 2; }

    public static int nd_guide_location_source_unknown_get() { return 0; }
    public static int nd_guide_location_source_bluetooth_get() { return 1; }
    public static int nd_guide_location_source_gps_get() { return 2; }

    public static int sp_telemetry_event_type_unsupported_get() { return 0; }
    public static int sp_telemetry_event_type_userlocation_get() { return 1; }
    public static int sp_telemetry_event_type_etlm_get() { return 2; }
    public static int sp_telemetry_event_type_known_beacon_get() { return 3; }
    public static int sp_telemetry_event_type_unknown_beacon_get() { return 4; }
    public static int sp_telemetry_event_type_count_get() { return 5; }
}
