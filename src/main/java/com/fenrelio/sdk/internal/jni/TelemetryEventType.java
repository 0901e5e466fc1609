/*
 * Telemetry event type codes modeled as a class with a private constructor, so the six constants
 * are its only instances and compare by identity. Each holds its symbolic name, returned by
 * toString, and an int fetched from NativeTrackingJNI during class initialization, in declaration
 * order. No lookup maps an int back to a constant, so code that receives a raw value must compare
 * it against getValue of each constant.
 */
package com.fenrelio.sdk.internal.jni;

public final class TelemetryEventType {
  public final static TelemetryEventType UNSUPPORTED = new TelemetryEventType("sp_telemetry_event_type_unsupported", NativeTrackingJNI.sp_telemetry_event_type_unsupported_get());
  public final static TelemetryEventType USER_LOCATION = new TelemetryEventType("sp_telemetry_event_type_userlocation", NativeTrackingJNI.sp_telemetry_event_type_userlocation_get());
  public final static TelemetryEventType ETLM = new TelemetryEventType("sp_telemetry_event_type_etlm", NativeTrackingJNI.sp_telemetry_event_type_etlm_get());
  public final static TelemetryEventType KNOWN_BEACON = new TelemetryEventType("sp_telemetry_event_type_known_beacon", NativeTrackingJNI.sp_telemetry_event_type_known_beacon_get());
  public final static TelemetryEventType UNKNOWN_BEACON = new TelemetryEventType("sp_telemetry_event_type_unknown_beacon", NativeTrackingJNI.sp_telemetry_event_type_unknown_beacon_get());
  public final static TelemetryEventType COUNT = new TelemetryEventType("sp_telemetry_event_type_count", NativeTrackingJNI.sp_telemetry_event_type_count_get());

  static {
    TelemetryEventType[] values = {UNSUPPORTED, USER_LOCATION, ETLM, KNOWN_BEACON, UNKNOWN_BEACON, COUNT};
  }

  public final int getValue() { return swigValue; }
  @Override
  public String toString() { return swigName; }

  private TelemetryEventType(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
  }

  private final String swigName;
  private final int swigValue;
}
