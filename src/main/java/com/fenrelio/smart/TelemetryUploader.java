/*
 * Uploads stored telemetry records on a repeating timer. start posts a TelemetryFetchRunnable on
 * the main looper after transmissionInterval seconds, and it launches a TelemetrySendTask. When
 * the store has pending records, the task GETs a list from listsUri, turns its "kb" and "ub"
 * groups into record queries and pulls the matching records from the store. It then either hands
 * them to a job service (API 21 and up) or POSTs them to captureUri, and calls deleteBefore with
 * the query's timestamp once sending counts as done. onPostExecute schedules the next round, so
 * the cycle repeats until stop, and both task and runnable hold the uploader only weakly.
 */
package com.fenrelio.smart;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
class TelemetryUploader {
    /**
     * Holder class, so the shared client is built once, on first use, with 10-second connect,
     * write and read timeouts and the version interceptor.
     */
    static final class HttpClient {
        private static final OkHttpClient HTTP_CLIENT;

        static {
            OkHttpClient.Builder b = new OkHttpClient.Builder();
            b.connectTimeout(10, TimeUnit.SECONDS);
            b.writeTimeout(10, TimeUnit.SECONDS);
            b.readTimeout(10, TimeUnit.SECONDS);
            b.addNetworkInterceptor(new ApiVersionInterceptor(103));
            HTTP_CLIENT = b.build();
        }
    }

    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    private final TelemetryStore store;
    /**
     * Main-looper handler, so the runnable and therefore AsyncTask.execute run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private TelemetryConfig config;
    /**
     * Gate read by scheduleNext; only start sets it true.
     */
    private boolean running = false;
    private Context appContext;

    TelemetryUploader(Context context, TelemetryConfig config) {
        // Only the application context is kept, so the uploader does not hold an Activity.
        this.appContext = context.getApplicationContext();
        this.config = config;
        this.store = new TelemetryStore();
    }

    private void startUpload() {
        // A fresh task on each call, since an AsyncTask instance can execute only once.
        new TelemetrySendTask(this).execute();
    }

    private static class TelemetrySendTask extends AsyncTask<Void, Void, Void> {
        /**
         * Weak, so a pending task does not keep the uploader alive; if it was collected the task
         * does nothing and nothing is rescheduled.
         */
        private final WeakReference<TelemetryUploader> ownerRef;

        private TelemetrySendTask(TelemetryUploader uploader) {
            this.ownerRef = new WeakReference<>(uploader);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            final String originalName = Thread.currentThread().getName();
            // The worker thread is renamed for log readability and restored below.
            Thread.currentThread().setName(this.toString());

            final TelemetryUploader uploader = ownerRef.get();
            if (null != uploader) {
                // Skips the network round trip entirely when the store holds nothing.
                if (uploader.store.hasPendingRecords()) {
                    fetchList(uploader);
                } else {
                    Logger.debug("[ TLMTR ]", "Telemetry has nothing to send");
                }
            }

            Thread.currentThread().setName(originalName);

            return null;
        }

        /**
         * Returns true only for a successful HTTP status; failed statuses and IOException both
         * give false, and the response is closed on both status paths.
         */
        private boolean sendDirect(TelemetryUploader uploader, JSONArray array, String prettyBeacons)
                throws UnsupportedEncodingException {
            final HttpUrl requestUrl = uploader.getUploadUrl();
            final Request request = uploader.buildPostRequest(requestUrl, array);

            try {
                Response response = HttpClient.HTTP_CLIENT.newCall(request).execute();
                if (response.isSuccessful()) {
                    Logger.debug("[ TLMTR ]", "Telemetry package sent: "
                            + requestUrl.toString() + ", " + prettyBeacons);
                    response.close();
                    return true;
                } else {
                    Logger.error("failed to send Telemetry package: " + response);
                    response.close();
                    return false;
                }
            } catch (IOException ex) {
                Logger.error("failed to send Telemetry package: " + ex.getMessage());
                return false;
            }
        }

        private void fetchList(TelemetryUploader uploader) {
            HttpUrl fetchUrl = uploader.getFetchUrl();
            Request request = uploader.buildGetRequest(fetchUrl);
            try {
                Response response = HttpClient.HTTP_CLIENT.newCall(request).execute();
                if (response.isSuccessful()) {
                    // string() reads the whole body and closes it; the failure branch closes the
                    // response explicitly.
                    final String responseString = response.body().string();
                    processList(uploader, responseString);
                } else {
                    Logger.error("failed to fetch list: " + response);
                    response.close();
                }
            } catch (IOException ex) {
                Logger.logException(ex);
            }
        }

        private void processList(final TelemetryUploader uploader, String responseString) {
            try {
                JSONObject json = new JSONObject(responseString);
                // The same timestamp bounds the query and the later deletion.
                final long timeFilter = System.currentTimeMillis();
                final TelemetryStore.RecordQuery kb = parseKnownBeacons(json);
                final TelemetryStore.RecordQuery ub = parseUnknownBeacons(json);
                JSONArray jsonArray = uploader.store.queryRecords(timeFilter, kb, ub);
                String prettyBeacons = describeBeacons(jsonArray);
                // On API 21 and up, sendBatch reports true once the job is scheduled, so deletion
                // follows scheduling, not confirmed delivery.
                if (sendBatch(uploader, jsonArray, prettyBeacons)) {
                    uploader.store.deleteBefore(timeFilter);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.logException(e);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Logger.logException(e);
            }
        }

        private static TelemetryStore.RecordQuery parseUnknownBeacons(JSONObject json) {
            return parseBeaconGroup(json, "ub");
        }

        private static TelemetryStore.RecordQuery parseKnownBeacons(JSONObject json) {
            return parseBeaconGroup(json, "kb");
        }

        /**
         * A missing group gives an empty beacon list with enabled and use_filter both true. For
         * example, {"kb":{"beacons":["a","b"],"enabled":false}} gives ("kb", [a, b], false, true).
         * A JSON error is logged and the defaults kept, along with any beacons read before it.
         */
        private static TelemetryStore.RecordQuery parseBeaconGroup(JSONObject json, String key) {
            boolean enabled = true;
            boolean useFilter = true;
            ArrayList<String> beacons = new ArrayList<>();
            if (json.has(key)) {
                try {
                    final JSONObject obj = json.getJSONObject(key);
                    if (obj.has("beacons")) {
                        final JSONArray array = obj.getJSONArray("beacons");
                        for (int i = 0; i < array.length(); i++) {
                            beacons.add(array.getString(i));
                        }
                    }
                    enabled = obj.optBoolean("enabled", true);
                    useFilter = obj.optBoolean("use_filter", true);
                } catch (JSONException e) {
                    Logger.logException(e);
                    e.printStackTrace();
                }
            }
            return new TelemetryStore.RecordQuery(key, beacons, enabled, useFilter);
        }


        private boolean sendBatch(final TelemetryUploader uploader,
                                  final JSONArray array,
                                  final String prettyBeacons) throws UnsupportedEncodingException {
            boolean sentOk = false;

            // An empty array returns false, so nothing is deleted.
            if (array.length() > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {  //Android 5
                    scheduleJob(uploader, array.toString(), prettyBeacons);
                    // assume sent
                    sentOk = true;
                } else {
                    sentOk = sendDirect(uploader, array, prettyBeacons);
                }
            } else {
                Logger.debug("[ TLMTR ]", "Telemetry has nothing to send");
            }
            return sentOk;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private void scheduleJob(TelemetryUploader up, String data, String prettyBeacons) {
            // The bundle carries the URL parts, credentials, agent and payload, so the job service
            // can send without this uploader.
            PersistableBundle bundle = new PersistableBundle();
            bundle.putString("scheme", up.config.captureUri.getScheme());
            bundle.putString("host", up.config.captureUri.getHost());
            // Same leading-separator stripping as getUploadUrl.
            bundle.putString("path", stripLeadingSeparator(up.config.captureUri.getPath()));
            bundle.putString("token", up.config.apiKey);
            bundle.putString("id", up.config.userId);
            bundle.putString("agent", AgentInfo.getUserAgent(up.appContext));
            bundle.putString("data", data);
            bundle.putString("debug", prettyBeacons);
            TelemetryUploadJobService.schedule(up.appContext, bundle);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            final TelemetryUploader uploader = ownerRef.get();
            if (null != uploader) {
                // Reschedules after every run, whatever the outcome.
                uploader.scheduleNext();
            }
        }
    }

    private static class TelemetryFetchRunnable implements Runnable {
        private WeakReference<TelemetryUploader> ownerRef;

        private TelemetryFetchRunnable(TelemetryUploader uploader) {
            this.ownerRef = new WeakReference<>(uploader);
        }

        @Override
        public void run() {
            final TelemetryUploader uploader = ownerRef.get();
            if (null != uploader) {
                uploader.startUpload();
            }
        }
    }

    /**
     * On Android File.separator is "/", so "/v1/x" becomes "v1/x"; addPathSegments would otherwise
     * add an empty first segment. The path must not be null.
     */
    private static String stripLeadingSeparator(String path) {
        return path.startsWith(File.separator) ?
                path.substring(1) : path;
    }

    /**
     * Only scheme, host and path are copied; any port or query on captureUri is not used.
     * getFetchUrl does the same with listsUri.
     */
    private HttpUrl getUploadUrl() {
        return new HttpUrl.Builder()
                .scheme(config.captureUri.getScheme())
                .host(config.captureUri.getHost())
                .addPathSegments(stripLeadingSeparator(config.captureUri.getPath()))
                .build();
    }

    private HttpUrl getFetchUrl() {
        return new HttpUrl.Builder()
                .scheme(config.listsUri.getScheme())
                .host(config.listsUri.getHost())
                .addPathSegments(stripLeadingSeparator(config.listsUri.getPath()))
                .build();
    }

    private void scheduleNext() {
        // Clears any pending runnable first, so at most one is ever queued.
        handler.removeCallbacksAndMessages(null);
        if (running) {
            // transmissionInterval is in seconds; for example, 60 gives a delay of 60000 ms.
            handler.postDelayed(new TelemetryFetchRunnable(this), config.transmissionInterval * 1000);
        }
    }

    /**
     * The first upload comes one interval after start, not at once; calling start again only
     * restarts the timer.
     */
    void start() {
        running = true;
        scheduleNext();
    }

    /**
     * A task already running still finishes, but its onPostExecute posts nothing because running
     * is false.
     */
    void stop() {
        running = false;
        handler.removeCallbacksAndMessages(null);
    }

    private Request buildGetRequest(HttpUrl url) {
        return new Request.Builder()
                .get()
                .header("x-api-key", config.apiKey)
                .header("User-Agent", AgentInfo.getUserAgent(appContext))
                .url(url)
                .get()
                .build();
    }

    /**
     * Builds a debug summary only when debug logging is on, otherwise "". For example,
     * [{"type":"t1","beacon":"b1"},{"type":"t2"}] gives "[t1/b1,t2]". An element that throws is
     * skipped.
     */
    private static String describeBeacons(JSONArray array) {
        if (Logger.isDebugEnabled()) {
            StringBuffer bf = new StringBuffer();
            bf.append("[");
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject obj = array.getJSONObject(i);
                    bf.append(obj.getString("type"));
                    if (obj.has("beacon")) {
                        String beaconId = obj.getString("beacon");
                        bf.append(File.separator).append(beaconId);
                    }
                    if (i < array.length() - 1) {
                        bf.append(",");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            bf.append("]");
            return bf.toString();
        } else {
            return "";
        }
    }

    /**
     * The initial get() is replaced by post(); the timestamp header is taken when the request is
     * built, and the body is the JSON array as UTF-8 JSON.
     */
    private Request buildPostRequest(HttpUrl url, JSONArray data) {
        return new Request.Builder()
                .get()
                .header("X-User-Timestamp", String.valueOf(System.currentTimeMillis()))
                .header("x-api-key", config.apiKey)
                .header("X-User-Id", config.userId)
                .header("X-Device-Model", Build.MODEL)
                .header("User-Agent", AgentInfo.getUserAgent(appContext))
                .header("X-Fenrelio-SDK", SdkInfo.getSdkName())
                .header("X-Fenrelio-SDK-Version", SdkInfo.getSdkVersion())
                .post(RequestBody.create(JSON_MEDIA_TYPE, data.toString()))
                .url(url)
                .build();
    }

    /**
     * Reflects only the start and stop flag, not whether a send task is in progress.
     */
    boolean isRunning() {
        return running;
    }
}
