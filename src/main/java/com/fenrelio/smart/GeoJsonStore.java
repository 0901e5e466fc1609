/*
 * Holds three GeoJSON feature collections for buildings, POIs and beacons in static fields, and
 * looks up single features in them by kind. findFeature and findFeatureByType pick a collection,
 * then searchFeatures scans its "features" array. A collection not yet set, no match or malformed
 * JSON gives a new empty JSONObject, never null. reload resets the query cache and leaves the
 * stored collections in place.
 */
package com.fenrelio.smart;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GeoJsonStore {
    private static JSONObject buildings = null;
    private static JSONObject pois = null;
    private static JSONObject beacons = null;
    private static Repository dataProvider = null;

    @Deprecated
    private static boolean legacyFlag = false;

    static void init(Context context) {
        dataProvider = new MetaFeatureCache();
        VenueMapper.init(context);
        MetaQueryCache.markReady();
    }

    public static Repository getDataProvider() {
        return dataProvider;
    }

    @Deprecated
    public static boolean isLegacyEnabled() {
        return legacyFlag;
    }

    static void setBuildings(JSONObject buildings) {
        GeoJsonStore.buildings = buildings;
    }

    static void setPois(JSONObject pois) {
        GeoJsonStore.pois = pois;
    }

    @Deprecated
    public static void setLegacyEnabled(boolean legacyFlag) {
        GeoJsonStore.legacyFlag = legacyFlag;
    }

    static void setBeacons(JSONObject beacons) {
        GeoJsonStore.beacons = beacons;
    }

    static JSONObject findFeature(String id, String localRef, String type) {
        if (type.equals("beacon")) return searchFeatures(id, localRef, beacons);
        if (type.equals("poi")) return searchFeatures(id, localRef, pois);
        if (type.equals("building")) return searchFeatures(id, localRef, buildings);
        // Live rooms are kept among the POIs and are matched by localRef only; the id argument is
        // ignored here.
        if (type.equals("liveRoom")) return searchFeatures("", localRef, pois);
        return new JSONObject();
    }

    /**
     * Find feature by numeric type.
     */
    static JSONObject findFeatureByType(String id, String localRef, int type) {
        return findFeature(id, localRef, typeName(type));
    }

    /**
     * Linear scan that returns the first match. A non-empty id is compared with each feature's
     * top-level "id"; an empty id switches to properties.localRef. A JSONException, e.g. one
     * feature lacking the compared key, ends the whole scan and is logged, so a later feature that
     * would match is never reached.
     */
    private static JSONObject searchFeatures(String id, String localRef, JSONObject data) {
        if (data == null) {
            return new JSONObject();
        }
        try {
            JSONArray features = data.getJSONArray("features");
            for (int i = 0; i < features.length(); i++) {

                if (!id.isEmpty()) {  // look for feature with id
                    if (features.getJSONObject(i).getString("id").equals(id))
                        return features.getJSONObject(i);
                } else {
                    // look for feature with localRef inside properties object
                    if (features.getJSONObject(i).getJSONObject("properties").getString("localRef").equals(localRef))
                        return features.getJSONObject(i);
                }
            }

        } catch (JSONException e) {
            Logger.logException(e);
        }
        return new JSONObject();
    }

    static void reload() {
        MetaQueryCache.reset();
    }

    /**
     * Maps the numeric kind to findFeature's type string: 0 building, 1 poi, 2 beacon, 7 liveRoom.
     * Any other value gives "unknown", which findFeature answers with an empty object; e.g. 7 with
     * localRef "A1" searches the POIs for "A1".
     */
    private static String typeName(int type) {
        switch (type) {
            case 0:
                return "building";
            case 1:
                return "poi";
            case 7:
                return "liveRoom";
            case 2:
                return "beacon";
            default:
                return "unknown";
        }
    }
}
