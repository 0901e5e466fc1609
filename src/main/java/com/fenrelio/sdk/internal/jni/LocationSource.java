/*
 * Closed set of location source codes for setTrackingLocation: each of the three constants keeps
 * its symbolic name for toString and an int read from NativeTrackingJNI when the class
 * initializes, and the private constructor prevents any other instances.
 */
package com.fenrelio.sdk.internal.jni;

public final class LocationSource {
  public final static LocationSource UNKNOWN = new LocationSource("nd_guide_location_source_unknown", NativeTrackingJNI.nd_guide_location_source_unknown_get());
  public final static LocationSource BLUETOOTH = new LocationSource("nd_guide_location_source_bluetooth", NativeTrackingJNI.nd_guide_location_source_bluetooth_get());
  public final static LocationSource GPS = new LocationSource("nd_guide_location_source_gps", NativeTrackingJNI.nd_guide_location_source_gps_get());

  public final int getValue() { return swigValue; }
  @Override
  public String toString() { return swigName; }

  private LocationSource(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
  }

  private final String swigName;
  private final int swigValue;
}
