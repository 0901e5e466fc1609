package com.fenrelio.smart;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

/**
 * A view drawn over the map at a geographic position. The position (the anchor) is kept in
 * projected coordinates (MapProjection); the view is centred on its screen point whenever the
 * anchor or the camera changes.
 */
abstract class BaseMarkerView extends FrameLayout {

    /**
     * A projected map position, [x, y] in meters.
     */
    static class Position {
        private double[] coordinates = new double[0];

        Position() {
        }

        double[] getCoordinates() {
            return coordinates;
        }

        void setCoordinates(double[] coordinates) {
            this.coordinates = coordinates;
        }
    }

    protected MapView mapView;
    private MapController mapController;
    private Position anchor;

    BaseMarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    BaseMarkerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    BaseMarkerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Binds the marker to the map it is drawn on; the MapView is the nearest one above it.
     */
    void setMapController(MapController mapController) {
        this.mapController = mapController;

        ViewParent parent = getParent();
        while (parent != null && !(parent instanceof MapView)) {
            parent = parent.getParent();
        }
        onMapAttached((MapView) parent);
    }

    void onMapAttached(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * @param metersPerPixel meters on the ground per screen pixel at the marker
     */
    protected abstract void updateAccuracyPosition(PointF screenPosition, CameraPosition cameraPosition, float metersPerPixel);

    Position getAnchor() {
        return anchor;
    }

    /**
     * Moves the marker to the position. Named after the "z" property the position animator sets.
     */
    void setZ(Position position) {
        this.anchor = position;
        refresh();
    }

    /**
     * Places the marker on the screen point of its anchor.
     */
    void refresh() {
        if (anchor == null || mapController == null || anchor.getCoordinates().length < 2) {
            return;
        }

        MapboxMap map = mapController.getMapboxMap();
        double[] lonLat = MapProjection.getInstance().unproject(anchor.getCoordinates());
        LatLng latLng = new LatLng(lonLat[1], lonLat[0]);
        PointF point = map.getProjection().toScreenLocation(latLng);

        setTranslationX(point.x - getWidth() / 2f);
        setTranslationY(point.y - getHeight() / 2f);

        float metersPerPixel = (float) map.getProjection().getMetersPerPixelAtLatitude(latLng.getLatitude());
        updateAccuracyPosition(point, map.getCameraPosition(), metersPerPixel);
    }

    void onCameraMove() {
        refresh();
    }

    /**
     * The view is centred on the anchor's screen point, so a new size (e.g. the first layout after
     * it is shown) places it again.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refresh();
    }

    void setMarkerVisible(boolean visible) {
        setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
