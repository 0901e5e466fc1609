/*
 * Collects a search item's fields through chained setters that each return the builder. build
 * hands the builder itself to the PlaceFeature constructor. Fields left unset keep Java defaults:
 * null for references and 0 for the icon, priority and type.
 */
package com.fenrelio.smart;

import org.json.JSONObject;

/**
 * Builds the PlaceFeature items of the search store (venue features and live persons).
 */
final class PersonMarkerBuilder {

    SteerLocation location;
    String id;
    String source;
    String category;
    String title;
    String shortTitle;
    String description;
    String[] tags;
    String[] keywords;
    int iconResId;
    int priority;
    int itemType;
    JSONObject properties;
    String propertiesJson;
    String levelName;
    String buildingName;

    PersonMarkerBuilder setId(String id) {
        this.id = id;
        return this;
    }

    PersonMarkerBuilder setLocation(SteerLocation location) {
        this.location = location;
        return this;
    }

    PersonMarkerBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * The short label, shown where the title is too long.
     */
    PersonMarkerBuilder setLabel(String label) {
        this.shortTitle = label;
        return this;
    }

    PersonMarkerBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    PersonMarkerBuilder setLevelName(String levelName) {
        this.levelName = levelName;
        return this;
    }

    PersonMarkerBuilder setBuildingName(String buildingName) {
        this.buildingName = buildingName;
        return this;
    }

    PersonMarkerBuilder setTags(String[] tags) {
        this.tags = tags;
        return this;
    }

    /**
     * The aliases are stored as the item's keywords.
     */
    PersonMarkerBuilder setAliases(String[] aliases) {
        this.keywords = aliases;
        return this;
    }

    PersonMarkerBuilder setIcon(int iconResId) {
        this.iconResId = iconResId;
        return this;
    }

    /**
     * Same as setIcon; both write iconResId.
     */
    PersonMarkerBuilder setIconResId(int iconResId) {
        return setIcon(iconResId);
    }

    /**
     * Takes the codes listed on PersonMarker.getItemType, e.g. 6 for a live person.
     */
    PersonMarkerBuilder setType(int itemType) {
        this.itemType = itemType;
        return this;
    }

    /**
     * The GeoJSON feature the item is made from; its "properties" carry the localized texts.
     */
    PersonMarkerBuilder setFeature(JSONObject feature) {
        this.properties = feature;
        // The JSON text is taken when the feature is set. Later changes to the JSONObject show in
        // properties but not in propertiesJson.
        this.propertiesJson = feature != null ? feature.toString() : null;
        return this;
    }

    /**
     * Each call creates a new PlaceFeature from this builder.
     */
    PersonMarker build() {
        return new PlaceFeature(this);
    }
}
