/*
 * Sends a JSON record with id, status and raw data as an asynchronous POST to the endpoint held by
 * SdkConfig, using one OkHttp client built once when the class loads. sendRawData builds the body,
 * resolves the URL through getGatewayUrl and enqueues the call. The result arrives later on an
 * OkHttp worker thread and is only logged, so callers get neither success nor failure back. When
 * the endpoint does not parse as an HTTP URL, nothing is sent and a warning is logged instead.
 */
package com.fenrelio.smart;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class AssetGatewayClient {
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Shared by every call so connections and threads are pooled; the network interceptor is
     * attached to every request this client sends.
     */
    private static final OkHttpClient httpClient;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.writeTimeout(10, TimeUnit.SECONDS);
        builder.writeTimeout(10, TimeUnit.SECONDS);
        builder.addNetworkInterceptor(new ApiVersionInterceptor(105));
        httpClient = builder.build();
    }

    /**
     * Returns as soon as the call is queued; a JSONException can only come from building the body,
     * before any network work starts.
     */
    static void sendRawData(String id, String status, String rawData) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("id", id);
        params.put("status", status);
        params.put("raw_data", rawData);
        HttpUrl url = getGatewayUrl();
        // HttpUrl.parse returns null for text that is not an http or https URL, such as a bare
        // host name, which leads to the warning branch.
        if (url != null) {
            Request request = new Request.Builder()
                    .header("Authorization", "YOUR_ACCESS_TOKEN")
                    .header("Content-Type", "application/json")
                    .post(RequestBody.create(JSON_MEDIA_TYPE, params.toString()))
                    .url(url)
                    .build();

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.logException(e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Runs for any HTTP status, including 4xx and 5xx; only transport failures
                    // reach onFailure.
                    Logger.logInfo("[GATEWAY]", "Data sent. Response from server: " +
                            response.body().string());
                }
            });
        } else {
            Logger.logWarning("Invalid Asset Gateway URL : "
                    + SdkConfig.getInstance().getEndpoint().toString());
        }
    }

    private static HttpUrl getGatewayUrl() {
        return HttpUrl.parse(SdkConfig.getInstance().getEndpoint().toString());
    }
}
