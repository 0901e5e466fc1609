/*
 * Builds JSON requests for the SDK server and sends them asynchronously through one shared OkHttp
 * client, handing each response to the caller's Callback. Instance methods take the base URI from
 * the SdkConfig given at construction, and every URL comes from buildUrl, which appends one path
 * segment and at most one query parameter. Login, logout and sdk-data calls authorize with the
 * user's access token, while fetchAllSdkData uses the configured authorization. Location and
 * keep-alive posts also carry a session id header, and location bodies are GeoJSON Features built
 * from a SteerLocation.
 */
package com.fenrelio.smart;

import android.net.Uri;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ApiClient {

  private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
  /**
   * Built once and shared by every ApiClient and static call, so all requests use the same
   * timeouts and interceptor; enqueue() returns at once and cb is called later on an OkHttp worker
   * thread.
   */
  private static final OkHttpClient httpClient;

  static {
    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    builder.connectTimeout(10, TimeUnit.SECONDS);
    builder.writeTimeout(10, TimeUnit.SECONDS);
    builder.writeTimeout(10, TimeUnit.SECONDS);
    builder.addNetworkInterceptor(new ApiVersionInterceptor(102));
    httpClient = builder.build();
  }

  private final SdkConfig settings;

  ApiClient(SdkConfig settings) {
    this.settings = settings;
  }

  /**
   * Static so it can run without an instance; the settings argument supplies the base URI, and the
   * given JSON is posted as the body with the session headers.
   */
  static void postLocation(LiveLoginConfig config, String sessionId, String json, SdkConfig settings, Callback cb) {
    Request request = buildSessionRequest(config, sessionId, buildUrl(settings.getBaseUri(), "locations", "", ""), json);
    httpClient.newCall(request).enqueue(cb);
  }

  void login(LiveLoginConfig config, Callback cb) {
    // A null config sends nothing and cb is never called, so callers must not wait on it in that
    // case.
    if (config == null) {
      return;
    }
    JSONObject json = new JSONObject();
    try {
      json.put("id", config.getUserId());
      json.put("password", config.getPassword());
      // groups is sent only when set, but the three geofence lists are always sent, as empty
      // arrays when null (see toJsonArray).
      if (config.getUserGroups() != null) {
        JSONArray groups = toJsonArray(config.getUserGroups());
        json.put("groups", groups);
      }
      JSONObject geofences = new JSONObject();
      geofences.put("allowed", toJsonArray(config.getAllowedGeofences()));
      geofences.put("neutral", toJsonArray(config.getNeutralGeofences()));
      geofences.put("forbidden", toJsonArray(config.getForbiddenGeofences()));
      json.put("geofences", geofences);
    } catch (JSONException ex) {
      Logger.error(ex);
    }
    Uri baseUri = settings.getBaseUri();
    Request request = buildPostRequest(config.getAccessToken(), buildUrl(baseUri, "login", "", ""), json.toString());
    httpClient.newCall(request).enqueue(cb);
  }

  void logout(LiveLoginConfig config, Callback cb) {
    if (config == null) {
      return;
    }
    Uri baseUri = settings.getBaseUri();
    JSONObject json = new JSONObject();
    try {
      json.put("id", config.getUserId());
    } catch (JSONException ex) {
      Logger.error(ex);
    }
    Request request = buildPostRequest(config.getAccessToken(), buildUrl(baseUri, "logout", "", ""), json.toString());
    httpClient.newCall(request).enqueue(cb);
  }

  void fetchSdkData(LiveLoginConfig config, String[] groups, Callback cb) {
    if (config == null) {
      return;
    }
    Uri uri = settings.getBaseUri();

    // With groups {"a","b"} the URL gets ?groups=a,b; an empty array joins to "", which buildUrl
    // drops, giving the same URL as null.
    HttpUrl url = groups != null
            ? buildUrl(uri, "sdk-data", "groups", TextUtils.join(",", groups))
            : buildUrl(uri, "sdk-data", "", "");
    Request request = buildGetRequest(config.getAccessToken(), url);
    httpClient.newCall(request).enqueue(cb);
  }

  void fetchAllSdkData(Callback cb) {
    HttpUrl url = buildUrl(settings.getBaseUri(), "sdk-data", "", "");
    // Needs no LiveLoginConfig: it authorizes with the configured authorization value rather than
    // a user access token.
    Request r = buildGetRequest(settings.getAuthorization(), url);
    httpClient.newCall(r).enqueue(cb);
  }

  void sendPosition(LiveLoginConfig config, String sessionId, SteerLocation location, Callback cb) {
    postLocation(config, sessionId, toGeoJsonFeature(config, location), settings, cb);
  }

  void keepAlive(LiveLoginConfig config, String sessionId, Callback cb) {
    JSONObject json = new JSONObject();
    try {
      json.put("id", config.getUserId());
    } catch (JSONException ex) {
      Logger.error(ex);
    }
    sendKeepAlive(config, json.toString(), sessionId, settings, cb);
  }

  private static Request buildGetRequest(String authorization, HttpUrl url) {
    return new Request.Builder()
            .header("Authorization", authorization)
            .url(url)
            .build();
  }

  private static Request buildPostRequest(String authorization, HttpUrl url, String body) {
    return new Request.Builder()
            .get()
            .header("Authorization", authorization)
            .header("Content-Type", "application/json")
            .post(RequestBody.create(jsonMediaType, body))
            .url(url)
            .build();
  }

  /**
   * Only scheme, host, port and path of the base are used, so any query or fragment on it is
   * dropped; the parameter is added only when both key and value are non-empty.
   */
  private static HttpUrl buildUrl(Uri uri, String pathSegment, String paramKey, String paramValue) {
    HttpUrl.Builder builder = new HttpUrl.Builder();
    builder.scheme(uri.getScheme());
    builder.host(uri.getHost());
    // A port given in the base is kept, so "http://h:8080/" posts to "http://h:8080/login".
    if (uri.getPort() != -1) {
      builder.port(uri.getPort());
    }
    // The base path is kept, so a base of "https://h/api/" posts to "/api/login".
    String basePath = uri.getPath();
    if (basePath != null && basePath.length() > 1) {
      builder.addPathSegments(basePath.substring(1));
    }
    builder.addPathSegment(pathSegment);
    if (!paramKey.isEmpty() && !paramValue.isEmpty()) {
      builder.addQueryParameter(paramKey, paramValue);
    }
    return builder.build();
  }

  private static void sendKeepAlive(LiveLoginConfig config, String json, String sessionId, SdkConfig settings, Callback cb) {
    Request request = buildSessionRequest(config, sessionId, buildUrl(settings.getBaseUri(), "keep-alive", "", ""), json);
    httpClient.newCall(request).enqueue(cb);
  }

  private static Request buildSessionRequest(LiveLoginConfig config, String sessionId, HttpUrl url, String json) {
    return new Request.Builder()
            .get()
            .header("Authorization", config.getAccessToken())
            .header("Content-Type", "application/json")
            .header("X-Session-Id", sessionId)
            .post(RequestBody.create(jsonMediaType, json))
            .url(url)
            .build();
  }

  /**
   * Returns a GeoJSON Feature holding the user id, a Point geometry and properties for floor,
   * building, title and the send time in epoch milliseconds.
   */
  private static String toGeoJsonFeature(LiveLoginConfig config, SteerLocation location) {
    JSONObject root = new JSONObject();
    try {
      root.put("id", config.getUserId());
      root.put("type", "Feature");

      JSONObject properties = new JSONObject();
      properties.put("layerIndex", location.getFloor());
      properties.put("buildingRef", location.getBuilding());
      properties.put("lastLocationMs", System.currentTimeMillis());
      properties.put("subType", "person");
      properties.put("css_class", "live_user");
      properties.put("title", config.getTitle());
      root.put("properties", properties);

      JSONObject geometry = new JSONObject();
      geometry.put("type", "Point");
      JSONArray coordinates = new JSONArray();

      // Coordinates are built from latitude and longitude and stored in the shared LocationCodec
      // only when none are stored yet for this location, so computeCoordinates below has an entry
      // to work from.
      if (LocationCodec.getInstance().findCoordinates(location).length == 0) {
        LocationCodec.getInstance().storeCoordinates(
                location, LocationCodec.getInstance().buildCoordinates(location.getLatitude(), location.getLongitude())
        );
      }

      double[] c = LocationCodec.getInstance().computeCoordinates(location);
      // The computed pair is written second value first; GeoJSON orders a Point's position as
      // longitude, then latitude.
      coordinates.put(c[1]);
      coordinates.put(c[0]);

      geometry.put("coordinates", coordinates);
      root.put("geometry", geometry);
    } catch (JSONException ex) {
      Logger.error(ex);
    }
    return root.toString();
  }

  /**
   * A null input yields an empty array, never null, so callers can put the result directly.
   */
  private static JSONArray toJsonArray(String[] input) {
    JSONArray json = new JSONArray();
    if (input != null) {
      for (String id : input) {
        json.put(id);
      }
    }
    return json;
  }

}
