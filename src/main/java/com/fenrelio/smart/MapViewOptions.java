/*
 * Holds the map view settings and passes them through a Parcel: initial location, Mapbox options,
 * follow and floor-snapping flags, zoom, and floor-picker and debug flags. Only snapToFloor has a
 * setter; the other fields keep their defaults unless read from a Parcel.
 */
package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;

final class MapViewOptions implements Parcelable {
  public static final Creator CREATOR =
      new Creator() {
        @Override
        public MapViewOptions createFromParcel(Parcel in) {
          return new MapViewOptions(in);
        }

        @Override
        public MapViewOptions[] newArray(int size) {
          return new MapViewOptions[size];
        }
      };
  private MapboxMapOptions mapboxOptions = new MapboxMapOptions();
  /**
   * Null unless read from a Parcel; writeParcelable and readParcelable carry a null through
   * unchanged.
   */
  private LatLng initialLocation = null;
  private boolean followUser = true;
  private boolean snapToFloor = true;
  private float zoom = 15.0F;
  private boolean showFloorPicker = true;
  private boolean debugMode = false;

  public MapViewOptions() {}

  public MapboxMapOptions getMapboxOptions() {
    return mapboxOptions;
  }

  public LatLng getInitialLocation() {
    return initialLocation;
  }

  public boolean isFollowUser() {
    return followUser;
  }

  public boolean isSnapToFloor() {
    return snapToFloor;
  }

  void setSnapToFloor(boolean snapToFloor) {
    this.snapToFloor = snapToFloor;
  }

  public float getZoom() {
    return zoom;
  }

  public boolean isShowFloorPicker() {
    return showFloorPicker;
  }

  public boolean isDebugMode() {
    return debugMode;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(initialLocation, flags);
    dest.writeParcelable(mapboxOptions, flags);
    // Booleans are written as the ints 1 or 0 and read back as true only for 1.
    dest.writeInt(followUser ? 1 : 0);
    dest.writeInt(snapToFloor ? 1 : 0);
    dest.writeFloat(zoom);
    dest.writeInt(showFloorPicker ? 1 : 0);
    dest.writeInt(debugMode ? 1 : 0);
  }

  /**
   * Reads in exactly the writeToParcel order, and the class loaders let the Parcel rebuild the
   * Mapbox types.
   */
  public MapViewOptions(Parcel in) {
    initialLocation = (LatLng) in.readParcelable(LatLng.class.getClassLoader());
    mapboxOptions = (MapboxMapOptions) in.readParcelable(MapboxMapOptions.class.getClassLoader());
    followUser = in.readInt() == 1;
    snapToFloor = in.readInt() == 1;
    zoom = in.readFloat();
    showFloorPicker = in.readInt() == 1;
    debugMode = in.readInt() == 1;
  }
}
