/*
 * Holds one place feature built from a PersonMarkerBuilder and serves it through the PersonMarker
 * interface. Getters soften missing data: null keyword and tag arrays become empty arrays, a null
 * property object becomes a new empty one, and a missing short title falls back to the title.
 * Localized getters read a nested properties object inside the feature's properties, trying two
 * key shapes per field.
 */
package com.fenrelio.smart;

import android.text.TextUtils;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

class PlaceFeature implements PersonMarker {

    private SteerLocation location;
    private String id;
    private String category;
    private String title;
    private String shortTitle;
    private String description;
    private String[] keywords;
    private String[] tags;
    private int priority;
    private int iconResId;
    private String source;
    private int itemType;
    private JSONObject properties;
    private String floorName;
    private String buildingName;
    private int distance;

    @Override
    public String getLocationName() {
        // Reads the building from the location, not the buildingName field set by the builder.
        return location.getBuilding();
    }

    @Override
    public String getLocalizedTitle(String locale) {
        // Tries the field-first key, then the locale-first one: for locale de, title:de and then
        // de:title; an empty string when neither has text.
        String result = getStringProperty("title:" + locale, "");
        if (!TextUtils.isEmpty(result))
            return result;
        return getStringProperty(locale + ":title", "");
    }

    @Override
    public int getFloorIndex() {
        return location.getFloor();
    }

    @Override
    public SteerLocation getLocation() {
        return location;
    }

    @Override
    public JSONObject getProperties() {
        // The empty fallback is a new object on each call and is not stored back.
        JSONObject result = properties;
        if (result == null)
            result = new JSONObject();
        return result;
    }

    @Override
    public String[] getKeywords() {
        // A new empty array is returned each time keywords is null.
        String[] result = keywords;
        if (result == null)
            result = new String[0];
        return result;
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int getIconResId() {
        return iconResId;
    }

    @Override
    public int getItemType() {
        return itemType;
    }

    @Override
    public String getShortTitle() {
        String result = shortTitle;
        // With no short title, getShortTitle returns the title, which may itself be null.
        if (result == null)
            result = getTitle();
        return result;
    }

    @Override
    public String[] getTags() {
        String[] result = tags;
        if (result == null)
            result = new String[0];
        return result;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return ToStringHelper.format(PersonMarker.class, this, "title=" + title,
                "location= " + location, "tags=" + Arrays.toString(tags));
    }

    /* package */ PlaceFeature(PersonMarkerBuilder builder) {
        // distance is not taken from the builder, so it stays 0 until setDistance.
        this.location = builder.location;
        this.id = builder.id;
        this.source = builder.source;
        this.category = builder.category;
        this.title = builder.title;
        this.shortTitle = builder.shortTitle;
        this.description = builder.description;
        this.tags = builder.tags;
        this.keywords = builder.keywords;
        this.iconResId = builder.iconResId;
        this.priority = builder.priority;
        this.itemType = builder.itemType;
        this.properties = builder.properties;
        // The builder's levelName becomes the floor name.
        this.floorName = builder.levelName;
        this.buildingName = builder.buildingName;
    }

    private String getStringProperty(String key, String def) {
        try {
            // getJSONObject throws JSONException when there is no nested properties object; that
            // is logged and the default returned.
            JSONObject properties = getProperties().getJSONObject("properties");
            if (properties.has(key))
                return properties.getString(key);
            return def;
        } catch (JSONException e) {
            // On a JSON error the method falls through to the default after logging.
            Logger.logException(e);
        }
        return def;
    }

    @Override
    public String getLocalizedDescription(String locale) {
        String result = getStringProperty("description:" + locale, "");
        if (!TextUtils.isEmpty(result))
            return result;
        return getStringProperty(locale + ":description", "");
    }

    @Override
    public String getLocalizedShortTitle(String locale) {
        String result = getStringProperty("shortTitle:" + locale, "");
        if (!TextUtils.isEmpty(result))
            return result;
        return getStringProperty(locale + ":shortTitle", "");
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public String[] getLocalizedKeywords(String locale) {
        // Same two key shapes as the string lookups, for example keywords:de then de:keywords;
        // null when neither key exists.
        String[] keywords = getStringArrayProperty("keywords:" + locale, null);
        if (keywords != null)
            return keywords;
        return getStringArrayProperty(locale + ":keywords", null);
    }

    private String[] getStringArrayProperty(String key, String[] defaultValue) {
        try {
            // A present key whose value is not an array throws JSONException, which is logged and
            // gives the default.
            JSONObject properties = getProperties().getJSONObject("properties");
            if (properties.has(key))
                return ToStringHelper.toStringArray(properties.getJSONArray(key));
            return defaultValue;
        } catch (JSONException e) {
            Logger.logException(e);
        }
        return defaultValue;
    }

    @Override
    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public String getFloorName() {
        return floorName;
    }

    @Override
    public String getBuildingName() {
        return buildingName;
    }

    @Override
    public int getDistance() {
        // 0 unless setDistance was called.
        return distance;
    }

    @Override
    public void setDistance(int distance) {
        this.distance = distance;
    }

    /**
     * The feature's localRef, which the live occupancy reports rooms by; null without one.
     */
    @Override
    public String getFreeBusyLocalRef() {
        // The null default also comes back when the nested properties object is missing, after the
        // error is logged.
        return getStringProperty("localRef", null);
    }

}
