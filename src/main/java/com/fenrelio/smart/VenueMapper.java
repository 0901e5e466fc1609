package com.fenrelio.smart;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns VenueFeature items into PersonMarker objects. init must run first, because the icon lookup and
 * the building query use the stored context.
 */
class VenueMapper {
    private static Context appContext;

    static void init(Context context) {
        // The application context lives as long as the process, so the static field does not keep
        // an Activity alive.
        appContext = context.getApplicationContext();
    }

    private static List buildings;

    /**
     * Returns 0 for buildings, 2 for features with a category and 1 for the rest. The result is
     * also used as the marker type.
     */
    private static int classify(VenueFeature feature2) {
        if (feature2.getType().compareTo("building") == 0) {
            return 0;
        } else if (!feature2.getCategory().isEmpty()) {
            return 2;
        }
        return 1;
    }

    /**
     * Falls back from name to label, then to "".
     */
    private static String getDisplayName(VenueFeature feature2) {
        if (!TextUtils.isEmpty(feature2.getName())) {
            return feature2.getName();
        } else if (!TextUtils.isEmpty(feature2.getLabel())) {
            return feature2.getLabel();
        } else {
            return "";
        }
    }

    public static PersonMarker convert(VenueFeature feature2) {
        loadBuildings();
        int iconType = classify(feature2);
        String building = null;
        String level = null;

        // A building uses its own name as the building name. Other features take the building and
        // level from the matching building.
        if (iconType != 1 && iconType != 2) {
            building = feature2.getName();
        } else {
            VenueFeature bInfo = findMatch(feature2, buildings);
            if (bInfo != null) {
                building = bInfo.getName();
                level = findLevelName(feature2, bInfo);
            }
        }

        return new PersonMarkerBuilder()
                .setLocation(LocationFactory.fromFeature(feature2))
                .setId(feature2.getId())
                .setTitle(getDisplayName(feature2))
                .setLabel(feature2.getLabel())
                .setLevelName(level)
                .setBuildingName(building)
                .setTags(feature2.getTags().toArray(new String[0]))
                .setAliases(feature2.getAliases().toArray(new String[0]))
                .setIconResId(ResourceLookup.getIconResId(appContext, feature2.getIconName()))
                .setType(iconType)
                .setFeature(GeoJsonStore.findFeatureByType(feature2.getId(), feature2.getLocalRef(), iconType))
                .build();
    }

    public static List<PersonMarker> convertAll(List<VenueFeature> feature2List) {
        List<PersonMarker> ret = new ArrayList<>();
        for (VenueFeature feature : feature2List) {
            ret.add(convert(feature));
        }
        return ret;
    }

    private static void loadBuildings() {
        // Lazily loads the building list
        if (buildings != null && !buildings.isEmpty()) {
            return;
        }

        try {
            MetaQuery buildingsRequest = new MetaQuery.Builder(appContext, MetaQuery.QueryType.BUILDINGS).build();
            buildings = GeoJsonStore.getDataProvider().findAll(buildingsRequest);
        } catch (QueryException e) {
            Logger.error(e);
            buildings = new ArrayList<>();
        }
    }

    private static VenueFeature findMatch(VenueFeature feature2, List<VenueFeature> buildingList) {
        for (VenueFeature f : buildingList) {
            if (feature2.getBuildingRef().equals(f.getBuildingRef())) {
                return f;
            }
        }
        return null;
    }

    private static String findLevelName(VenueFeature feature2, VenueFeature bInfo) {
        // The index and name arrays are parallel: position i names level levels[i].
        int[] levels = bInfo.getLevelIndexes();
        String[] levelNames = bInfo.getLevelNames();

        for (int i = 0; i < levels.length; i++) {
            if (feature2.getLevelIndex() == levels[i]) {
                return levelNames[i];
            }
        }
        return null;
    }
}
