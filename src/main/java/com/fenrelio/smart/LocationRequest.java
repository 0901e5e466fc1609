/*
 * Holds location update settings (priority, fastest interval, interval and update count) and
 * carries them across process boundaries as a Parcelable. writeToParcel and the private Parcel
 * constructor must keep the same field order.
 */
package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

final class LocationRequest implements Parcelable {
  public static final Creator<LocationRequest> CREATOR =
      new Creator<LocationRequest>() {
        @Override
        public LocationRequest createFromParcel(Parcel source) {
          return new LocationRequest(source);
        }

        @Override
        public LocationRequest[] newArray(int size) {
          return new LocationRequest[size];
        }
      };
  /**
   * 200 is both the field default and the value createDefault sets.
   */
  private int priority = 200;
  private long fastestInterval = 1000L;
  private long interval = 1000L;
  private int numUpdates = 10;

  public static LocationRequest createDefault() {
    return new LocationRequest().setPriority(200);
  }

  public LocationRequest setFastestInterval(long millis) {
    fastestInterval = millis;
    return this;
  }

  /**
   * Unlike the other setters it returns nothing, so it cannot be chained.
   */
  public void setNumUpdates(int numUpdates) {
    this.numUpdates = numUpdates;
  }

  /**
   * Only 100, 102, 104, 105 and 200 are accepted; any other value throws and leaves the old
   * priority in place.
   */
  public LocationRequest setPriority(int value) {
    switch (value) {
      case 100:
      case 102:
      case 104:
      case 105:
      case 200:
        priority = value;
        return this;
      default:
        throw new IllegalArgumentException("Invalid priority " + value);
    }
  }

  public long getFastestInterval() {
    return fastestInterval;
  }

  public int getNumUpdates() {
    return this.numUpdates;
  }

  public long getInterval() {
    return interval;
  }

  public int getPriority() {
    return priority;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public String toString() {
    // numUpdates is left out of the description.
    return ToStringHelper.describe(
        this,
        new String[] {
          "priority=" + priority,
          "fastestInterval=" + fastestInterval,
          "interval=" + interval
        });
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The order is priority, fastestInterval, interval, numUpdates. The Parcel constructor reads
    // in the same order, and any mismatch would put values into the wrong fields.
    dest.writeInt(priority);
    dest.writeLong(fastestInterval);
    dest.writeLong(interval);
    dest.writeInt(numUpdates);
  }

  public LocationRequest() {}

  private LocationRequest(Parcel in) {
    priority = in.readInt();
    fastestInterval = in.readLong();
    interval = in.readLong();
    numUpdates = in.readInt();
  }
}
