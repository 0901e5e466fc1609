/*
 * Shared HTTP helpers for API clients built on one OkHttp client. buildRequest adds the key,
 * conditional and SDK identification headers. toStatus turns a response into a status string, and
 * toErrorCode turns that string into a numeric code. Other helpers consult the tile cache and the
 * file store. The static client is built once when the class initialises, with 30-second timeouts,
 * a network interceptor constructed with 100, and a pool keeping up to 10 idle connections for 5
 * minutes.
 */
package com.fenrelio.smart;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class BaseApiClient {
    protected static final OkHttpClient CLIENT;

    protected static String getEtag(Response r) {
        return getHeader(r, "ETag");
    }

    /**
     * The explicit cases are checked before the success test, so 204 and 304 get their own
     * statuses even though OkHttp counts 204 as successful. For example, 200 falls to the default
     * and yields OK, while 500 yields NETWORK_ERROR.
     */
    protected static final String toStatus(Response response) {
        int statusCode = response.code();

        switch (statusCode) {
            case 401:
            case 403:
                return "AUTHENTICATION_FAILED";
            case 404:
                return "NOT_FOUND";
            case 204:
                return "NO_CONTENT";
            case 304:
                return "NOT_MODIFIED";
            default:
                if (response.isSuccessful()) {
                    return "OK";
                } else {
                    return "NETWORK_ERROR";
                }
        }
    }

    /**
     * Header names are matched case-insensitively and the first match wins; a missing header gives
     * an empty string rather than null.
     */
    private static String getHeader(Response r, String name) {
        Headers headers = r.headers();
        for (int i = 0; i < headers.size(); i++) {
            if (headers.name(i).equalsIgnoreCase(name)) {
                return headers.value(i);
            }
        }
        return "";
    }

    /**
     * The options' end date (by default the file store's newExpiry()), stored as the expiry of a
     * download's cache entry; 0 when no end date is set.
     */
    protected static long lastModifiedMillis(SdkOptions options) {
        Date earliestTime = options.getEndDate();
        return earliestTime != null ? earliestTime.getTime() : 0L;
    }

    public static boolean isCacheable(HttpUrl url) {
        return FileServices.getTileCache().contains(url.toString());
    }

    /**
     * Without an end date the cached copy is treated as current; otherwise the end date is
     * compared with the file store's modification time for the URL.
     */
    protected static boolean isModifiedSince(SdkOptions options, HttpUrl url) {
        Date latestModified = options.getEndDate();
        if (latestModified != null) {
            Date cacheTime = FileServices.getFileStore().getModifiedDate(url.toString());
            return latestModified.after(cacheTime);
        } else {
            return false;
        }
    }

    /**
     * A null key fails fast with a RuntimeException before any network call. The stored token is
     * sent as If-None-Match only when it is non-empty, so the server can answer 304, which
     * toStatus maps to NOT_MODIFIED.
     */
    protected static Request buildRequest(HttpUrl url, SdkOptions options) {
        String appKey = options.getAppKey();
        if (appKey == null) {
            throw new RuntimeException("The application must specify a fenrelio api key in its manifest: <meta-data android:name=\"com.fenrelio.APIKEY\" android:value=\"mykey123\" />");
        }
        Request.Builder builder = new Request.Builder().get();
        builder.url(url);
        builder.header("Authorization", appKey);

        String eTag = options.getToken();
        if (eTag != null && !eTag.isEmpty()) {
            builder.addHeader("If-None-Match", eTag);
        }

        builder.addHeader("User-Agent", AgentInfo.getUserAgent(options.getContext()));
        builder.addHeader("X-Fenrelio-SDK", SdkInfo.getSdkName());
        builder.addHeader("X-Fenrelio-SDK-Version", SdkInfo.getSdkVersion());
        return builder.build();
    }

    protected static void setCachedValue(SdkOptions options, String responseString) {
        options.setToken(FileServices.getFileStore().getEtag(responseString));
    }

    /**
     * Maps AUTHENTICATION_FAILED to 101, NOT_FOUND and NO_CONTENT to 107, NETWORK_ERROR to 104,
     * and anything else, including OK and NOT_MODIFIED, to 108.
     */
    protected static int toErrorCode(String status) {
        if (status == "AUTHENTICATION_FAILED") {
            return 101;
        } else if (status == "NOT_FOUND" || status == "NO_CONTENT") {
            return 107;
        } else if (status == "NETWORK_ERROR") {
            return 104;
        } else {
            return 108;
        }
    }

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(30L, TimeUnit.SECONDS);
        builder.writeTimeout(30L, TimeUnit.SECONDS);
        builder.readTimeout(30L, TimeUnit.SECONDS);

        builder.addNetworkInterceptor(new ApiVersionInterceptor(100));

        builder.connectionPool(new ConnectionPool(10, 5, TimeUnit.MINUTES));

        CLIENT = builder.build();
    }
}
