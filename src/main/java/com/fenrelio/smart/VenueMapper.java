/*
 * Converts venue features into markers, classifying each as building (0), feature with a category
 * (2) or other (1). Non-building features are matched to a building from a static list loaded on
 * first use, which supplies the building name and, through parallel level index and name arrays,
 * the level name. The type also selects the GeoJSON feature attached to the marker.
 */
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
        appContext = context.getApplicationContext();
    }

    private static List buildings;

    private static int classify(VenueFeature feature) {
        // A compareTo result of 0 means the type is exactly "building"; this test runs before the
        // category test, so a building with a category still gets 0.
        if (feature.getType().compareTo("building") == 0) {
            return 0;
        } else if (!feature.getCategory().isEmpty()) {
            return 2;
        }
        return 1;
    }

    private static String getDisplayName(VenueFeature feature) {
        // Falls back from name to label, then to an empty string, so the title is never null.
        if (!TextUtils.isEmpty(feature.getName())) {
            return feature.getName();
        } else if (!TextUtils.isEmpty(feature.getLabel())) {
            return feature.getLabel();
        } else {
            return "";
        }
    }

    public static PersonMarker convert(VenueFeature feature) {
        loadBuildings();
        int iconType = classify(feature);
        String building = null;
        String level = null;

        // Buildings name themselves and get no level; for other types both stay null when no
        // building in the list shares the feature's building ref.
        if (iconType != 1 && iconType != 2) {
            building = feature.getName();
        } else {
            VenueFeature bInfo = findMatch(feature, buildings);
            if (bInfo != null) {
                building = bInfo.getName();
                level = findLevelName(feature, bInfo);
            }
        }

        return new PersonMarkerBuilder()
                .setLocation(LocationFactory.fromFeature(feature))
                .setId(feature.getId())
                .setTitle(getDisplayName(feature))
                .setLabel(feature.getLabel())
                .setLevelName(level)
                .setBuildingName(building)
                .setTags(feature.getTags().toArray(new String[0]))
                .setAliases(feature.getAliases().toArray(new String[0]))
                .setIconResId(ResourceLookup.getIconResId(appContext, feature.getIconName()))
                .setType(iconType)
                .setFeature(GeoJsonStore.findFeatureByType(feature.getId(), feature.getLocalRef(), iconType))
                .build();
    }

    public static List<PersonMarker> convertAll(List<VenueFeature> featureList) {
        List<PersonMarker> ret = new ArrayList<>();
        for (VenueFeature feature : featureList) {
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
            // On failure an empty list keeps findMatch iterable, so features are still converted
            // without building data.
            buildings = new ArrayList<>();
        }
    }

    private static VenueFeature findMatch(VenueFeature feature, List<VenueFeature> buildingList) {
        for (VenueFeature f : buildingList) {
            if (feature.getBuildingRef().equals(f.getBuildingRef())) {
                return f;
            }
        }
        return null;
    }

    private static String findLevelName(VenueFeature feature, VenueFeature bInfo) {
        int[] levels = bInfo.getLevelIndexes();
        String[] levelNames = bInfo.getLevelNames();

        for (int i = 0; i < levels.length; i++) {
            if (feature.getLevelIndex() == levels[i]) {
                // levelNames is read at the position of the matching index; for example indexes
                // [-1, 0, 2] with names [B, G, 2] give "2" for level 2.
                return levelNames[i];
            }
        }
        return null;
    }
}
