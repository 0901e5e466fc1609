// Stand-in for the Mapbox Maps SDK class Projection: Web Mercator between screen pixels and LatLng at the camera.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

public class Projection {

    /** Mapbox renders 512 px tiles (in density-independent pixels). */
    static final double TILE_SIZE = 512;
    private static final double MAX_LATITUDE = 85.051128779806;

    private final MapboxMap mapboxMap;
    private final MapView mapView;

    Projection(MapboxMap mapboxMap, MapView mapView) {
        this.mapboxMap = mapboxMap;
        this.mapView = mapView;
    }

    float getPixelRatio() {
        return mapView.getResources().getDisplayMetrics().density;
    }

    /** Size of the whole world in screen pixels at a zoom. */
    double worldSize(double zoom) {
        return TILE_SIZE * Math.pow(2, zoom) * getPixelRatio();
    }

    static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    // The camera target sits at the centre of the view less the camera padding.
    private double[] center(CameraPosition camera) {
        double[] padding = camera.padding != null ? camera.padding : new double[4];
        return new double[] {(mapView.getWidth() + padding[0] - padding[2]) / 2,
                (mapView.getHeight() + padding[1] - padding[3]) / 2};
    }

    public PointF toScreenLocation(LatLng location) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double world = worldSize(camera.zoom);
        double dx = (mercatorX(location.getLongitude()) - mercatorX(camera.target.getLongitude())) * world;
        double dy = (mercatorY(location.getLatitude()) - mercatorY(camera.target.getLatitude())) * world;
        // The map turns against the bearing: what lies in the camera's direction is drawn upwards.
        double angle = Math.toRadians(-camera.bearing);
        double[] center = center(camera);
        return new PointF((float) (center[0] + dx * Math.cos(angle) - dy * Math.sin(angle)),
                (float) (center[1] + dx * Math.sin(angle) + dy * Math.cos(angle)));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double world = worldSize(camera.zoom);
        double[] center = center(camera);
        double sx = point.x - center[0];
        double sy = point.y - center[1];
        double angle = Math.toRadians(camera.bearing);
        double mx = mercatorX(camera.target.getLongitude()) + (sx * Math.cos(angle) - sy * Math.sin(angle)) / world;
        double my = mercatorY(camera.target.getLatitude()) + (sx * Math.sin(angle) + sy * Math.cos(angle)) / world;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my)))), mx * 360 - 180);
    }

    /** The corners of the view: far is the top edge, near the bottom one. */
    public VisibleRegion getVisibleRegion() {
        float width = mapView.getWidth();
        float height = mapView.getHeight();
        LatLng topLeft = fromScreenLocation(new PointF(0, 0));
        LatLng topRight = fromScreenLocation(new PointF(width, 0));
        LatLng bottomLeft = fromScreenLocation(new PointF(0, height));
        LatLng bottomRight = fromScreenLocation(new PointF(width, height));
        double north = Math.max(Math.max(topLeft.getLatitude(), topRight.getLatitude()),
                Math.max(bottomLeft.getLatitude(), bottomRight.getLatitude()));
        double south = Math.min(Math.min(topLeft.getLatitude(), topRight.getLatitude()),
                Math.min(bottomLeft.getLatitude(), bottomRight.getLatitude()));
        double east = Math.max(Math.max(topLeft.getLongitude(), topRight.getLongitude()),
                Math.max(bottomLeft.getLongitude(), bottomRight.getLongitude()));
        double west = Math.min(Math.min(topLeft.getLongitude(), topRight.getLongitude()),
                Math.min(bottomLeft.getLongitude(), bottomRight.getLongitude()));
        return new VisibleRegion(topLeft, topRight, bottomLeft, bottomRight,
                LatLngBounds.from(north, east, south, west));
    }

    /** Meters covered by one screen pixel at a latitude and the camera's zoom. */
    public double getMetersPerPixelAtLatitude(double latitude) {
        return Math.cos(Math.toRadians(latitude)) * 2 * Math.PI * 6378137
                / worldSize(mapboxMap.getCameraPosition().zoom);
    }
}
