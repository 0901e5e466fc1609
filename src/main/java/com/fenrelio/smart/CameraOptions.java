/*
 * Holds camera settings in package-private fields, set through chaining setters that each assign
 * one field and return the same instance, and read back through plain getters. Parceler's @Parcel
 * serialization copies the fields as they are, so the unset markers survive parceling. A reader
 * has to test unset doubles with Double.isNaN, because NaN compares unequal to everything, itself
 * included.
 */
package com.fenrelio.smart;

import org.parceler.Parcel;

/**
 * Camera request stored by SmartMapFragment until the map can run it. NaN and Integer.MIN_VALUE
 * mark the fields that were not given.
 */
@Parcel
class CameraOptions extends BaseOptions {

    /**
     * NaN lets an unset zoom, bearing, pitch or position be told apart from a real 0.0; zoomLevel
     * == Double.NaN is false even when unset.
     */
    double zoomLevel = Double.NaN;
    double bearing = Double.NaN;
    double pitch = Double.NaN;
    double latitude = Double.NaN;
    double longitude = Double.NaN;
    /**
     * Integer.MIN_VALUE marks no floor, which leaves 0 and negative indices free to be real
     * floors.
     */
    int floorIndex = Integer.MIN_VALUE;
    /**
     * Both references stay null when not given.
     */
    String localRef;
    String buildingRef;
    /**
     * The three flags default to false, so an unset flag cannot be told apart from an explicit
     * false.
     */
    boolean animate;
    boolean updateNaturalOrientation;
    boolean zoomToBoundingBox;

    /**
     * Parceler's default serialization needs this no-argument constructor to recreate an instance.
     */
    CameraOptions() {
    }

    /**
     * A request chains as new CameraOptions().latitude(a).longitude(b).zoomLevel(16); passing
     * Double.NaN returns a field to unset.
     */
    CameraOptions zoomLevel(double zoomLevel) {
        this.zoomLevel = zoomLevel;
        return this;
    }

    CameraOptions bearing(double bearing) {
        this.bearing = bearing;
        return this;
    }

    CameraOptions pitch(double pitch) {
        this.pitch = pitch;
        return this;
    }

    CameraOptions latitude(double latitude) {
        this.latitude = latitude;
        return this;
    }

    CameraOptions longitude(double longitude) {
        this.longitude = longitude;
        return this;
    }

    CameraOptions floorIndex(int floorIndex) {
        this.floorIndex = floorIndex;
        return this;
    }

    CameraOptions localRef(String localRef) {
        this.localRef = localRef;
        return this;
    }

    CameraOptions buildingRef(String buildingRef) {
        this.buildingRef = buildingRef;
        return this;
    }

    CameraOptions animate(boolean animate) {
        this.animate = animate;
        return this;
    }

    CameraOptions updateNaturalOrientation(boolean updateNaturalOrientation) {
        this.updateNaturalOrientation = updateNaturalOrientation;
        return this;
    }

    CameraOptions zoomToBoundingBox(boolean zoomToBoundingBox) {
        this.zoomToBoundingBox = zoomToBoundingBox;
        return this;
    }

    double getZoomLevel() { return zoomLevel; }

    double getBearing() { return bearing; }

    double getPitch() { return pitch; }

    double getLatitude() { return latitude; }

    double getLongitude() { return longitude; }

    int getFloorIndex() { return floorIndex; }

    String getLocalRef() { return localRef; }

    String getBuildingRef() { return buildingRef; }

    boolean isAnimate() { return animate; }

    boolean isUpdateNaturalOrientation() { return updateNaturalOrientation; }

    boolean isZoomToBoundingBox() { return zoomToBoundingBox; }
}
