/*
 * Immutable record of a parsed venue feature, filled only through FeatureBuilder, whose defaults
 * mark values that were never set. Most getters answer from their field when it is set and
 * otherwise fall back to the "properties" JSON. getProperties in turn falls back to toJson, which
 * re-parses the stored raw GeoJSON string on each call. When no raw string was kept, or it fails
 * to parse, toJson builds a Point feature from the fields. Property-based getters may therefore
 * parse JSON on every call. Returned JSON is a fresh object, except the stored properties and
 * geometry objects, which are returned as held.
 */
package com.fenrelio.smart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One venue feature of the meta data (building, POI or asset), parsed from its GeoJSON by a
 * FeatureParser. Values the parsers don't copy into fields are read from the feature's
 * "properties": subType (the feature type, "building" for buildings), floorIndexList and
 * floorNameList (a building's floors), icon, optional (the object type a marker was added
 * with, see MarkerFeatures), bearing, trigger, range, openNow.
 */
final class VenueFeature {

    private final String id;
    private final String localRef;
    /**
     * Integer.MIN_VALUE when the builder never set a floor; toJson then leaves out "layerIndex".
     */
    private final int floor;
    private final String buildingRef;
    private final String layer;
    private final String category;
    private final String style;
    /**
     * Raw GeoJSON text, kept as a string and parsed again by each toJson call.
     */
    private final String json;
    /**
     * Latitude and longitude stay -1.0 when unset, and a built Point then sits at those
     * coordinates.
     */
    private final double latitude;
    private final double longitude;
    private final String title;
    private final String description;
    private final List<String> tags;
    private final String subtitle;
    private final String assetTrackingId;
    private final int rssi1m;
    private final int major;
    private final int minor;
    private final String imageUrl;
    private final JSONObject geometry;
    /**
     * An opaque value; nothing in this class reads or builds it.
     */
    private final Object bounds;
    private final String icon;
    /**
     * When set, property lookups and toJson start from this object. It is returned to callers as
     * held, not copied.
     */
    private final JSONObject properties;
    private final int priority;
    private final List<VenueFeature> childFeatures;

    private VenueFeature(FeatureBuilder builder) {
        this.id = builder.id;
        this.localRef = builder.localRef;
        this.floor = builder.floor;
        this.buildingRef = builder.buildingRef;
        this.layer = builder.layer;
        this.category = builder.category;
        this.style = builder.style;
        this.json = builder.json;
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
        this.title = builder.title;
        this.description = builder.description;
        // Lists and JSON objects are stored as passed to the builder, so later changes to them
        // show through here.
        this.tags = builder.tags;
        this.subtitle = builder.subtitle;
        this.assetTrackingId = builder.assetTrackingId;
        this.rssi1m = builder.rssi1m;
        this.major = builder.major;
        this.minor = builder.minor;
        this.imageUrl = builder.imageUrl;
        this.geometry = builder.geometry;
        this.bounds = builder.bounds;
        this.icon = builder.icon;
        this.properties = builder.properties;
        this.priority = builder.priority;
        this.childFeatures = builder.childFeatures;
    }

    String getId() {
        return id;
    }

    String getLocalRef() {
        // Falls back to the "localRef" property, and to "" when neither source has one.
        return localRef != null ? localRef : getProperties().optString("localRef", "");
    }

    String getBuildingRef() {
        return buildingRef != null ? buildingRef : "";
    }

    int getFloorIndex() {
        return floor;
    }

    /**
     * Same value as getFloorIndex; there is no separate level field.
     */
    int getLevelIndex() {
        return floor;
    }

    String getLayer() {
        return layer;
    }

    /**
     * Non-empty only for assets.
     */
    String getCategory() {
        return category != null ? category : "";
    }

    String getStyle() {
        return style;
    }

    String getTitle() {
        return title != null ? title : "";
    }

    String getName() {
        return getTitle();
    }

    String getLabel() {
        return subtitle != null ? subtitle : "";
    }

    String getDescription() {
        return description != null ? description : "";
    }

    List<String> getTags() {
        // A missing list gives a new empty list on each call, so adding to it does not change the
        // feature.
        return tags != null ? tags : new ArrayList<>();
    }

    /**
     * The feature's "aliases" property, or an empty list.
     */
    List<String> getAliases() {
        // Builds a new list on each call; a missing or non-array "aliases" gives an empty list.
        return toList(getProperties().optJSONArray("aliases"));
    }

    double getLatitude() {
        return latitude;
    }

    double getLongitude() {
        return longitude;
    }

    String getAssetTrackingId() {
        return assetTrackingId != null ? assetTrackingId : "";
    }

    String getBeaconId() {
        return getAssetTrackingId();
    }

    int getBeaconRange() {
        // optInt yields 0 when "range" is missing or not numeric, so 0 also stands for no range.
        return getProperties().optInt("range", 0);
    }

    int getTrigger() {
        return getProperties().optInt("trigger", 0);
    }

    int getRssi1m() {
        return rssi1m;
    }

    int getMajor() {
        return major;
    }

    int getMinor() {
        return minor;
    }

    String getImageUrl() {
        return imageUrl;
    }

    JSONObject getGeometry() {
        if (geometry != null) {
            return geometry;
        }
        // Without a stored geometry, a kept raw JSON supplies it, which may be null if that
        // feature has none. Otherwise toJson builds a Point from latitude and longitude.
        return toJson().optJSONObject("geometry");
    }

    Object getBounds() {
        return bounds;
    }

    String getIconName() {
        // The icon field wins over the "icon" property, and the result is "" when neither is set.
        return icon != null ? icon : getProperties().optString("icon", "");
    }

    int getPriority() {
        return priority;
    }

    int getRank() {
        return priority;
    }

    boolean isOpenNow() {
        return getProperties().optBoolean("openNow", false);
    }

    List<VenueFeature> getChildFeatures() {
        return childFeatures != null ? childFeatures : Collections.<VenueFeature>emptyList();
    }

    /**
     * The feature type from the "subType" property, e.g. "building".
     */
    String getType() {
        return getProperties().optString("subType", "");
    }

    String getFeatureType() {
        return getType();
    }

    String getObjectType() {
        return getProperties().optString("optional", "");
    }

    double getBearing() {
        // NaN marks a missing bearing; since NaN never equals itself, callers must test it with
        // Double.isNaN.
        return getProperties().optDouble("bearing", Double.NaN);
    }

    /**
     * For a building, its own title; otherwise null.
     */
    String getBuildingName() {
        // Unlike getTitle, this returns null for non-buildings, so a caller can tell "not a
        // building" from an empty title.
        return "building".equals(getType()) ? getTitle() : null;
    }

    int[] getLevelIndexes() {
        JSONArray array = getProperties().optJSONArray("floorIndexList");
        // A missing "floorIndexList" gives an empty array. Entries that are not numbers become 0
        // through optInt.
        int[] levels = new int[array != null ? array.length() : 0];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = array.optInt(i);
        }
        return levels;
    }

    String[] getLevelNames() {
        // Same order as getFloorNames, so indices line up with getLevelIndexes only if the two
        // property arrays do.
        return getFloorNames().toArray(new String[0]);
    }

    List<String> getFloorNames() {
        return toList(getProperties().optJSONArray("floorNameList"));
    }

    /**
     * The feature's "properties", from the parsed properties or the raw JSON; never null.
     */
    JSONObject getProperties() {
        if (properties != null) {
            return properties;
        }
        // When the properties field is null, each call goes through toJson. A missing "properties"
        // gives a new empty object, so keys put into it are lost.
        JSONObject props = toJson().optJSONObject("properties");
        return props != null ? props : new JSONObject();
    }

    JSONObject getJson() {
        return toJson();
    }

    JSONObject getFeatureJson() {
        return toJson();
    }

    /**
     * The raw GeoJSON feature when it was kept, otherwise a Point feature built from the fields.
     */
    JSONObject toJson() {
        if (json != null) {
            try {
                // A parse on each call gives callers a copy they may change. A parse failure is
                // logged, and a feature is then built from the fields instead.
                return new JSONObject(json);
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
        JSONObject root = new JSONObject();
        try {
            root.put("type", "Feature");
            root.put("id", id);
            // The stored properties are copied by a toString round trip, so the puts below never
            // change the object getProperties returns.
            JSONObject props = properties != null ? new JSONObject(properties.toString()) : new JSONObject();
            // putIfAbsent lets values already in properties win over fields, and skips fields that
            // are null.
            putIfAbsent(props, "localRef", localRef);
            putIfAbsent(props, "buildingRef", buildingRef);
            // The floor is written as "layerIndex" only when it was set and the properties lack
            // that key.
            if (!props.has("layerIndex") && floor != Integer.MIN_VALUE) {
                props.put("layerIndex", floor);
            }
            putIfAbsent(props, "title", title);
            putIfAbsent(props, "description", description);
            putIfAbsent(props, "category", category);
            putIfAbsent(props, "assetTrackingId", assetTrackingId);
            if (tags != null && !props.has("tags")) {
                props.put("tags", new JSONArray(tags));
            }
            root.put("properties", props);
            if (geometry != null) {
                root.put("geometry", geometry);
            } else {
                JSONObject point = new JSONObject();
                point.put("type", "Point");
                // GeoJSON puts longitude first. Latitude 52.5 with longitude 13.4 gives [13.4,
                // 52.5].
                point.put("coordinates", new JSONArray().put(longitude).put(latitude));
                root.put("geometry", point);
            }
        } catch (JSONException e) {
            Logger.logException(e);
        }
        return root;
    }

    private static void putIfAbsent(JSONObject o, String key, String value) throws JSONException {
        if (value != null && !o.has(key)) {
            o.put(key, value);
        }
    }

    private static List<String> toList(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }

    @Override
    public String toString() {
        // getLocalRef may parse JSON, so toString can be slower than a plain field dump.
        return "VenueFeature{id=" + id + ", localRef=" + getLocalRef() + ", title=" + title + "}";
    }

    /**
     * Setters can be called in any order and again to overwrite. Unset fields keep these defaults:
     * floor Integer.MIN_VALUE, latitude and longitude -1.0, major and minor -1, rssi1m and
     * priority 0, and null elsewhere.
     */
    static class FeatureBuilder {
        private String id;
        private String localRef;
        private int floor = Integer.MIN_VALUE;
        private String buildingRef;
        private String layer;
        private String category;
        private String style;
        private String json;
        private double latitude = -1.0;
        private double longitude = -1.0;
        private String title;
        private String description;
        private List<String> tags;
        private String subtitle;
        private String assetTrackingId;
        private int rssi1m;
        private int major = -1;
        private int minor = -1;
        private String imageUrl;
        private JSONObject geometry;
        private Object bounds;
        private String icon;
        private JSONObject properties;
        private int priority;
        private List<VenueFeature> childFeatures;

        FeatureBuilder id(String id) { this.id = id; return this; }
        FeatureBuilder localRef(String localRef) { this.localRef = localRef; return this; }
        FeatureBuilder floor(int floor) { this.floor = floor; return this; }
        FeatureBuilder buildingRef(String buildingRef) { this.buildingRef = buildingRef; return this; }
        FeatureBuilder layer(String layer) { this.layer = layer; return this; }
        FeatureBuilder category(String category) { this.category = category; return this; }
        FeatureBuilder style(String style) { this.style = style; return this; }
        FeatureBuilder json(String json) { this.json = json; return this; }
        FeatureBuilder latitude(double latitude) { this.latitude = latitude; return this; }
        FeatureBuilder longitude(double longitude) { this.longitude = longitude; return this; }
        FeatureBuilder title(String title) { this.title = title; return this; }
        FeatureBuilder description(String description) { this.description = description; return this; }
        FeatureBuilder tags(List<String> tags) { this.tags = tags; return this; }
        FeatureBuilder subtitle(String subtitle) { this.subtitle = subtitle; return this; }
        FeatureBuilder assetTrackingId(String assetTrackingId) { this.assetTrackingId = assetTrackingId; return this; }
        FeatureBuilder rssi1m(int rssi1m) { this.rssi1m = rssi1m; return this; }
        FeatureBuilder major(int major) { this.major = major; return this; }
        FeatureBuilder minor(int minor) { this.minor = minor; return this; }
        FeatureBuilder imageUrl(String imageUrl) { this.imageUrl = imageUrl; return this; }
        FeatureBuilder geometry(JSONObject geometry) { this.geometry = geometry; return this; }
        FeatureBuilder bounds(Object bounds) { this.bounds = bounds; return this; }
        FeatureBuilder icon(String icon) { this.icon = icon; return this; }
        FeatureBuilder properties(JSONObject properties) { this.properties = properties; return this; }
        FeatureBuilder priority(int priority) { this.priority = priority; return this; }
        FeatureBuilder childFeatures(List<VenueFeature> childFeatures) { this.childFeatures = childFeatures; return this; }

        /**
         * No field is checked. Each call creates a new feature that shares the builder's current
         * lists and JSON objects.
         */
        VenueFeature build() {
            return new VenueFeature(this);
        }
    }
}
