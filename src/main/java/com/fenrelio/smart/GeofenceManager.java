package com.fenrelio.smart;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up features through MetaQueryCache and turns them into geofences. Every failure reaches
 * the callback through onError rather than as a thrown exception.
 */
class GeofenceManager implements RouteRequester {
    private Context setContext;

    private static boolean matches(String regex, String input) {
        return Pattern.matches(regex, input);
    }

    @Override
    public void attach(Context context) {
        setContext = context;
    }

    @Override
    public synchronized void requestRouteWithOptions(SdkConfig config, final String filename, String keyword, final String geofenceId, final GeofenceCallback callback) {
        // The cache key combines keyword and filename, so requests that differ in either get
        // separate cached results.
        MetaQueryCache.query(new MetaQuery.Builder(setContext, MetaQuery.QueryType.POINTS_OF_INTEREST).setCacheKey("GEOFENCE/" + keyword + "/" + filename).setNames(new String[]{filename}).setKeyword(keyword).build(), response -> onRegisterResult(config, geofenceId, callback, response));
    }

    /**
     * Only the first returned feature is checked. A failed response, an empty result and a tag
     * mismatch all report "OBJECT_NOT_FOUND"; a parse failure reports "MALFORMED_DATA".
     */
    private static void onRegisterResult(SdkConfig config, String geofenceId, GeofenceCallback callback, ApiResponse response) {
        if (response.isSuccessful()) {
            List<VenueFeature> features = response.getFeatures();
            if (features.size() > 0) {
                try {
                    VenueFeature feature = features.get(0);
                    if (matchesAnyTag(feature, config.getGeofencePatterns())) {
                        Geofence3 geofence = buildGeofence(feature, response.getJson(), geofenceId);
                        callback.onSuccess(geofence);
                    } else {
                        callback.onError("OBJECT_NOT_FOUND");
                    }
                } catch (JSONException | NullPointerException e) {
                    // NullPointerException is caught along with JSONException, so a missing
                    // polygon or field is reported as malformed data instead of crashing.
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
     * True when any feature tag fully matches any configured regex. Pattern.matches anchors the
     * whole string, so the pattern "gate" does not match the tag "gate-1". An empty tag or pattern
     * list yields false.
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
     * Throws JSONException when the response holds no polygon for the feature. Callers rely on
     * this either to report an error or to skip the feature.
     */
    private static Geofence3 buildGeofence(VenueFeature feature, JSONObject responseData, String requestId) throws JSONException {
        JSONObject polygon = JsonUtils.findPolygon(feature, responseData);
        if (polygon == null) {
            throw new JSONException("No Polygon: " + responseData.toString());
        }
        return new Geofence3.GeofenceBuilder()
                .fromGeoJson(polygon)
                .setInfo(feature.getName())
                .setFloor(feature.getFloorIndex())
                .setInitialTrigger(feature.getTrigger())
                .setRequestId(requestId)
                .setResponsiveness(13)
                .build();
    }

    @Override
    public void requestRoute(SdkConfig config, GeofenceCallback callback) {
        List<String> tags = config.getAutoGeofencePatterns();
        // An empty pattern list returns an empty result without running a query.
        if (!tags.isEmpty()) {
            // The auto query uses one fixed cache key, so every auto request shares a cached
            // result whatever the patterns are.
            MetaQueryCache.query(new MetaQuery.Builder(setContext, MetaQuery.QueryType.POINTS_OF_INTEREST).setCacheKey("GEOFENCE/auto").build(), response -> onLoadGeofencesResult(tags, callback, response));
        } else {
            callback.onSuccess(new ArrayList<>());
        }
    }

    private static void onLoadGeofencesResult(List<String> tags, GeofenceCallback callback, ApiResponse response) {
        if (response.isSuccessful()) {
            List<Geofence3> geofences = new ArrayList<>();
            List<VenueFeature> features = response.getFeatures();
            for (VenueFeature feature : features) {
                if (matchesAnyTag(feature, tags)) {
                    // Ids take the form name@id, e.g. "Lobby@42".
                    String geofenceId = buildKey(feature.getName(), feature.getId());
                    try {
                        geofences.add(buildGeofence(feature, response.getJson(), geofenceId));
                    } catch (JSONException | NullPointerException e) {
                        // features without a usable polygon are skipped
                    }
                }
            }
            // Called even when no feature matched, with an empty list.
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
    public void requestRouteByCode(String filename, int radius, int loiter, String geofenceId, GeofenceCallback callback) {
        // Beacons are fetched with the fixed keyword "beaconfence". The filename parameter is
        // compared against each feature's beacon id.
        MetaQueryCache.query(new MetaQuery.Builder(setContext, MetaQuery.QueryType.BEACONS).setKeyword("beaconfence").build(), response -> onBeaconFenceResult(filename, radius, loiter, geofenceId, callback, response));
    }

    private static void onBeaconFenceResult(String filename, int radius, int loiter, String geofenceId, GeofenceCallback callback, ApiResponse response) {
        // This callback tests hasFailed(), where the others test isSuccessful().
        if (!response.hasFailed()) {
            List<VenueFeature> features = response.getFeatures();
            if (features.size() > 0) {
                for (VenueFeature feature : features) {
                    // The first feature whose beacon id equals filename is used, and later
                    // duplicates are ignored.
                    if (feature.getBeaconId().equals(filename)) {
                        int range = feature.getBeaconRange();
                        Geofence3 gf = buildBeaconGeofence(feature.getBeaconId(), radius, loiter, geofenceId, range);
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

    private static Geofence3 buildBeaconGeofence(String filename, int radius, int loiter, String geofenceId, int range) {
        return new Geofence3.GeofenceBuilder()
                .setRegion(filename, range, radius)
                .setInfo(filename)
                .setRequestId(geofenceId)
                .setResponsiveness(5)
                .setLoiterDelay(loiter)
                .build();
    }
}
