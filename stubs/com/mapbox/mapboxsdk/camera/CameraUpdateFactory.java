// Stand-in for the Mapbox Maps SDK class CameraUpdateFactory: builds CameraUpdates.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

/**
 * Each update is a lambda that is worked out when the map applies it, not one of the SDK's update
 * classes. It therefore cannot be told apart by its type or compared with equals.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return map -> cameraPosition;
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
        return map -> new CameraPosition.Builder().target(latLng).zoom(zoom).build();
    }

    public static CameraUpdate paddingTo(double[] padding) {
        return map -> new CameraPosition.Builder().padding(padding).build();
    }

    public static CameraUpdate paddingTo(double left, double top, double right, double bottom) {
        return paddingTo(new double[] {left, top, right, bottom});
    }

    /** Fits the bounds into the view less the padding, keeping the map's bearing and tilt. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return newLatLngBounds(bounds, padding, padding, padding, padding);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int paddingLeft, int paddingTop,
                                               int paddingRight, int paddingBottom) {
        return map -> map.getCameraForLatLngBounds(bounds,
                new int[] {paddingLeft, paddingTop, paddingRight, paddingBottom},
                map.getCameraPosition().bearing, map.getCameraPosition().tilt);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, double bearing, double tilt, int padding) {
        return newLatLngBounds(bounds, bearing, tilt, padding, padding, padding, padding);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, double bearing, double tilt,
                                               int paddingLeft, int paddingTop,
                                               int paddingRight, int paddingBottom) {
        return map -> map.getCameraForLatLngBounds(bounds,
                new int[] {paddingLeft, paddingTop, paddingRight, paddingBottom}, bearing, tilt);
    }
}
