/*
 * Java proxy for a native tracking configuration struct, addressed by the pointer in swigCPtr. The
 * public constructor allocates a struct and owns it, while the protected one can wrap a pointer
 * without ownership. Each setter writes one int field through the pointer and passes this along,
 * which keeps the proxy reachable during the call. release frees an owned struct and zeroes the
 * pointer, and finalize calls it as a fallback.
 */
package com.fenrelio.sdk.internal.jni;

public class TrackingConfig {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected TrackingConfig(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(TrackingConfig obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public void setCollectUnknownData(int value) {
    indoorguideJNI.nd_guide_tracking_config_collect_unknown_data_set(swigCPtr, this, value);
  }

  public void setEid(int value) {
    indoorguideJNI.nd_guide_tracking_config_eid_set(swigCPtr, this, value);
  }

  public void setEtlm(int value) {
    indoorguideJNI.nd_guide_tracking_config_etlm_set(swigCPtr, this, value);
  }

  public void setGpsLocation(int value) {
    indoorguideJNI.nd_guide_tracking_config_gps_location_set(swigCPtr, this, value);
  }

  public void setIbeacon(int value) {
    indoorguideJNI.nd_guide_tracking_config_ibeacon_set(swigCPtr, this, value);
  }

  @Override
  protected void finalize() {
    release();
  }

  public void setLocationIntervalS(int value) {
    indoorguideJNI.nd_guide_tracking_config_location_interval_s_set(swigCPtr, this, value);
  }

  public void setTlm(int value) {
    indoorguideJNI.nd_guide_tracking_config_tlm_set(swigCPtr, this, value);
  }

  public void setUid(int value) {
    indoorguideJNI.nd_guide_tracking_config_uid_set(swigCPtr, this, value);
  }

  public void setUrl(int value) {
    indoorguideJNI.nd_guide_tracking_config_url_set(swigCPtr, this, value);
  }

  /**
   * Synchronized and guarded by the zero check, so a manual call followed by the finalizer frees
   * at most once; a non-owning proxy only forgets its pointer, and setters called afterwards pass
   * 0.
   */
  public synchronized void release() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorguideJNI.delete_nd_guide_tracking_config(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public TrackingConfig() {
    this(indoorguideJNI.new_nd_guide_tracking_config(), true);
  }

  public void setBluetoothLocation(int value) {
    indoorguideJNI.nd_guide_tracking_config_bluetooth_location_set(swigCPtr, this, value);
  }

}
