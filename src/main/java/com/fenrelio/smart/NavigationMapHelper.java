package com.fenrelio.smart;

import android.graphics.PointF;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Camera moves that show a route step on the map: the step's floor is selected and the camera
 * frames the step's line (or centers on its single point).
 */
final class NavigationMapHelper {
    private static final int STEP_PADDING = 80;
    private static final int STEP_ZOOM = 19;
    private static final int ANIMATION_MS = 500;

    private NavigationMapHelper() {
    }

    /**
     * Shows step stepIndex of the leg (the last step when the index is past the end). Without
     * tracking (a fixed start) the camera stops following the user, so the step stays in view.
     */
    static void showStep(MapController map, RouteLeg leg, int stepIndex, boolean tracking) {
        List<RouteStep> steps = leg.getSteps();
        if (map == null || steps.isEmpty()) {
            return;
        }
        if (!tracking) {
            map.setCameraMode(MapController.CameraMode.NORMAL);
        }
        showStep(map, steps.get(Math.min(Math.max(stepIndex, 0), steps.size() - 1)));
    }

    static void showStep(MapController map, RouteStep step) {
        if (map == null || step == null) {
            return;
        }
        // A step without a building or floor selects no level.
        if (step.getBuilding() != null && step.getFloor() != Integer.MIN_VALUE) {
            map.selectLevel(step.getBuilding(), step.getFloor());
        }
        List<LatLng> points = step.getCoordinates();
        if (points.size() == 1) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(points.get(0), STEP_ZOOM), ANIMATION_MS);
        } else if (points.size() > 1) {
            LatLngBounds.Builder bounds = new LatLngBounds.Builder();
            for (LatLng point : points) {
                bounds.include(point);
            }
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), STEP_PADDING), ANIMATION_MS);
        }
    }

    /* Map helpers of the map screen */

    static boolean hasSource(MapController map, String id) {
        return id != null && map.getMapboxMap().getStyle() != null
                && map.getMapboxMap().getStyle().getSource(id) != null;
    }

    static boolean hasLayer(MapController map, String id) {
        return id != null && map.getMapboxMap().getStyle() != null
                && map.getMapboxMap().getStyle().getLayer(id) != null;
    }

    /**
     * The rendered features under the point, as map objects.
     */
    static List<VenueFeature> findFeaturesAt(MapController map, LatLng latLng) {
        PointF point = map.getMapboxMap().getProjection().toScreenLocation(latLng);
        List<VenueFeature> result = new ArrayList<>();
        for (Feature feature : map.getMapboxMap().queryRenderedFeatures(point)) {
            try {
                VenueFeature parsed = FeatureParsers.parseFeature(FeatureParsers.createDefaultParser(),
                        new JSONObject(feature.toJson()));
                if (parsed != null) {
                    result.add(parsed);
                }
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
        return result;
    }

    /**
     * Writes a GeoJSON source's data again so the map redraws it. Does nothing for a source the
     * style does not have, or when refresh is false.
     */
    static void refreshSource(MapController map, String id, boolean refresh) {
        if (refresh && hasSource(map, id)
                && map.getSource(id) instanceof com.mapbox.mapboxsdk.style.sources.GeoJsonSource) {
            map.getMapboxMap().triggerRepaint();
        }
    }

    /**
     * Bounds of every position in a GeoJSON geometry (a Geometry or its JSON), or null when it
     * has fewer than two positions.
     */
    static LatLngBounds toLatLngBounds(Object geometry) {
        List<LatLng> points = new ArrayList<>();
        try {
            JSONObject json = geometry instanceof JSONObject ? (JSONObject) geometry
                    : geometry instanceof Geometry ? new JSONObject(((Geometry) geometry).toJson())
                    : geometry == null ? null : new JSONObject(geometry.toString());
            if (json != null) {
                collectPositions(json.opt("coordinates"), points);
            }
        } catch (JSONException e) {
            Logger.logException(e);
        }

        if (points.size() < 2) {
            return null;
        }
        return new LatLngBounds.Builder().includes(points).build();
    }

    private static void collectPositions(Object coordinates, List<LatLng> points) throws JSONException {
        if (!(coordinates instanceof JSONArray)) {
            return;
        }
        JSONArray array = (JSONArray) coordinates;
        if (array.length() >= 2 && !(array.get(0) instanceof JSONArray)) {
            points.add(new LatLng(array.getDouble(1), array.getDouble(0)));
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            collectPositions(array.get(i), points);
        }
    }
}
