package com.fenrelio.smart;

import org.json.JSONObject;

/**
 * A searchable item of the search store and the search sheet: a place made from a venue feature
 * (PlaceFeature), a live person, or a suggestion (SuggestionQuery). Members other than the six
 * every item has default to empty values.
 */
interface PersonMarker {

    String getTitle();

    String getShortTitle();

    String getDescription();

    int getIconResId();

    /**
     * 0 building, 1 POI, 2 asset, 4 suggestion, 6 live person.
     */
    int getItemType();

    String[] getTags();

    default String getId() {
        return null;
    }

    default String[] getKeywords() {
        return new String[0];
    }

    default String getCategory() {
        return null;
    }

    default String getSource() {
        return null;
    }

    default SteerLocation getLocation() {
        return null;
    }

    default String getLocationName() {
        return null;
    }

    default int getFloorIndex() {
        return getLocation() != null ? getLocation().getFloor() : 0;
    }

    default int getLayerIndex() {
        return getFloorIndex();
    }

    default String getFloorName() {
        return null;
    }

    default String getBuildingName() {
        return null;
    }

    default String getBuildingRef() {
        return getLocation() != null ? getLocation().getBuilding() : null;
    }

    default String getLocalRef() {
        return getProperties().optJSONObject("properties") != null
                ? getProperties().optJSONObject("properties").optString("localRef", "") : "";
    }

    /**
     * The reference the item is known by: its local ref, or its id when it has none.
     */
    default String getReference() {
        String localRef = getLocalRef();
        return localRef != null && !localRef.isEmpty() ? localRef : getId();
    }

    /**
     * The GeoJSON feature the item was made from, or an empty object.
     */
    default JSONObject getProperties() {
        return new JSONObject();
    }

    default int getPriority() {
        return 0;
    }

    default void setPriority(int priority) {
    }

    default int getDistance() {
        return 0;
    }

    default void setDistance(int distance) {
    }

    /**
     * The room ref that the live occupancy reports on, or null when the item is no room.
     */
    default String getFreeBusyLocalRef() {
        return null;
    }

    default String getLocalizedTitle(String language) {
        return getTitle();
    }

    default String getLocalizedDescription(String language) {
        return getDescription();
    }

    default String getLocalizedShortTitle(String language) {
        return getShortTitle();
    }

    default String[] getLocalizedKeywords(String language) {
        return null;
    }
}
