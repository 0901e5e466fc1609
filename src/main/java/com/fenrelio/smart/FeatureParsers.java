/*
 * Builds VenueFeature objects from feature JSON through interchangeable FeatureParser
 * implementations. parseFeatures walks a collection's "features" array with the given parser, or
 * the shared default one. The default parser reads the full field set and parses child features
 * through parseFeatureArray, which builds only a reduced feature (id, floor, building ref, layer,
 * category, style and raw JSON) with no children of its own, so nesting stops after one level. The
 * beacon parser adds asset tracking, signal and major/minor fields from "properties".
 * createFeature, used by createDefaultParser, takes centre coordinates, an image URL and the raw
 * JSON instead of icon, properties, style, priority and children.
 */
package com.fenrelio.smart;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Parsers which turn feature JSON into Features. */
final class FeatureParsers {

    /**
     * Parses an array of feature JSONs into features.
     *
     * @param featuresJSON
     *            Array of feature JSONs.
     * @return List of features, or null if the array is null.
     */
    private static ArrayList<VenueFeature> parseFeatureArray(JSONArray featuresJSON) {
        // A null array gives null, not an empty list, so a feature without children gets
        // childFeatures null.
        if (featuresJSON != null) {
            ArrayList<VenueFeature> features = new ArrayList<>();
            for (int i = 0; i < featuresJSON.length(); ++i) {
                // The try covers one element only. An entry that is not an object is printed and
                // skipped while the loop goes on, so the list can be shorter than the array.
                try {
                    JSONObject featureJson = featuresJSON.getJSONObject(i);
                    features.add(
                            new VenueFeature.FeatureBuilder()
                                    .id(JsonUtils.getId(featureJson))
                                    .floor(JsonUtils.getFloor(featureJson, Integer.MIN_VALUE))
                                    .buildingRef(JsonUtils.getBuildingRef(featureJson))
                                    .layer(JsonUtils.getLayer(featureJson))
                                    .category(JsonUtils.getCategory(featureJson))
                                    .style(JsonUtils.getStyle(featureJson))
                                    .json(featureJson.toString())
                                    .build());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return features;
        }
        return null;
    }

    /** Parser used when none is given. */
    private static final FeatureParser defaultParser = new DefaultFeatureParser();

    /**
     * Parses the geoJson and creates the corresponding feature.
     */
    public static FeatureParser createDefaultParser() {
        // Each call returns a new lambda. It builds through createFeature, so unlike defaultParser
        // it parses no child features.
        return (object) -> createFeature(object);
    }

    public static VenueFeature parseFeature(FeatureParser parent, JSONObject featureJSON) {
        return parent.parse(featureJSON);
    }

    /**
     * Parses a given Feature Collection JSON for Features using given FeatureParser.
     * 
     * @param featureParser
     *            Parser to be used to parse the Features, or null for the default parser.
     * @param featureCollectionJSON
     *            JSON that caries the Feature Collection to be parsed.
     * @return List of parsed Features, empty if parsing fails.
     */
    public static ArrayList<VenueFeature> parseFeatures(
            FeatureParser featureParser, JSONObject featureCollectionJSON) {
        // A null object, or one with no "features" key, gives an empty list rather than null.
        if (featureCollectionJSON != null && featureCollectionJSON.has("features")) {
            if (featureParser == null) {
                // The default parser keeps no state, so one shared instance serves every call that
                // passes null.
                featureParser = defaultParser;
            }
            // One try surrounds the whole loop. A single bad element throws, drops every feature
            // parsed so far and ends in the empty list below, which differs from the per-element
            // skipping in parseFeatureArray.
            try {
                JSONArray featureArray = featureCollectionJSON.getJSONArray("features");
                ArrayList<VenueFeature> features = new ArrayList<VenueFeature>();
                for (int i = 0; i < featureArray.length(); ++i) {
                    JSONObject featureJSON = featureArray.getJSONObject(i);
                    features.add(parseFeature(featureParser, featureJSON));
                }
                return features;
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
        return new ArrayList<>();
    }

    /**
     * @return Feature Parser that detects Beacon Features from the GeoJson.
     */
    public static FeatureParser newBeaconParser() {
        return new BeaconFeatureParser();
    }

    private static class BeaconFeatureParser implements FeatureParser {

        /**
         * A missing "properties" object or "assetTrackingId" key gives an empty string instead of
         * null.
         */
        private static String getAssetTrackingId(JSONObject featureJSON) {
            String assetTrackingId = null;
            try {
                assetTrackingId = featureJSON.getJSONObject("properties")
                        .getString("assetTrackingId");
            } catch (JSONException e) {
                e.printStackTrace();
                assetTrackingId = "";
            }
            return assetTrackingId;
        }

        private static int getMinor(JSONObject featureJSON) {
            // The value is trimmed before parsing, so " 42 " gives 42. A missing key or text that
            // is not a number leaves the fallback of -1. getMajor follows the same rules.
            int minor = -1;
            try {
                minor = Integer.parseInt(featureJSON.getJSONObject("properties")
                        .getJSONObject("ibeaconData").getString("minor").trim());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return minor;
        }

        private static int getMajor(JSONObject featureJSON) {
            int major = -1;
            try {
                major = Integer.parseInt(featureJSON.getJSONObject("properties")
                        .getJSONObject("ibeaconData").getString("major").trim());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return major;
        }

        private static int getRssi1m(JSONObject featureJSON) {
            // A missing or non-integer "rssi1m" leaves 0.
            int rssi1m = 0;
            try {
                rssi1m = featureJSON.getJSONObject("properties").getInt("rssi1m");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return rssi1m;
        }

        @Override public VenueFeature parse(JSONObject jsonObject) {
            // Beacon features take plain latitude and longitude with a -1.0 fallback, and store no
            // geometry, bounds or raw JSON.
            return new VenueFeature.FeatureBuilder()
                    .localRef(JsonUtils.getLocalRef(jsonObject))
                    .id(JsonUtils.getId(jsonObject))
                    .buildingRef(JsonUtils.getBuildingRef(jsonObject))
                    .floor(JsonUtils.getFloor(jsonObject, Integer.MIN_VALUE))
                    .latitude(JsonUtils.getLatitude(jsonObject, -1.0))
                    .longitude(JsonUtils.getLongitude(jsonObject, -1.0))
                    .title(JsonUtils.getTitle(jsonObject))
                    .layer(JsonUtils.getLayer(jsonObject))
                    .category(JsonUtils.getCategory(jsonObject))
                    .description(JsonUtils.getDescription(jsonObject))
                    .tags(JsonUtils.getTags(jsonObject))
                    .subtitle(JsonUtils.getSubtitle(jsonObject))
                    .assetTrackingId(getAssetTrackingId(jsonObject))
                    .rssi1m(getRssi1m(jsonObject))
                    .major(getMajor(jsonObject))
                    .minor(getMinor(jsonObject))
                    .build();
        }
    }

    /** Builds a feature from the given JSON */
    private static VenueFeature createFeature(JSONObject featureJSON) {
        // Position comes from the centre getters, not the plain latitude and longitude the two
        // parser classes use. Missing values fall back to -1.0.
        return new VenueFeature.FeatureBuilder()
               .localRef(JsonUtils.getLocalRef(featureJSON))
               .id(JsonUtils.getId(featureJSON))
               .buildingRef(JsonUtils.getBuildingRef(featureJSON))
               .floor(JsonUtils.getFloor(featureJSON, Integer.MIN_VALUE))
               .latitude(JsonUtils.getCenterLatitude(featureJSON, -1.0))
               .longitude(JsonUtils.getCenterLongitude(featureJSON, -1.0))
               .title(JsonUtils.getTitle(featureJSON))
               .layer(JsonUtils.getLayer(featureJSON))
               .category(JsonUtils.getCategory(featureJSON))
               .description(JsonUtils.getDescription(featureJSON))
               .tags(JsonUtils.getTags(featureJSON))
               .subtitle(JsonUtils.getSubtitle(featureJSON))
               .imageUrl(JsonUtils.getImageUrl(featureJSON))
               .geometry(JsonUtils.getGeometry(featureJSON))
               .bounds(JsonUtils.getBounds(featureJSON))
               .json(featureJSON.toString())
               .build();
    }

    /**
     * Default parser, which also parses the child features of a feature.
     */
    private static class DefaultFeatureParser implements FeatureParser {

        @Override public VenueFeature parse(JSONObject featureJSON) {
            // Children are parsed by parseFeatureArray, not by this parser, so they get the
            // reduced field set and no deeper children.
            return new VenueFeature.FeatureBuilder()
                   .localRef(JsonUtils.getLocalRef(featureJSON))
                   .id(JsonUtils.getId(featureJSON))
                   .buildingRef(JsonUtils.getBuildingRef(featureJSON))
                   .floor(JsonUtils.getFloor(featureJSON, Integer.MIN_VALUE))
                   .latitude(JsonUtils.getLatitude(featureJSON, -1.0))
                   .longitude(JsonUtils.getLongitude(featureJSON, -1.0))
                   .title(JsonUtils.getTitle(featureJSON))
                   .layer(JsonUtils.getLayer(featureJSON))
                   .category(JsonUtils.getCategory(featureJSON))
                   .description(JsonUtils.getDescription(featureJSON))
                   .tags(JsonUtils.getTags(featureJSON))
                   .subtitle(JsonUtils.getSubtitle(featureJSON))
                   .icon(JsonUtils.getIcon(featureJSON))
                   .properties(JsonUtils.getProperties(featureJSON))
                   .geometry(JsonUtils.getGeometry(featureJSON))
                   .bounds(JsonUtils.getBounds(featureJSON))
                   .style(JsonUtils.getStyle(featureJSON))
                   .priority(JsonUtils.getPriority(featureJSON))
                   .childFeatures(FeatureParsers.parseFeatureArray(JsonUtils.getChildFeatures(featureJSON)))
                   .build();
        }

    }

}
