/*
 * Answers building, POI and beacon queries from a local feature store, from the type's downloaded
 * GeoJson file, or by downloading the type's whole dataset through a proxy query. query runs
 * runQuery on a worker thread, which validates the query and registers its callback in
 * pendingCallbacks. queryOnline then picks a status string, and handleStatus turns that status
 * into an action and a response. Responses are posted to the main thread and the pending entry is
 * removed. Downloads finish on OkHttp's thread and answer every pending query of the same type.
 * Shared static state includes the ready gate (markReady/reset), one proxy slot per type marking a
 * download in flight, and the externally set updateInProgress flag.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Caches the results of building, POI and beacon queries, and expires the downloaded
 * GeoJson periodically (every 24 hours) so that it gets refreshed.
 */
final class MetaQueryCache extends BaseApiClient {

    /**
     * How long should we store cached results (buildings, POIs, assets). Currently 24 hours.
     */
    private static final long cacheMaxAgeMillis = TimeUnit.HOURS.toMillis(24);

    /**
     * Posts callbacks onto the main looper; reset removes every message posted here, so responses
     * not yet run are dropped.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One callback per query, keyed by MetaQuery equality; registering an equal query again
     * replaces the earlier callback.
     */
    private static final ConcurrentHashMap<MetaQuery, ResultCallback> pendingCallbacks = new ConcurrentHashMap<>();
    /**
     * Set only through setUpdateInProgress; while true, a stale query reports
     * DATABASE_UPDATE_IN_PROGRESS instead of starting a download.
     */
    private static boolean updateInProgress = false;
    /**
     * Gate opened by markReady and closed by reset; while closed, applyUpdate does nothing and
     * download responses are discarded.
     */
    private static boolean ready = false;
    /**
     * Proxy query of the download in flight for each type, or null when none; isUpdating reads
     * these slots and clearQuery empties them.
     */
    private static MetaQuery buildingsQuery;
    private static MetaQuery poisQuery;
    private static MetaQuery beaconsQuery;

    /**
     * Returns at once; runQuery runs on AsyncTask's shared pool, so several queries can run
     * concurrently.
     */
    public static void query(MetaQuery query, ResultCallback callback) {
        final MetaQueryTask task = new MetaQueryTask(query, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Does not touch the proxy slots or updateInProgress, so a download in flight still completes,
     * but its response is discarded while ready is false.
     */
    static void reset() {
        mainHandler.removeCallbacksAndMessages(null);
        pendingCallbacks.clear();
        ready = false;
    }

    static void setUpdateInProgress(boolean inProgress) {
        updateInProgress = inProgress;
    }

    /**
     * Limited queries read the type's file directly. Otherwise, with network: a stale query either
     * waits or triggers a download, a downloaded update file is applied, and all else reads the
     * local store. Without network, the local store is read.
     */
    private static void queryOnline(final MetaQuery query, final StatusHandler handler) throws QueryException {
        if (!query.hasMaxResults()) { // don't read cache, if we want limited number of results
            if (AgentInfo.isNetworkAvailable(query.getContext())) {
                // All four conditions are needed: legacy mode off, a verbose query, a last
                // download older than cacheMaxAgeMillis (e.g. 25 hours ago) and offline mode
                // enabled.
                if (!GeoJsonStore.isLegacyEnabled() && query.isVerbose() && isCacheStale(query) && AgentInfo.isOfflineEnabled(query.getContext())) {
                    // handleStatus does nothing for this status, so the callback stays registered
                    // until the running download's deliverPending answers it.
                    if (isUpdating(query) || updateInProgress) {
                        handler.onStatus(new QueryStatus("DATABASE_UPDATE_IN_PROGRESS", new ArrayList<>()));
                    } else {
                        // offline database is stale, app should download new database
                        handler.onStatus(new QueryStatus("SHOULD_UPDATE_DATABASE", new ArrayList<>()));
                    }
                } else {
                    // True when the type's downloaded database file sits in the tile cache.
                    if (hasUpdateAvailable(query)) {
                        handler.onStatus(new QueryStatus("UPDATE_AVAILABLE", new ArrayList<>()));
                    } else {
                        queryCache(query, handler);
                    }
                }
            } else {
                queryCache(query, handler);
            }
        } else {
            // queries with limited results are read locally, without network activity, from the
            // type's downloaded file
            File file = query.getType() == MetaQuery.QueryType.BUILDINGS ? FileServices.getBuildingsFile()
                    : query.getType() == MetaQuery.QueryType.POINTS_OF_INTEREST ? FileServices.getPoisFile()
                    : FileServices.getAssetsFile();
            // Read straight from disk, bypassing the feature store and network.
            JSONObject root = JsonFileLoader.readJsonObject(file);
            List<VenueFeature> features = parseResults(query, root);
            // Example: maxResults 5 and 12 features keep the first 5; maxResults -1 and 3 features
            // give 3 > -1, and Math.max makes subList(0, 0), an empty list.
            if (features.size() > query.getMaxResults()) {
                features = new ArrayList<>(features.subList(0, Math.max(query.getMaxResults(), 0)));
            }
            handler.onStatus(new QueryStatus("OFFLINE", features));
        }
    }

    /**
     * Errors here call the callback directly on the worker thread, unlike responses posted through
     * mainHandler.
     */
    private static void runQuery(MetaQuery query, ResultCallback callback) {
        if (query.getApiKey() != null) {
            try {
                // Validation comes before registration, so a MetaQueryException leaves nothing in
                // pendingCallbacks to remove.
                validateQuery(query);
                registerCallback(query, callback);
                queryWithCache(query);
            } catch (MetaQueryException e) {
                callback.onResult(errorResponse(query, 102, e.getMessage()));
            } catch (QueryException e) {
                // The entry is removed so the error reaches the callback only through this direct
                // call.
                pendingCallbacks.remove(query);
                callback.onResult(errorResponse(query, 102, e.getMessage()));
            }
        } else {
            // Without an API key nothing is registered or queried.
            callback.onResult(errorResponse(query, 102, "API key not set"));
        }
    }

    /**
     * An empty store result falls back to reading the type's downloaded file.
     */
    private static void queryCache(MetaQuery query, StatusHandler handler) throws QueryException {
        List<VenueFeature> features = GeoJsonStore.getDataProvider().findAll(query);
        if (!features.isEmpty()) {
            handler.onStatus(new QueryStatus("FOUND_IN_CACHE", features));
        } else {
            loadLocalDatabase(query, handler);
        }
    }

    private static void queryWithCache(final MetaQuery query) throws QueryException {
        // The handler binds this query, so every status produced by queryOnline ends up in
        // handleStatus for the same query.
        final StatusHandler handler = queryStatus -> handleStatus(query, queryStatus);
        queryOnline(query, handler);
    }

    private static void handleStatus(MetaQuery query, QueryStatus status) throws QueryException {
        Logger.info("[ CACHE ]", query + ", " + status);
        switch (status.status) {
            case "FOUND_IN_CACHE":
                // Takes the type's downloaded file out of the tile cache before answering from the
                // store.
                removeDatabaseFile(query);
                dispatchResult(buildResponse(query, status.results));
                break;
            case "SHOULD_UPDATE_DATABASE":
                downloadDatabase(query);
                break;
            case "DATABASE_UPDATE_IN_PROGRESS":
                // Nothing is dispatched; the pending entry stays for the running download to
                // answer.
                break;
            case "OFFLINE_DATA_UNAVAILABLE":
                dispatchResult(errorResponse(query, 100, "you have no network"));
                break;
            case "READ_OFFLINE_CACHE":
                dispatchResult(buildResponse(query, status.results));
                break;
            case "UPDATE_AVAILABLE":
                // If applyUpdate already dispatched an error, that removed the entry, so the
                // dispatch below finds no callback and posts nothing.
                applyUpdate(query);
                // dispatch data
                dispatchResult(buildResponse(query, GeoJsonStore.getDataProvider().findAll(query)));
                break;
            case "OFFLINE":
                dispatchResult(buildResponse(query, status.results));
                break;
            case "SYNCHRONIZE_REPOSITORY":
                // Features just read from the type's file by loadLocalDatabase are stored, then
                // the query reruns against the store with its own filters.
                GeoJsonStore.getDataProvider().insertAll(status.results);
                removeDatabaseFile(query);
                dispatchResult(buildResponse(query, GeoJsonStore.getDataProvider().findAll(query)));
                break;
            // The "ERROR" status from loadLocalDatabase also ends up here.
            default:
                dispatchResult(errorResponse(query, 105, "internal error: " + query));
                break;
        }
    }

    /**
     * Does nothing until markReady. Otherwise it parses the downloaded file, inserts its features
     * into the store, records the file in the tile cache under the type's URI, then moves it to
     * the file store's path for that URI.
     */
    private static void applyUpdate(MetaQuery query) {
        if (!ready) {
            return;
        }
        File file = getDatabaseFile(query);
        String key = query.getTypeName();
        // The type name is appended directly to the base URI string, with no separator added.
        final String uri = SdkConfig.getInstance().getBaseUri().toString() + key;
        File updateFile = FileServices.getFileStore().getFile(uri);
        if (file != null && updateFile != null) {
            try {
                String json = JsonFileLoader.readFileText(file);
                final JSONObject root = new JSONObject(json);
                final List<VenueFeature> features = parseResults(query, root);

                GeoJsonStore.getDataProvider().insertAll(features);

                FileServices.getTileCache().store(uri, file);
                FileUtils.moveFile(file, updateFile);
                FileUtils.delete(file);
                Logger.info("[ CACHE ]", "repository updated: " + query);
            } catch (Exception e) {
                Logger.warn("couldn't update repository: " + e);
                dispatchResult(errorResponse(query, 105, e.getLocalizedMessage()));
            }
        } else {
            Logger.warn("update file not available: " + query);
            dispatchResult(errorResponse(query, 104, "file does not exist for: " + query));
        }
    }

    private static ApiResponse errorResponse(MetaQuery query, int status, String message) {
        // Empty JSON body; setting the request lets dispatchResult find the callback.
        ApiResponse response = new ApiResponse(new JSONObject());
        response.setRequest(query);
        response.setStatusCode(status);
        response.setMessage(message);
        return response;
    }

    private static ApiResponse buildResponse(MetaQuery query, List<VenueFeature> results) {
        // The body is a FeatureCollection built from the same list that is set as results.
        ApiResponse response = new ApiResponse(toGeoJson(query.getContext(), results));
        response.setRequest(query);
        response.setResults(results);
        return response;
    }

    /**
     * Besides parsing, replaces GeoJsonStore's in-memory root for the type. A missing or empty
     * root, or a type outside the three handled, yields "ERROR", which handleStatus answers with
     * its default error.
     */
    private static void loadLocalDatabase(MetaQuery query, StatusHandler handler) throws QueryException {
        JSONObject root = null;
        List<VenueFeature> results = null;
        if (query.getType() == MetaQuery.QueryType.BUILDINGS) {
            root = JsonFileLoader.readJsonObject(FileServices.getBuildingsFile());
            GeoJsonStore.setBuildings(root);
            results = parseResults(query, root);
        } else if (query.getType() == MetaQuery.QueryType.POINTS_OF_INTEREST) {
            root = JsonFileLoader.readJsonObject(FileServices.getPoisFile());
            GeoJsonStore.setPois(root);
            results = parseResults(query, root);
        } else if (query.getType() == MetaQuery.QueryType.BEACONS) {
            root = JsonFileLoader.readJsonObject(FileServices.getAssetsFile());
            GeoJsonStore.setBeacons(root);
            results = parseResults(query, root);
        }

        if (root != null && root.length() != 0) {
            handler.onStatus(new QueryStatus("SYNCHRONIZE_REPOSITORY", results));
        } else {
            handler.onStatus(new QueryStatus("ERROR", new ArrayList<>()));
        }
    }

    /**
     * The original query is kept for answering; the proxy only supplies the URL and the slot
     * identity.
     */
    private static void downloadDatabase(MetaQuery query) {
        MetaQuery proxy = copyProxyQuery(query);
        if (query.getType() == MetaQuery.QueryType.BUILDINGS) {
            // Filling the slot first makes isUpdating true for later queries of this type until
            // clearQuery runs.
            buildingsQuery = proxy;
        } else if (query.getType() == MetaQuery.QueryType.POINTS_OF_INTEREST) {
            poisQuery = proxy;
        } else {
            beaconsQuery = proxy;
        }
        HttpUrl url = buildUrl(proxy);
        BaseApiClient.setCachedValue(proxy, url.toString());
        final Request request = buildRequest(url, proxy);
        enqueueRequest(request, query, proxy);
    }

    /**
     * Creates the proxy query that downloads the whole database for the query's type.
     */
    private static MetaQuery copyProxyQuery(MetaQuery query) {
        MetaQuery.QueryType type = query.getType();
        MetaQuery copy;
        if (type == MetaQuery.QueryType.BUILDINGS) {
            // The API key goes in as names, which buildUrl sends as tags_any; the parser is
            // carried over so parseResults treats the download like the original query. Each call
            // builds a new object.
            copy = new MetaQuery.Builder(query.getContext(), MetaQuery.QueryType.BUILDINGS)
                    .setNames(query.getApiKey())
                    .setPath("proxy-buildings")
                    .setParser(query.getParser())
                    .build();
        } else if (type == MetaQuery.QueryType.POINTS_OF_INTEREST) {
            copy = new MetaQuery.Builder(query.getContext(), MetaQuery.QueryType.POINTS_OF_INTEREST)
                    .setNames(query.getApiKey())
                    .setPath("proxy-pois")
                    .setParser(query.getParser())
                    .build();
        } else {
            copy = new MetaQuery.Builder(query.getContext(), MetaQuery.QueryType.BEACONS)
                    .setNames(query.getApiKey())
                    .setPath("proxy-beacons")
                    .setParser(query.getParser())
                    .build();
        }
        return copy;
    }

    /**
     * Uses the query's own URI if set, otherwise the SDK base URI, with the type name appended.
     * getLastUpdated reads staleness under the proxy query's URL, the file store key of the
     * download.
     */
    private static HttpUrl buildUrl(MetaQuery query) {
        Uri baseUri = SdkConfig.getInstance().getBaseUri();
        if (query.getUri() != null) {
            baseUri = query.getUri();
        }
        String path = baseUri.getPath();
        // Leaves a relative path for addPathSegments.
        if (path.startsWith(File.separator)) {
            path = path.substring(1);
        }
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme(baseUri.getScheme())
                .host(baseUri.getHost())
                .addPathSegments(path)
                .addPathSegments(query.getTypeName());
        // -1 means the URI has no explicit port, so the scheme's default is used.
        if (baseUri.getPort() != -1) {
            builder.port(baseUri.getPort());
        }

        if (query.getLatitude() != null) {
            // Locale.US keeps '.' as the decimal mark; 52.5 becomes "52.50000000".
            builder.addQueryParameter("lat", String.format(Locale.US, "%.8f", query.getLatitude()));
        }
        if (query.getLongitude() != null) {
            builder.addQueryParameter("lon", String.format(Locale.US, "%.8f", query.getLongitude()));
        }
        if (query.getRadius() != null) {
            // Rounded to a whole number, e.g. 12.6 becomes "13".
            builder.addQueryParameter("radius", String.format(Locale.US, "%.0f", query.getRadius()));
        }

        double[] coords = query.getCoordinates();
        if (coords != null) {
            // Uses coords[0..3] in stored order, so the array needs at least four entries.
            builder.addQueryParameter("bbox", String.format(Locale.US, "%.8f,%.8f,%.8f,%.8f", coords[0], coords[1], coords[2], coords[3]));
        }

        String[] categories = query.getCategories();
        if (categories != null) {
            // Arrays are comma-joined, e.g. {"a","b"} gives "a,b"; the names array is sent as
            // tags_any.
            builder.addQueryParameter("assetTrackingIds", TextUtils.join(",", categories));
        }

        String[] tags = query.getTags();
        if (tags != null) {
            builder.addQueryParameter("tags_all", TextUtils.join(",", tags));
        }

        String[] names = query.getNames();
        if (names != null) {
            builder.addQueryParameter("tags_any", TextUtils.join(",", names));
        }

        String keyWord = query.getKeyword();
        if (keyWord != null) {
            builder.addQueryParameter("building", keyWord);
        }
        return builder.build();
    }

    private static void enqueueRequest(final Request request, final MetaQuery query, final MetaQuery proxy) {
        // Both callbacks run on OkHttp's thread; whatever they deliver goes out through
        // mainHandler.
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.warn("failed to load from meta: query=" + query + ", " + e);
                // The slot is freed and every pending query of this type gets the error.
                clearQuery(proxy);
                broadcastError(query, 104, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!ready) {
                    // The body is closed to release the connection even though the response is
                    // discarded. The type's slot is cleared so a later query can download again.
                    response.body().close();
                    clearQuery(proxy);
                    return;
                }

                String status = toStatus(response);
                if (status == "OK") {
                    try {
                        // The body can be read only once, so it is kept as a string for both the
                        // file and the JSON parse.
                        String body = response.body().string();
                        long bodySize = FileUtils.sizeOf(body);
                        // Round-trip time from OkHttp's send and receive timestamps.
                        long duration = response.receivedResponseAtMillis() - response.sentRequestAtMillis();
                        Logger.logRequest(query.getContext(), proxy.getId(), bodySize, duration, response.code());
                        NetworkStats.record(request.url().toString(), response.code(), bodySize, duration);

                        // Cleared before parsing, so a JSON error below leaves the slot already
                        // free.
                        clearQuery(proxy);

                        JSONObject root = new JSONObject(body);
                        // With features, the type's root, file, file store entry and store are
                        // updated before pending queries are answered. Without features, pending
                        // queries are answered from whatever the store already holds.
                        if (hasFeatures(root)) {
                            if (query.getType() == MetaQuery.QueryType.POINTS_OF_INTEREST) {
                                GeoJsonStore.setPois(root);
                            } else if (query.getType() == MetaQuery.QueryType.BUILDINGS) {
                                GeoJsonStore.setBuildings(root);
                            } else if (query.getType() == MetaQuery.QueryType.BEACONS) {
                                GeoJsonStore.setBeacons(root);
                            }
                            File file = fileFor(query, body);
                            saveCache(request.url(), file);
                            final List<VenueFeature> features = parseResults(query, root);
                            GeoJsonStore.getDataProvider().insertAll(features);
                            deliverPending(query);
                        } else {
                            Logger.warn("server returned no results: " + response);
                            deliverPending(query);
                        }
                        // Records the ETag and time for the request URL; getLastUpdated reads this
                        // entry to decide staleness. Recorded once the features are saved, so a
                        // query meanwhile is not answered from a cache that is still empty.
                        FileServices.getFileStore().put(request.url().toString(), null, getEtag(response), System.currentTimeMillis(), lastModifiedMillis(query));
                    } catch (JSONException e) {
                        // The slot was already cleared above; pending queries of this type get the
                        // error.
                        Logger.warn("invalid meta JSON: " + e);
                        broadcastError(query, 106, e.getMessage());
                    } catch (IOException e) {
                        // The body could not be read: the slot is freed and pending queries of
                        // this type get the failed request's status.
                        clearQuery(proxy);
                        broadcastError(query, 104, e.getMessage());
                    }
                } else if (status == "NOT_MODIFIED") {
                    long duration = response.receivedResponseAtMillis() - response.sentRequestAtMillis();
                    Logger.logRequest(query.getContext(), request.url().toString(), 0, duration, response.code());
                    NetworkStats.record(request.url().toString(), response.code(), 0, duration);

                    response.body().close();
                    clearQuery(proxy);

                    // deliver user cached results
                    List<VenueFeature> features;
                    try {
                        // The server reports the data unchanged, so the store is asked first.
                        features = GeoJsonStore.getDataProvider().findAll(query);
                    } catch (QueryException e) {
                        // A failing store query counts as empty and triggers the reload from the
                        // file.
                        features = new ArrayList<>();
                    }
                    if (features.isEmpty()) {
                        // data is missing, read it from the downloaded database file
                        if (query.getType() == MetaQuery.QueryType.BUILDINGS) {
                            File file = FileServices.getBuildingsFile();
                            saveCache(request.url(), file);
                            JSONObject root = JsonFileLoader.readJsonObject(file);
                            GeoJsonStore.setBuildings(root);
                            List<VenueFeature> newFeatures = parseResults(query, root);
                            GeoJsonStore.getDataProvider().insertAll(newFeatures);
                        } else if (query.getType() == MetaQuery.QueryType.POINTS_OF_INTEREST) {
                            File file = FileServices.getPoisFile();
                            saveCache(request.url(), file);
                            JSONObject root = JsonFileLoader.readJsonObject(file);
                            GeoJsonStore.setPois(root);
                            List<VenueFeature> newFeatures = parseResults(query, root);
                            GeoJsonStore.getDataProvider().insertAll(newFeatures);
                        } else if (query.getType() == MetaQuery.QueryType.BEACONS) {
                            File file = FileServices.getAssetsFile();
                            saveCache(request.url(), file);
                            JSONObject root = JsonFileLoader.readJsonObject(file);
                            GeoJsonStore.setBeacons(root);
                            List<VenueFeature> newFeatures = parseResults(query, root);
                            GeoJsonStore.getDataProvider().insertAll(newFeatures);
                        }
                        deliverPending(query);
                    } else {
                        // just check registered queries
                        deliverPending(query);
                    }
                } else {
                    // Any other status frees the slot and sends pending queries of this type the
                    // code from toErrorCode.
                    Logger.warn("failed to load from meta: query=" + query + ", response=" + response);
                    response.body().close();
                    clearQuery(proxy);
                    broadcastError(query, toErrorCode(status), "http response code: " + response.code());
                }
            }
        });
    }

    /**
     * Compares by identity, so once a later download has replaced a slot, an older proxy's
     * completion leaves that slot alone.
     */
    private static void clearQuery(MetaQuery query) {
        if (query == buildingsQuery) {
            buildingsQuery = null;
        } else if (query == poisQuery) {
            poisQuery = null;
        } else if (query == beaconsQuery) {
            beaconsQuery = null;
        }
    }

    private static void saveCache(HttpUrl url, File file) {
        // Uses the current time for both time fields of the entry.
        FileServices.getFileStore().put(url.toString(), file, null, System.currentTimeMillis(), System.currentTimeMillis());
    }

    private static boolean hasFeatures(JSONObject root) {
        // A collection with zero features counts as no result.
        JSONArray features = JsonUtils.getFeatures(root);
        return (features.length() > 0);
    }

    /**
     * Overwrites the type's file with the raw body and returns it; any other type throws.
     */
    private static File fileFor(MetaQuery query, String data) {
        if (query.getType() == MetaQuery.QueryType.BUILDINGS) {
            File file = FileServices.getBuildingsFile();
            FileUtils.writeText(file, data);
            return file;

        } else if (query.getType() == MetaQuery.QueryType.POINTS_OF_INTEREST) {
            File file = FileServices.getPoisFile();
            FileUtils.writeText(file, data);
            return file;

        } else if (query.getType() == MetaQuery.QueryType.BEACONS) {
            File file = FileServices.getAssetsFile();
            FileUtils.writeText(file, data);
            return file;
        }
        throw new IllegalArgumentException("Unknown MetaQuery type: " + query);
    }

    /**
     * Removes the type's file from the tile cache only; the feature store keeps its data.
     */
    private static void removeDatabaseFile(MetaQuery query) {
        if (query.getType() == MetaQuery.QueryType.BUILDINGS) {
            FileServices.getTileCache().remove(FileServices.getBuildingsFile());
        } else if (query.getType() == MetaQuery.QueryType.POINTS_OF_INTEREST) {
            FileServices.getTileCache().remove(FileServices.getPoisFile());
        } else if (query.getType() == MetaQuery.QueryType.BEACONS) {
            FileServices.getTileCache().remove(FileServices.getAssetsFile());
        }
    }

    private static List<VenueFeature> parseResults(MetaQuery query, JSONObject root) {
        List<VenueFeature> results;
        // Beacon queries without their own parser get the default beacon parser; other types use
        // the query's parser as given.
        if (query.getType() == MetaQuery.QueryType.BEACONS && query.getParser() == null) {
            results = FeatureParsers.parseFeatures(FeatureParsers.newBeaconParser(), root);
        } else {
            results = FeatureParsers.parseFeatures(query.getParser(), root);
        }
        return results;
    }

    /**
     * Answers only the exact request. The entry is removed even when no callback was found.
     */
    private static void dispatchResult(final ApiResponse response) {
        ResultCallback callback = pendingCallbacks.get(response.getRequest());
        if (callback != null) {
            mainHandler.post(() -> deliverResult(callback, response));
        }
        pendingCallbacks.remove(response.getRequest());
    }

    private static void broadcastError(MetaQuery query, int status, String message) {
        // Every pending query of the same type gets an error built for itself. ConcurrentHashMap's
        // iterator tolerates postResult removing entries during the loop.
        for (Map.Entry<MetaQuery, ResultCallback> entry : pendingCallbacks.entrySet()) {
            ResultCallback callback = entry.getValue();
            MetaQuery pending = entry.getKey();
            if (pending.getType() == query.getType()) {
                postResult(errorResponse(pending, status, message), callback);
            }
        }
    }

    private static void deliverPending(MetaQuery query) {
        for (Map.Entry<MetaQuery, ResultCallback> entry : pendingCallbacks.entrySet()) {
            ResultCallback callback = entry.getValue();
            MetaQuery pending = entry.getKey();
            if (pending.getType() == query.getType()) {
                try {
                    // Each pending query runs its own findAll, so queries of one type with
                    // different filters get different results. A failing query is logged and stays
                    // registered.
                    final List<VenueFeature> results = GeoJsonStore.getDataProvider().findAll(pending);
                    postResult(buildResponse(pending, results), callback);
                } catch (QueryException e) {
                    Logger.error(e);
                }
            }
        }
    }

    private static void postResult(final ApiResponse response, final ResultCallback callback) {
        if (callback != null) {
            mainHandler.post(() -> notifyResult(callback, response));
        }
        // The entry is removed at once on the calling thread; the callback itself runs later on
        // the main thread.
        pendingCallbacks.remove(response.getRequest());
    }

    private static void deliverResult(ResultCallback callback, ApiResponse response) {
        callback.onResult(response);
    }

    private static void notifyResult(ResultCallback callback, ApiResponse response) {
        callback.onResult(response);
    }

    private static boolean isUpdating(MetaQuery query) {
        // True while a proxy download for the query's type is in flight.
        return (query.getType() == MetaQuery.QueryType.BUILDINGS && buildingsQuery != null)
                || (query.getType() == MetaQuery.QueryType.POINTS_OF_INTEREST && poisQuery != null)
                || (query.getType() == MetaQuery.QueryType.BEACONS && beaconsQuery != null);
    }

    private static boolean isCacheStale(MetaQuery query) {
        // Example: a last update 25 hours ago gives 25 h > 24 h, so the cache is stale.
        return System.currentTimeMillis() - getLastUpdated(query) > cacheMaxAgeMillis;
    }

    /**
     * Read under the URL of the type's proxy download, which is where enqueueRequest stores it.
     */
    private static long getLastUpdated(MetaQuery query) {
        // The key must equal the URL downloadDatabase requests, so copyProxyQuery and buildUrl
        // determine both.
        String json = buildUrl(copyProxyQuery(query)).toString();
        return FileServices.getFileStore().getLastModified(json).getTime();
    }

    /**
     * Resolves the type's file in the tile cache; other types give null, which applyUpdate reports
     * as a missing file.
     */
    private static File getDatabaseFile(MetaQuery query) {
        if (query.getType() == MetaQuery.QueryType.BUILDINGS) {
            return FileServices.getTileCache().resolve(FileServices.getBuildingsFile());
        } else if (query.getType() == MetaQuery.QueryType.POINTS_OF_INTEREST) {
            return FileServices.getTileCache().resolve(FileServices.getPoisFile());
        } else if (query.getType() == MetaQuery.QueryType.BEACONS) {
            return FileServices.getTileCache().resolve(FileServices.getAssetsFile());
        }
        return null;
    }

    /**
     * @return whether a downloaded database file exists for the query's type
     */
    static boolean hasUpdateAvailable(MetaQuery query) {
        if (query.getType() == MetaQuery.QueryType.BUILDINGS) {
            return FileServices.getTileCache().exists(FileServices.getBuildingsFile());
        } else if (query.getType() == MetaQuery.QueryType.POINTS_OF_INTEREST) {
            return FileServices.getTileCache().exists(FileServices.getPoisFile());
        } else if (query.getType() == MetaQuery.QueryType.BEACONS) {
            return FileServices.getTileCache().exists(FileServices.getAssetsFile());
        }
        return false;
    }

    /**
     * Features keep their list order. On a JSONException the error is logged and the partly built
     * root is returned.
     */
    private static JSONObject toGeoJson(Context context, List<VenueFeature> features) {
        JSONObject root = new JSONObject();
        try {
            root.put("type", "FeatureCollection");
            JSONArray array = new JSONArray();
            for (VenueFeature feature : features) {
                array.put(feature.toJson());
            }
            root.put("features", array);
        } catch (JSONException e) {
            Logger.error(e);
        }
        return root;
    }

    public static void removeCallbacks(ResultCallback listener) {
        // Keys are collected first and removed afterwards; responses already posted to mainHandler
        // still reach the listener.
        ArrayList<MetaQuery> remove = new ArrayList<>();
        for (Map.Entry<MetaQuery, ResultCallback> entry : pendingCallbacks.entrySet()) {
            if (entry.getValue().equals(listener)) {
                remove.add(entry.getKey());
            }
        }
        for (MetaQuery query : remove) {
            pendingCallbacks.remove(query);
        }
    }

    /**
     * A coordinate needs both latitude and longitude, plus a radius and no bounding box. Without a
     * coordinate, a bounding box alone or no area filter passes, while a radius alone or a radius
     * with a box is rejected.
     */
    public static void validateQuery(MetaQuery query) throws MetaQueryException {
        if (query == null) {
            throw new MetaQueryException("Invalid MetaQuery.");
        }
        boolean hasCoordinate = (query.getLatitude() != null && query.getLongitude() != null);
        boolean hasRadius = (query.getRadius() != null);
        boolean hasBbox = (query.getCoordinates() != null);

        if (hasCoordinate) {
            if ((hasRadius && hasBbox) || (!hasRadius && hasBbox)) {
                throw new MetaQueryException("With coordinate, you must use radius instead of bounding box.");
            }
            if (!hasRadius) {
                throw new MetaQueryException("With coordinate, you must use radius.");
            }
        } else {
            if (hasBbox && hasRadius)
                throw new MetaQueryException("With bounding box, you must not use radius.");
            if (hasRadius && !hasBbox) {
                throw new MetaQueryException("With radius, you must set coordinate");
            }
        }
        // Only a negative radius is rejected here.
        if (query.getRadius() != null && query.getRadius() < 0) {
            throw new MetaQueryException("Radius cannot be 0 or less");
        }
    }

    private static void registerCallback(MetaQuery query, ResultCallback callback) {
        // A null callback is not registered, so a response built for that query is dispatched
        // nowhere.
        if (callback != null) {
            pendingCallbacks.put(query, callback);
        }
    }

    static void markReady() {
        ready = true;
    }

    /**
     * Thrown when the query is constructed wrongly, for example with both a coordinate
     * and a bounding box.
     */
    public static class MetaQueryException extends Exception {
        /**
         * The constructor is private, so only this class creates these exceptions.
         */
        private MetaQueryException(String message) {
            super(message);
        }
    }

    /**
     * All work is done in doInBackground; results reach the caller through callbacks, not
     * onPostExecute.
     */
    private static class MetaQueryTask extends AsyncTask<Void, Void, Void> {

        private final MetaQuery query;
        private final ResultCallback callback;

        private MetaQueryTask(MetaQuery query, ResultCallback callback) {
            this.query = query;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            runQuery(query, callback);
            return null;
        }
    }

    /**
     * Pairs a status string with the features behind it; toString logs only the result count.
     */
    private static class QueryStatus {

        private final String status;
        private final List<VenueFeature> results;

        @Override
        public String toString() {
            return ToStringHelper.describeNamed("StatusAndCache", this, "status=" + status, "results=" + results.size());
        }

        private QueryStatus(String status, List<VenueFeature> results) {
            this.status = status;
            this.results = results;
        }
    }

    /**
     * Separates queryOnline's decision from the action taken; a QueryException thrown here
     * propagates to runQuery.
     */
    private interface StatusHandler {
        void onStatus(QueryStatus status) throws QueryException;
    }

}
