/*
 * Builds geofences from venue data fetched through MetaQueryCache in three ways: one named point
 * of interest (requestRouteWithOptions), every point of interest whose tags match the automatic
 * patterns (requestRoute), or a beacon region (requestRouteByCode). Each request issues a query
 * whose response handler turns the matching VenueFeatures into Geofence objects. The handler then
 * reports them, or an error code, through the GeofenceCallback. The stored context is used to
 * build every query, so attach must run before any request.
 */
package com.fenrelio.smart;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

class GeofenceManager implements RouteRequester {
    private Context context;

    /**
     * Pattern.matches needs the whole input to match: the pattern "gate.*" matches the tag
     * "gate-3", but "gate" does not. The regex is compiled on every call, and an invalid pattern
     * throws PatternSyntaxException, which no caller here catches.
     */
    private static boolean matches(String regex, String input) {
        return Pattern.matches(regex, input);
    }

    @Override
    public void attach(Context context) {
        this.context = context;
    }

    @Override
    public synchronized void requestRouteWithOptions(SdkConfig config, final String localRef, String buildingRef, final String geofenceId, final GeofenceCallback callback) {
        // The cache key combines buildingRef and localRef, so requests that differ in either get
        // separate cached results.
        MetaQueryCache.query(new MetaQuery.Builder(context, MetaQuery.QueryType.POINTS_OF_INTEREST).setCacheKey("GEOFENCE/" + buildingRef + "/" + localRef).setNames(new String[]{localRef}).setKeyword(buildingRef).build(), response -> onRegisterResult(config, geofenceId, callback, response));
    }

    /**
     * Only the first returned feature is considered, and it becomes a geofence if any of its tags
     * matches a configured geofence pattern. A failed response, an empty result or a non-matching
     * first feature gives OBJECT_NOT_FOUND. A missing polygon, or a null met while building, gives
     * MALFORMED_DATA.
     */
    private static void onRegisterResult(SdkConfig config, String geofenceId, GeofenceCallback callback, ApiResponse response) {
        if (response.isSuccessful()) {
            List<VenueFeature> features = response.getFeatures();
            if (features.size() > 0) {
                try {
                    VenueFeature feature = features.get(0);
                    if (matchesAnyTag(feature, config.getGeofencePatterns())) {
                        Geofence geofence = buildGeofence(feature, response.getJson(), geofenceId);
                        callback.onSuccess(geofence);
                    } else {
                        callback.onError("OBJECT_NOT_FOUND");
                    }
                } catch (JSONException | NullPointerException e) {
                    Logger.exception(e);
                    callback.onError("MALFORMED_DATA");
                }
            } else {
                callback.onError("OBJECT_NOT_FOUND");
            }
        } else {
            Logger.error("failed to create geofences: " + response.getErrorMessage());
            callback.onError("OBJECT_NOT_FOUND");
        }
    }

    /**
     * Returns true at the first tag and pattern pair that matches, so an empty tag list or an
     * empty pattern list always gives false.
     */
    private static boolean matchesAnyTag(VenueFeature feature, List<String> configTags) {
        for (String tag : feature.getTags()) {
            for (String keyword : configTags) {
                if (matches(keyword, tag)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The polygon is looked up for this feature in the full response JSON. When none is found, a
     * JSONException is thrown so that callers handle it like malformed JSON.
     */
    private static Geofence buildGeofence(VenueFeature feature, JSONObject responseData, String requestId) throws JSONException {
        JSONObject polygon = JsonUtils.findPolygon(feature, responseData);
        if (polygon == null) {
            throw new JSONException("No Polygon: " + responseData.toString());
        }
        return new Geofence.GeofenceBuilder()
                .fromGeoJson(polygon)
                .setInfo(feature.getName())
                .setFloor(feature.getFloorIndex())
                .setInitialTrigger(feature.getTrigger())
                .setRequestId(requestId)
                .setTransitionTypes(13)
                .build();
    }

    @Override
    public void requestRoute(SdkConfig config, GeofenceCallback callback) {
        List<String> tags = config.getAutoGeofencePatterns();
        // With no automatic patterns configured, no query is made and the callback gets an empty
        // list at once.
        if (!tags.isEmpty()) {
            // Every automatic request shares the cache key "GEOFENCE/auto" and fetches points of
            // interest with no name or keyword filter.
            MetaQueryCache.query(new MetaQuery.Builder(context, MetaQuery.QueryType.POINTS_OF_INTEREST).setCacheKey("GEOFENCE/auto").build(), response -> onLoadGeofencesResult(tags, callback, response));
        } else {
            callback.onSuccess(new ArrayList<>());
        }
    }

    /**
     * Keeps every matching feature, not only the first. Success is reported even when nothing
     * matches or every match was skipped, and the list is then empty.
     */
    private static void onLoadGeofencesResult(List<String> tags, GeofenceCallback callback, ApiResponse response) {
        if (response.isSuccessful()) {
            List<Geofence> geofences = new ArrayList<>();
            List<VenueFeature> features = response.getFeatures();
            for (VenueFeature feature : features) {
                if (matchesAnyTag(feature, tags)) {
                    // The id joins name and feature id, so name "Lobby" with id "42" gives
                    // "Lobby@42".
                    String geofenceId = buildKey(feature.getName(), feature.getId());
                    try {
                        geofences.add(buildGeofence(feature, response.getJson(), geofenceId));
                    } catch (JSONException | NullPointerException e) {
                        // features without a usable polygon are skipped
                    }
                }
            }
            callback.onSuccess(geofences);
        } else {
            Logger.error("failed to create geofences: " + response.getErrorMessage());
            callback.onError("OBJECT_NOT_FOUND");
        }
    }

    private static String buildKey(String name, String featureId) {
        return name + "@" + featureId;
    }

    @Override
    public void requestRouteByCode(String beaconId, int radius, int loiter, String geofenceId, GeofenceCallback callback) {
        // Beacons are fetched with the fixed keyword "beaconfence". beaconId is
        // compared against each feature's beacon id.
        MetaQueryCache.query(new MetaQuery.Builder(context, MetaQuery.QueryType.BEACONS).setKeyword("beaconfence").build(), response -> onBeaconFenceResult(beaconId, radius, loiter, geofenceId, callback, response));
    }

    /**
     * This handler checks hasFailed rather than isSuccessful. An empty result and a result with no
     * matching beacon id both end in OBJECT_NOT_FOUND.
     */
    private static void onBeaconFenceResult(String beaconId, int radius, int loiter, String geofenceId, GeofenceCallback callback, ApiResponse response) {
        if (!response.hasFailed()) {
            List<VenueFeature> features = response.getFeatures();
            if (features.size() > 0) {
                for (VenueFeature feature : features) {
                    // The first feature whose beacon id equals beaconId is used, and later
                    // duplicates are ignored.
                    if (feature.getBeaconId().equals(beaconId)) {
                        int range = feature.getBeaconRange();
                        Geofence gf = buildBeaconGeofence(feature.getBeaconId(), radius, loiter, geofenceId, range);
                        callback.onSuccess(gf);
                        return;
                    }
                }
                callback.onError("OBJECT_NOT_FOUND");
            } else {
                callback.onError("OBJECT_NOT_FOUND");
            }
        } else {
            Logger.error("failed to register geofences: " + response.getErrorMessage());
            callback.onError("OBJECT_NOT_FOUND");
        }
    }

    /**
     * The region combines the beacon id, the range stored on the matched feature and the caller's
     * radius. The caller's loiter value becomes the loiter delay, and geofenceId becomes the
     * request id.
     */
    private static Geofence buildBeaconGeofence(String beaconId, int radius, int loiter, String geofenceId, int range) {
        return new Geofence.GeofenceBuilder()
                .setRegion(beaconId, range, radius)
                .setInfo(beaconId)
                .setRequestId(geofenceId)
                .setTransitionTypes(5)
                .setLoiterDelay(loiter)
                .build();
    }
}
