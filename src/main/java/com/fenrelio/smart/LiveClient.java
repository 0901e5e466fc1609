/*
 * Polls a live-location service for GeoJSON features and hands them to subscribers, while
 * optionally holding a login session and reporting this device's position. subscribe or a
 * successful login starts a main-thread loop: UpdateRunnable fetches (with tags via fetchLocations
 * when a login config is held, else fetchUpdates) and reschedules itself every mapUpdateMs. OkHttp
 * answers arrive on other threads and are re-posted to the main handler; feature and error
 * deliveries carry the DELIVERY token so stopUpdates can drop them. Login fills the session and
 * intervals from the server and starts location tracking, whose responses drive automatic re-login
 * or logout.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LiveClient implements LiveService {
    /**
     * Token passed to postAtTime for feature and error deliveries, so
     * removeCallbacksAndMessages(DELIVERY) cancels only those and leaves login, logout and
     * occupancy posts queued.
     */
    private static final Object DELIVERY = new Object();
    private final Context context;
    private ApiClient client;
    /**
     * Bound to the main looper, so the poll runnable and every subscriber or callback notification
     * posted through it run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True from startUpdates until stopUpdates; deliverFeatures and postError drop results while
     * it is false.
     */
    private boolean looping = false;
    /**
     * Copy-on-write, so the notify loops can iterate while subscribers are added or removed;
     * adding the same subscriber twice keeps one entry.
     */
    private Set<DataSubscriber> delegates = new CopyOnWriteArraySet<>();
    /**
     * A non-null value makes the poll use fetchLocations; set at the start of login and cleared by
     * logout.
     */
    private LiveLoginConfig login = null;
    private LiveFilter filter = null;
    private String sessionId;
    /**
     * Wall-clock time of the last position send, taken before its response arrives; 0 until the
     * first send, which keeps onLocationDue from sending keep-alives.
     */
    private long lastSuccessfulUpdateMs;
    private UpdateRunnable runnable;
    private SteerLocationListener mapCallback;
    /**
     * Poll period from the SDK config, restored into mapUpdateMs on logout after the server value
     * replaced it.
     */
    private int defaultMapUpdateMs;
    private int mapUpdateMs;
    /**
     * Fastest location interval and keep-alive window, both read from the login response's
     * timeConfig.
     */
    private int stepUpdateMs;
    private int nonUpdateIntervalMs;
    /**
     * Counts consecutive session-expired answers to position sends; any answer without an error
     * resets it to 0.
     */
    private int retryCount = 0;
    /**
     * Only records the last setEnabled value; polling itself is gated by looping, not by this
     * flag.
     */
    private boolean enabled = false;
    private SdkConfig settings;

    LiveClient(Context context, SdkConfig config) {
        // The application context is kept rather than the caller's, so the client does not hold on
        // to a shorter-lived context.
        this.context = context.getApplicationContext();
        this.settings = config;
        runnable = new UpdateRunnable(this);
        defaultMapUpdateMs = config.getMapUpdateIntervalMs();
        mapUpdateMs = defaultMapUpdateMs;
        client = new ApiClient(config);
    }

    @Override
    public boolean isLoggedIn() {
        // True only after a login response has been parsed, not as soon as login is called.
        return sessionId != null;
    }

    private void startUpdates() {
        // Repeat calls while looping do nothing, so subscribing many times posts a single loop;
        // the first poll waits 500 ms.
        if(!looping) {
            Logger.log("[L I V E]", "updates started");
            scheduleUpdate(true);
            looping = true;
        }
    }

    private void scheduleUpdate(boolean firstRequest) {
        // Removing first guarantees at most one pending poll, whichever path scheduled it.
        handler.removeCallbacks(runnable);
        if(firstRequest) {
            handler.postDelayed(runnable, 500);
        } else {
            handler.postDelayed(runnable, mapUpdateMs);
        }
    }

    private void resume() {
        // Without subscribers nothing restarts; location tracking resumes only if a listener was
        // created earlier and a login is still held.
        if (!delegates.isEmpty()) {
            startUpdates();
            if(mapCallback != null && login != null) {
                SmartSdk.setTracking(context, settings, true);
                startLocationTracking(stepUpdateMs, nonUpdateIntervalMs);
            }
        }
    }

    private void stopUpdates() {
        if (looping) {
            Logger.log("[L I V E]", "updates stopped");
            // The poll and the already-posted feature and error deliveries (posted under their
            // token) are dropped, so nothing reaches delegates after a stop; login, logout and
            // occupancy results still arrive.
            handler.removeCallbacks(runnable);
            handler.removeCallbacksAndMessages(DELIVERY);
            looping = false;
        }
    }

    private void notifyDelegates() {
        // Detaches the current location listener from every tracker SmartSdk reports, so no
        // further position or keep-alive callbacks fire.
        for (LocationTracker delegate : SmartSdk.getAllDelegates()) {
            delegate.removeLocationUpdates(mapCallback);
        }
    }

    private void postError(Exception e) {
        // Always logged; subscribers only hear of it while polling, and the posted delivery is
        // cancellable through DELIVERY.
        Logger.exception(e);
        if(looping) {
            handler.postAtTime(() -> notifyError(e), DELIVERY, SystemClock.uptimeMillis());
        }
    }

    private void notifyError(Exception e) {
        for (DataSubscriber delegate : delegates) {
            // Subscribers receive the exception message, which is null for exceptions built
            // without one.
            delegate.onStatus(e.getMessage());
        }
    }

    private void handleLocationResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("error")) {
                String error = jsonObject.getString("error");
                // Three expired answers in a row: retryCount goes 0→1 and 1→2 with a re-login each
                // time; at 2 the check fails and the client logs out.
                if (error.compareTo("Your session has expired. Please login.") == 0) {
                    Logger.warn(error + " Retry " + (retryCount + 1) + File.separator + "3");
                    if (retryCount < 2) {
                        retryCount++;
                        relogin();
                    } else {
                        Logger.warn("Automatic re-login failed. Check your LiveOptions id and password. Logging out.");
                        logout(null);
                    }
                } else {
                    Logger.warn("Unhandled error from Fenrelio Live: " + error);
                }
            } else {
                // Any non-error answer means the session is valid again, so the retry budget
                // refills.
                retryCount = 0;
            }
        } catch (JSONException e) {
            Logger.exception(e);
        }
    }

    private void stop() {
        // Polling stops and the location listener is detached before subscribers are told, so none
        // of them gets a late update after onStopped; subscribers stay registered for a later
        // resume.
        stopUpdates();
        notifyDelegates();
        if(mapCallback != null && login != null) {
            SmartSdk.setTracking(context, settings, false);
        }
        for (DataSubscriber delegate : delegates) {
            delegate.onStopped();
        }
    }

    private void relogin() {
        // Captured before logout clears both fields; either logout outcome then logs in again with
        // them and no callback.
        LiveLoginConfig savedConfig = login;
        LiveFilter savedFilter = filter;
        logout(new LiveCallback() {
            @Override
            public void onLoggedOut() {
                login(savedConfig, savedFilter, null);
            }

            @Override
            public void onError(String message) {
                login(savedConfig, savedFilter, null);
            }
        });
    }

    @Override
    public void unsubscribe(DataSubscriber delegate) {
        // Polling stops when the last subscriber leaves; location tracking and the session are
        // left running.
        delegates.remove(delegate);
        if(delegates.isEmpty()) {
            stopUpdates();
        }
    }

    // Drops person features unless a filter is given, and the own position unless the filter asks for it.
    private static String filterFeatures(LiveLoginConfig config, LiveFilter filter, String original) throws JSONException {
        // With filter null and userId "u1": a feature with subType "person" is dropped, one with
        // subType "car" and id "u1" is dropped, one with id "u2" is kept.
        JSONArray filtered = new JSONArray();
        JSONArray features = new JSONObject(original).optJSONArray("features");
        if(features != null) {
            for (int i = 0; i < features.length(); i++) {
                JSONObject feature = features.getJSONObject(i);
                // Every feature needs a properties object, and a feature passing the first test
                // needs an id; either missing throws.
                JSONObject feat = feature.getJSONObject("properties");
                String subType = feat.optString("subType", null);
                if (filter != null || subType == null || subType.compareTo("person") != 0) {
                    String id = feature.getString("id");
                    // Reads as (filter set and showSelf) or no login config or id differs from the
                    // user id.
                    if(filter != null && filter.isShowSelf() || config == null || !id.equals(config.getUserId())) {
                        filtered.put(feature);
                    }
                }
            }
            // The output is a new FeatureCollection carrying only the kept features; other
            // top-level keys of the response are not copied.
            JSONObject transform = new JSONObject();
            transform.put("type", "FeatureCollection");
            transform.put("features", filtered);
            return transform.toString();
        } else {
            // A body without a features array is treated as malformed so callers can log it or
            // report it.
            throw new JSONException("Response did not contain required featureCollection!");
        }
    }

    private static class UpdateRunnable implements Runnable {
        /**
         * Weak, so a pending post on the main handler does not keep the client alive.
         */
        private final WeakReference<LiveClient> owner;

        @Override
        public void run() {
            // Once the client is collected the runnable ends without rescheduling, which ends the
            // loop.
            if (owner.get() != null) {
                if(owner.get().login != null) {
                    owner.get().fetchLocations(owner.get().login, owner.get().filter);
                } else {
                    owner.get().fetchUpdates();
                }
                // Rescheduled right after the request is issued, not on its answer, so a response
                // slower than mapUpdateMs overlaps the next poll.
                owner.get().scheduleUpdate(false);
            }
        }

        private UpdateRunnable(LiveClient owner) {
            this.owner = new WeakReference<>(owner);
        }
    }

    private void deliverFeatures(String serialized) {
        // A response arriving after stopUpdates is dropped here; one already posted is removed by
        // the DELIVERY token.
        if(looping) {
            handler.postAtTime(() -> notifyListeners(serialized), DELIVERY, SystemClock.uptimeMillis());
        }
    }

    private void handleFeatures(Response response) throws IOException {
        String json = response.body().string();
        // A plain substring test on the raw body: any body containing the text "error" takes the
        // error path.
        if(!json.contains("error")) {
            try {
                json = filterFeatures(login, filter, json);
            } catch (JSONException e) {
                // If filtering fails the unfiltered body is still delivered, unlike
                // fetchLocations, which reports the error instead.
                Logger.exception(e);
            }
            deliverFeatures(json);
        } else {
            handleErrorResponse(json);
        }
    }

    private void fetchUpdates() {
        // Used while no login config is held; filter is normally null then, so person features are
        // dropped and the own-position check keeps everything.
        client.fetchAllSdkData(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handleFeatures(response);
            }
        });
    }

    private void fetchLocations(final LiveLoginConfig config, final LiveFilter filter) {
        // Tags come only from the filter; with no filter the request is sent without tags.
        String[] tags = filter != null ? filter.getTags() : null;
        client.fetchSdkData(config, tags, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (config != null) {
                    String json = response.body().string();
                    if(!json.contains("error")) {
                        try {
                            json = filterFeatures(config, filter, json);
                            deliverFeatures(json);
                        } catch (JSONException e) {
                            postError(e);
                        }
                    } else {
                        handleErrorResponse(json);
                    }
                }
            }
        });
    }

    private void handleErrorResponse(String response) {
        try {
            JSONObject errorResponse = new JSONObject(response);
            // The body's "error" field becomes the message subscribers see; a non-JSON body or one
            // lacking that field reports the JSONException instead.
            postError(new Exception(errorResponse.getString("error")));
        } catch (JSONException e) {
            postError(e);
        }
    }

    @Override
    public void subscribe(DataSubscriber delegate) {
        // Polling starts even without a login, using the unauthenticated fetch.
        delegates.add(delegate);
        startUpdates();
    }

    private void notifyListeners(String serialized) {
        for (DataSubscriber delegate : delegates) {
            delegate.onMessage(serialized);
        }
    }

    @Override
    public void setEnabled(boolean active) {
        // true resumes polling and tracking when subscribers exist; false stops both and sends
        // onStopped.
        enabled = active;
        if(active) {
            resume();
        } else {
            stop();
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    private static void notifySuccess(LiveCallback callback) {
        // Posted through the handler by the callers, so the login callback always runs on the main
        // thread.
        callback.onLoggedIn();
    }

    private static void notifyFailure(LiveCallback callback, String message) {
        callback.onError(message);
    }

    private void onLoginFailed(LiveCallback callback, String message) {
        Logger.log("[L I V E]", "login failed: " + message);
        // The listener is detached but the login and filter set by login() remain, so polling goes
        // on through fetchLocations.
        notifyDelegates();
        if(callback != null) {
            handler.post(() -> LiveClient.notifyFailure(callback, message));
        }
    }

    @Override
    public void getOccupancies(OccupancyCallback callback) {
        // Independent of polling: not gated by looping and not posted under DELIVERY, so
        // stopUpdates does not cancel its result.
        client.fetchAllSdkData(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(callback != null) {
                    // The failure takes two handler hops (postFailure then reportFailure) before
                    // reaching the callback; with a null callback it is only dropped.
                    handler.post(() -> postFailure(callback, e));
                }
            }

            private void postFailure(OccupancyCallback callback, IOException e) {
                handler.post(() -> reportFailure(callback, e));
            }

            private void reportFailure(OccupancyCallback callback, IOException e) {
                callback.onError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    List<Occupancy> list = parseOccupancy(json);
                    if(callback != null) {
                        handler.post(() -> deliverResult(callback, list));
                    }
                } catch (JSONException e) {
                    Logger.exception(e);
                    if(callback != null) {
                        handler.post(() -> reportParseError(callback, e));
                    }
                }
            }

            private void deliverResult(OccupancyCallback callback, List<Occupancy> list) {
                callback.onSuccess(list);
            }

            private void reportParseError(OccupancyCallback callback, JSONException e) {
                callback.onError(e.getMessage());
            }
        });
    }

    private static List<Occupancy> parseOccupancy(String jsonResponse) throws JSONException {
        List<Occupancy> list = new ArrayList<>();
        JSONObject jsonObject = new JSONObject(jsonResponse);
        // A missing features array throws and reaches the callback as an error; features lacking
        // either key are skipped, so three features with one missing occupancy yield two entries.
        JSONArray features = jsonObject.getJSONArray("features");
        for (int i = 0; i < features.length(); i++) {
            JSONObject feature = features.getJSONObject(i);
            JSONObject properties = feature.getJSONObject("properties");
            if(properties.has("parentRef") && properties.has("occupancy")) {
                String parentRef = properties.getString("parentRef");
                String occupancy = properties.getString("occupancy");
                list.add(new Occupancy(parentRef, occupancy));
            }
        }
        return list;
    }

    private void keepAlive() {
        // Read once into a local so a logout clearing sessionId meanwhile cannot change the value
        // sent.
        String session = sessionId;
        if(session != null) {
            client.keepAlive(login, session, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.error("failed to send Keep-alive data", e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The keep-alive answer is only logged; an expired session here does not
                    // trigger re-login.
                    Logger.log("[L I V E]", response.body().string());
                }
            });
        } else {
            Logger.warn("No Live session!");
        }
    }

    private void startLocationTracking(int updateMillis, int nonUpdateIntervalMillis) {
        // The old listener is detached first so at most one listener is registered from this
        // client.
        if (mapCallback != null) {
            notifyDelegates();
        }
        mapCallback = LocationCodec.getInstance().wrap(createLocationCallback(nonUpdateIntervalMillis));
        LocationRequest request = buildMapConfig(settings, updateMillis);
        // With neither tracking priority configured no updates are requested, though mapCallback
        // is still replaced.
        if (request != null) {
            SmartSdk.getDelegate().requestLocationUpdates(request, mapCallback);
        }
    }

    private SteerLocationListener createLocationCallback(final int maxIntervalMillis) {
        return new SteerLocationListener() {
            // Keeps the session alive only while location updates have been sent recently.
            @Override
            public void onLocationDue() {
                // With maxIntervalMillis 60000: last send 30000 ms ago sends a keep-alive; 90000
                // ms ago or never (0) sends nothing.
                if(lastSuccessfulUpdateMs != 0 && (System.currentTimeMillis() - lastSuccessfulUpdateMs) < maxIntervalMillis) {
                    keepAlive();
                }
            }

            @Override
            public void onLocationChanged(final SteerLocation location) {
                if(sessionId != null) {
                    // Stamped when the send starts, whether or not it later succeeds.
                    lastSuccessfulUpdateMs = System.currentTimeMillis();
                    client.sendPosition(login, sessionId, location, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Logger.error("failed to send location data to Live", e);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            handleLocationResponse(response.body().string());
                        }
                    });
                } else {
                    Logger.warn("No Live session!");
                }
            }
        };
    }
    private static LocationRequest buildMapConfig(SdkConfig config, int intervalMillis) {
        // High priority wins when both settings are on; null means no location request at all.
        if (config.isHighPriorityTracking()) {
            return buildRequest(config, 100, intervalMillis);
        } else if (config.isLowPriorityTracking()) {
            return buildRequest(config, 200, intervalMillis);
        } else {
            return null;
        }
    }

    private static LocationRequest buildRequest(SdkConfig config, int priority, int intervalMillis) {
        LocationRequest request = new LocationRequest().setPriority(priority);
        request.setNumUpdates(config.getNumUpdates());
        // The given interval becomes the fastest interval; the number of updates comes from the
        // SDK config.
        request.setFastestInterval(intervalMillis);
        return request;
    }

    @Override
    public void login(LiveLoginConfig config, LiveFilter filter, LiveCallback callback) {
        Logger.log("[L I V E]", "login");
        Logger.log("[L I V E]", "... transmit: " + config);
        Logger.log("[L I V E]", "... receive: " + filter);
        // Stored before the request, so polls issued while it is pending, or after it fails,
        // already use this config.
        this.login = config;
        this.filter = filter;
        client.login(config, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.exception(e);
                onLoginFailed(callback, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if(body.contains("error")) {
                    onLoginFailed(callback, body);
                } else {
                    // Polling is posted to start before the session fields are parsed below.
                    startUpdates();
                    onLoginResponse(callback, body);
                }
            }
        });
    }

    private void onLoginResponse(LiveCallback callback, String jsonLoginResponse) {
        try {
            Logger.log("[L I V E]", "login successful");
            JSONObject jsonObject = new JSONObject(jsonLoginResponse);
            sessionId = jsonObject.getString("session");
            JSONObject timeConfig = jsonObject.getJSONObject("timeConfig");
            // The new poll period applies from the next scheduleUpdate call.
            mapUpdateMs = timeConfig.getInt("clientMapUpdateMs");
            nonUpdateIntervalMs = timeConfig.getInt("clientKeepAliveDurationMs");
            stepUpdateMs = timeConfig.getInt("clientLocationUpdateMs");
            SmartSdk.setTracking(context, settings, true);
            // Both posts go to the same main handler in order, so tracking has started before
            // onLoggedIn runs.
            handler.post(this::onLoginSuccess);
            if(callback != null) {
                handler.post(() -> LiveClient.notifySuccess(callback));
            }
        } catch (JSONException e) {
            // Any missing key or non-JSON body reports the raw response text to the callback.
            onLoginFailed(callback, "Malformed JSON: " + jsonLoginResponse);
        }
    }

    private void onLoginSuccess() {
        startLocationTracking(stepUpdateMs, nonUpdateIntervalMs);
    }

    @Override
    public void logout(LiveCallback callback) {
        if(login != null) {
            Logger.log("[L I V E]", "logout: " + login);
            // Local state is cleared before the request, so the next poll already uses
            // fetchUpdates and position callbacks find no session; previousConfig keeps what the
            // request needs.
            mapUpdateMs = defaultMapUpdateMs;
            LiveLoginConfig previousConfig = login;
            login = null;
            filter = null;
            sessionId = null;
            notifyDelegates();
            SmartSdk.setTracking(context, settings, false);
            client.logout(previousConfig, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.exception(e);
                    if(callback != null) {
                        handler.post(() -> reportLogoutFailure(callback, e));
                    }
                }

                private void reportLogoutFailure(LiveCallback callback, IOException e) {
                    callback.onError("logout failed: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Logger.log("[L I V E]", response.body().string());
                    if(callback != null) {
                        handler.post(callback::onLoggedOut);
                    }
                }
            });
        } else {
            if(callback != null) {
                // Reported synchronously on the caller's thread, not posted to the main handler
                // like the network outcomes.
                callback.onError("already logged out");
            }
        }
    }
}
