/*
 * Static readers over parsed org.json objects that never throw on missing keys: most getters fall
 * back to an empty string, zero, a caller default or a fresh empty object or array. The exceptions
 * are getImageUrl, getChildFeatures and getGeometry, which can return null. Every property getter
 * reads through getProperties, so a feature without "properties" reads as blank. The coordinate
 * helpers share positionsOf, which flattens "coordinates" of any nesting depth into [lng, lat]
 * pairs; centreOf averages them, getBounds takes their extremes, and pointOf answers only for a
 * Point. findPolygon applies these readers to a VenueFeature and a server response.
 */
package com.fenrelio.smart;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Readers of the SDK's GeoJSON: a FeatureCollection's features and the fields of one feature.
 * Feature values sit in its "properties": localRef, buildingRef, layerIndex (the floor), layer,
 * category (assets only), css_class (the style), title, description, subtitle, tags, imageUrl,
 * icon, priority, childFeatures. Positions come from the geometry.
 */
final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * Same as JsonFileLoader.readJsonObject: a missing or invalid file gives an empty object.
     */
    static JSONObject readJsonObject(File file) {
        return JsonFileLoader.readJsonObject(file);
    }

    /**
     * The "features" array, or an empty one.
     */
    static JSONArray getFeatures(JSONObject root) {
        // A null root or a missing or non-array "features" gives a new empty array, so callers can
        // loop without a null check.
        JSONArray features = root != null ? root.optJSONArray("features") : null;
        return features != null ? features : new JSONArray();
    }

    static String getId(JSONObject feature) {
        // optString turns a numeric id into its text (42 becomes "42"), which is what lets
        // findPolygon match ids by string.
        return feature.optString("id", "");
    }

    static JSONObject getProperties(JSONObject feature) {
        JSONObject properties = feature.optJSONObject("properties");
        return properties != null ? properties : new JSONObject();
    }

    static String getLocalRef(JSONObject feature) {
        return getProperties(feature).optString("localRef", "");
    }

    static String getBuildingRef(JSONObject feature) {
        return getProperties(feature).optString("buildingRef", "");
    }

    static int getFloor(JSONObject feature, int defaultValue) {
        return getProperties(feature).optInt("layerIndex", defaultValue);
    }

    static String getLayer(JSONObject feature) {
        return getProperties(feature).optString("layer", "");
    }

    static String getCategory(JSONObject feature) {
        return getProperties(feature).optString("category", "");
    }

    static String getStyle(JSONObject feature) {
        return getProperties(feature).optString("css_class", "");
    }

    static String getTitle(JSONObject feature) {
        return getProperties(feature).optString("title", "");
    }

    static String getDescription(JSONObject feature) {
        return getProperties(feature).optString("description", "");
    }

    static String getSubtitle(JSONObject feature) {
        return getProperties(feature).optString("subtitle", "");
    }

    static String getImageUrl(JSONObject feature) {
        // The default here is null, not "", so a caller can tell a missing image from an empty
        // one.
        return getProperties(feature).optString("imageUrl", null);
    }

    static String getIcon(JSONObject feature) {
        return getProperties(feature).optString("icon", "");
    }

    static int getPriority(JSONObject feature) {
        // A missing or non-numeric priority reads as 0.
        return getProperties(feature).optInt("priority", 0);
    }

    static List<String> getTags(JSONObject feature) {
        List<String> tags = new ArrayList<>();
        JSONArray array = getProperties(feature).optJSONArray("tags");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                tags.add(array.optString(i));
            }
        }
        return tags;
    }

    static JSONArray getChildFeatures(JSONObject feature) {
        // Unlike getTags, this returns null when "childFeatures" is missing or is not an array.
        return getProperties(feature).optJSONArray("childFeatures");
    }

    static JSONObject getGeometry(JSONObject feature) {
        return feature.optJSONObject("geometry");
    }

    /**
     * A Point's latitude; for other geometries the centre of their positions.
     */
    static double getLatitude(JSONObject feature, double defaultValue) {
        double[] point = pointOf(feature);
        // GeoJSON positions are [longitude, latitude], so index 1 is the latitude; without a
        // usable Point the centre is used, and without positions the default.
        return point != null ? point[1] : getCenterLatitude(feature, defaultValue);
    }

    static double getLongitude(JSONObject feature, double defaultValue) {
        double[] point = pointOf(feature);
        return point != null ? point[0] : getCenterLongitude(feature, defaultValue);
    }

    /**
     * The mean of the geometry's positions (a polygon's closing position counts once more).
     */
    static double getCenterLatitude(JSONObject feature, double defaultValue) {
        double[] centre = centreOf(feature);
        return centre != null ? centre[1] : defaultValue;
    }

    static double getCenterLongitude(JSONObject feature, double defaultValue) {
        double[] centre = centreOf(feature);
        return centre != null ? centre[0] : defaultValue;
    }

    /**
     * The geometry's bounding box as {minLng, minLat, maxLng, maxLat}, or null without positions.
     */
    static double[] getBounds(JSONObject feature) {
        List<double[]> positions = positionsOf(feature);
        if (positions.isEmpty()) {
            return null;
        }
        // Starting from the extremes lets the first position set all four values;
        // -Double.MAX_VALUE is used because Double.MIN_VALUE is the smallest positive double. For
        // positions (10,50) and (12,48) the box is {10,48,12,50}.
        double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (double[] p : positions) {
            box[0] = Math.min(box[0], p[0]);
            box[1] = Math.min(box[1], p[1]);
            box[2] = Math.max(box[2], p[0]);
            box[3] = Math.max(box[3], p[1]);
        }
        return box;
    }

    private static double[] pointOf(JSONObject feature) {
        JSONObject geometry = getGeometry(feature);
        // A missing "type" reads as "", so it fails the Point test just as any other type does.
        if (geometry == null || !"Point".equals(geometry.optString("type"))) {
            return null;
        }
        JSONArray coordinates = geometry.optJSONArray("coordinates");
        // A Point with fewer than two numbers returns null, and the caller then falls back to the
        // centre.
        if (coordinates == null || coordinates.length() < 2) {
            return null;
        }
        return new double[]{coordinates.optDouble(0), coordinates.optDouble(1)};
    }

    private static double[] centreOf(JSONObject feature) {
        List<double[]> positions = positionsOf(feature);
        if (positions.isEmpty()) {
            return null;
        }
        double lng = 0;
        double lat = 0;
        for (double[] p : positions) {
            lng += p[0];
            lat += p[1];
        }
        // Example: the closed square ring (0,0),(2,0),(2,2),(0,2),(0,0) has five positions summing
        // to 4 on each axis, so the centre is (0.8, 0.8) rather than (1, 1).
        return new double[]{lng / positions.size(), lat / positions.size()};
    }

    private static List<double[]> positionsOf(JSONObject feature) {
        List<double[]> positions = new ArrayList<>();
        JSONObject geometry = getGeometry(feature);
        if (geometry != null) {
            // Missing "coordinates" passes null to collect, which adds nothing, so the list stays
            // empty.
            collect(geometry.optJSONArray("coordinates"), positions);
        }
        return positions;
    }

    /**
     * The Polygon or MultiPolygon geometry of the feature, taken from the feature itself or else
     * from its entry (same id) in the response's FeatureCollection; null when it has none.
     */
    static JSONObject findPolygon(VenueFeature feature, JSONObject response) {
        JSONObject geometry = feature.getGeometry();
        if (!isPolygon(geometry) && response != null) {
            JSONArray features = getFeatures(response);
            // The first candidate whose id matches wins; any later duplicates are ignored.
            for (int i = 0; features != null && i < features.length(); i++) {
                JSONObject candidate = features.optJSONObject(i);
                // Both sides are compared as strings, so a numeric id on one side still matches
                // its text form on the other.
                if (candidate != null && String.valueOf(feature.getId()).equals(getId(candidate))) {
                    geometry = getGeometry(candidate);
                    break;
                }
            }
        }
        // Checked again because the matched candidate's geometry may itself be missing or not a
        // polygon.
        return isPolygon(geometry) ? geometry : null;
    }

    private static boolean isPolygon(JSONObject geometry) {
        if (geometry == null) {
            return false;
        }
        String type = geometry.optString("type");
        // The comparison is case-sensitive, and Point, LineString and all other types are
        // rejected.
        return type.equals("Polygon") || type.equals("MultiPolygon");
    }

    private static void collect(JSONArray array, List<double[]> positions) {
        if (array == null || array.length() == 0) {
            return;
        }
        // An array whose first element is a number is a single position; anything else is a ring,
        // polygon or deeper list and is walked recursively.
        if (array.opt(0) instanceof Number) {
            // A lone number is dropped, and only the first two values are kept, so a third
            // (altitude) is ignored.
            if (array.length() >= 2) {
                positions.add(new double[]{array.optDouble(0), array.optDouble(1)});
            }
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            // optJSONArray gives null for non-array elements, and the null check at the top skips
            // those.
            collect(array.optJSONArray(i), positions);
        }
    }
}
