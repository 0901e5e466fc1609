package com.fenrelio.smart;

import android.content.Context;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the map items of a route leg as style layers: one GeoJSON source holding a line per step
 * and points for the origin, the waypoints, the floor changes and the destination, a line layer and
 * one symbol layer per point type, whose icons are the images the icon provider's properties name.
 * Every feature carries the buildingRef and layerIndex of its step, which the annotation filters
 * use to show one floor.
 */
final class AnnotationFactory {

    static final String SOURCE_ID = "route-annotations";

    private AnnotationFactory() {
    }

    static List<MapItemOptions> build(Context context, RouteLeg leg, NavigationMode mode,
                                      HashMap<Waypoint, MapIconProvider> iconMap, MapIconProvider icons) {
        List<Feature> features = new ArrayList<>();
        List<RouteStep> steps = leg.getSteps();
        String building = leg.getLocation() != null ? leg.getLocation().getBuilding() : null;

        for (int i = 0; i < steps.size(); i++) {
            RouteStep step = steps.get(i);
            List<Point> points = new ArrayList<>();
            for (LatLng latLng : step.getCoordinates()) {
                points.add(Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude()));
            }
            if (points.size() > 1) {
                features.add(Feature.fromGeometry(LineString.fromLngLats(points), properties(step, building, "line", i)));
            }
            if (i == 0 && !points.isEmpty()) {
                features.add(Feature.fromGeometry(points.get(0), properties(step, building, "origin", i)));
            }
            if (i == steps.size() - 1 && !points.isEmpty()) {
                features.add(Feature.fromGeometry(points.get(points.size() - 1), properties(step, building, "destination", i)));
            }
            // where the next step is on another floor: a floor change symbol
            if (i < steps.size() - 1 && !points.isEmpty() && steps.get(i + 1).getFloor() != Integer.MIN_VALUE
                    && steps.get(i + 1).getFloor() != step.getFloor()) {
                String type = steps.get(i + 1).getFloor() > step.getFloor() ? "floor-up" : "floor-down";
                features.add(Feature.fromGeometry(points.get(0), properties(step, building, type, i)));
            }
        }

        int index = 0;
        for (Map.Entry<Waypoint, MapIconProvider> entry : iconMap.entrySet()) {
            SteerLocation site = entry.getKey().getSite();
            JsonObject props = new JsonObject();
            props.addProperty("type", "waypoint");
            props.addProperty("index", index++);
            props.addProperty("buildingRef", site.getBuilding());
            props.addProperty("layerIndex", site.getFloor());
            features.add(Feature.fromGeometry(Point.fromLngLat(site.getLongitude(), site.getLatitude()), props));
        }

        int type = mode == null ? 0 : mode.mode;
        // Accepting a route draws it in guidance before its preview is taken off, so each mode
        // has its own source and layers.
        String id = type == 0 ? SOURCE_ID : SOURCE_ID + "-" + type;
        GeoJsonSource source = new GeoJsonSource(id, FeatureCollection.fromFeatures(features));
        List<MapItemOptions> items = new ArrayList<>();

        LineLayer line = new LineLayer(id + "-line", id)
                .withProperties(icons.getLineProperties(context, type, 0));
        items.add(item(new StyleLayerConfig().setSource(source).setLayer(line), "line"));

        items.add(symbols(context, source, "origin", icons.getOriginProperties(context, 0),
                icons.getDefaultStartIconRes()));
        items.add(symbols(context, source, "waypoint", icons.getWaypointProperties(context, 0),
                icons.getSegmentStartIconRes()));
        items.add(symbols(context, source, "destination", icons.getDestinationProperties(context, 0),
                icons.getEndIconRes()));
        items.add(symbols(context, source, "floor-up", icons.getFloorUpProperties(context, 0),
                icons.getUpwardIconRes()));
        items.add(symbols(context, source, "floor-down", icons.getFloorDownProperties(context, 0),
                icons.getDownwardIconRes()));
        return items;
    }

    private static MapItemOptions symbols(Context context, GeoJsonSource source, String type,
                                          com.mapbox.mapboxsdk.style.layers.PropertyValue[] properties, int iconRes) {
        SymbolLayer layer = new SymbolLayer(source.getId() + "-" + type, source.getId()).withProperties(properties);
        StyleLayerConfig config = new StyleLayerConfig()
                .setSource(source)
                .setLayer(layer)
                .putImage("route-" + type + "-image", iconRes);
        return item(config, type);
    }

    private static MapItemOptions item(StyleLayerConfig config, String type) {
        return new MapItemOptions.Builder()
                .withLayerOptions(config.setFilter(Expression.eq(Expression.get("type"), type)))
                .build();
    }

    /**
     * The building and floor come from the step polyline's properties, else from the leg's
     * building and the step's floor.
     */
    private static JsonObject properties(RouteStep step, String building, String type, int index) {
        JsonObject props = new JsonObject();
        props.addProperty("type", type);
        props.addProperty("index", index);

        JSONObject polyline = step.getPolyline();
        JSONObject stepProps = polyline == null ? null : polyline.optJSONObject("properties");
        props.addProperty("buildingRef", stepProps != null ? stepProps.optString("buildingRef", building) : building);
        props.addProperty("layerIndex", stepProps != null ? stepProps.optInt("layerIndex", step.getFloor()) : step.getFloor());
        return props;
    }
}
