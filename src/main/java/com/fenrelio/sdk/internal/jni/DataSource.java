/*
 * Fixed set of beacon scan data source codes used in place of an enum: each constant pairs its
 * symbolic name, returned by toString, with an int read from NativeTrackingJNI during class
 * initialization, and getValue hands that int to addBeaconMeasurement.
 */
package com.fenrelio.sdk.internal.jni;

public final class DataSource {
  public final static DataSource ADVERTISEMENT = new DataSource("nd_guide_data_source_advertisement", NativeTrackingJNI.nd_guide_data_source_advertisement_get());
  public final static DataSource MANUFACTURER = new DataSource("nd_guide_data_source_manufacturer", NativeTrackingJNI.nd_guide_data_source_manufacturer_get());
  public final static DataSource EDDYSTONE_SERVICE = new DataSource("nd_guide_data_source_eddystone_service", NativeTrackingJNI.nd_guide_data_source_eddystone_service_get());

  public final int getValue() { return swigValue; }
  @Override
  public String toString() { return swigName; }

  private DataSource(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
  }

  private final String swigName;
  private final int swigValue;
}
