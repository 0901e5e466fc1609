/*
 * Turns map marker options into a GeoJSON FeatureCollection with one point feature per marker, in
 * list order. Each feature's properties join display settings from the options with identity and
 * placement fields from the marker's map object; an empty list gives an empty collection.
 */
package com.fenrelio.smart;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;

import java.util.ArrayList;
import java.util.List;

final class MarkerFeatures {

    static FeatureCollection toFeatureCollection(List<MapMarkerOptions> markers) {
        // Array indices follow the input list, so feature i always comes from marker i.
        Feature[] features = new Feature[markers.size()];
        for (int i = 0; i < markers.size(); i++) {
            MapMarkerOptions option = markers.get(i);
            SmartMapObject mapObject = option.getMapObject();
            JsonObject properties = markerProperties(option);
            addMapObjectProperties(properties, mapObject);
            // fromLngLat takes longitude first, the GeoJSON order.
            Point point = Point.fromLngLat(mapObject.getLongitude(), mapObject.getLatitude());
            features[i] = Feature.fromGeometry(point, properties);
        }
        return FeatureCollection.fromFeatures(features);
    }

    private static JsonObject markerProperties(MapMarkerOptions option) {
        JsonObject properties = new JsonObject();
        properties.add("iconImage", new JsonPrimitive(option.getIconImage()));
        // Text colors are optional and only added when set.
        if (option.getTextColor() != null) {
            properties.add("textColor", new JsonPrimitive(option.getTextColor()));
        }
        if (option.getTextHaloColor() != null) {
            properties.add("textHaloColor", new JsonPrimitive(option.getTextHaloColor()));
        }
        properties.add("textLayout", new JsonPrimitive(option.getLayout()));
        return properties;
    }

    private static void addMapObjectProperties(JsonObject properties,
                                               SmartMapObject mapObject) {
        properties.add("title", new JsonPrimitive(mapObject.getTitle()));
        // The map object's source is stored under the key optional.
        properties.add("optional", new JsonPrimitive(mapObject.getSource()));
        properties.add("localRef", new JsonPrimitive(mapObject.getLocalRef()));
        // css_class is always an empty string, whatever the marker.
        properties.add("css_class", new JsonPrimitive(""));
        // The map object's floor index is stored as layerIndex.
        properties.add("layerIndex", new JsonPrimitive(mapObject.getFloorIndex()));
        properties.add("buildingRef", new JsonPrimitive(mapObject.getBuildingRef()));
    }

    static FeatureCollection emptyFeatureCollection() {
        return FeatureCollection.fromFeatures(new ArrayList<>());
    }
}
