package com.fenrelio.smart;

import static com.fenrelio.smart.PositioningTestSdk.waitFor;

import android.content.Context;

import com.fenrelio.backend.BackendServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The data and places tests' side of the host: the backend stand-in on port 80 (started and
 * stopped on its own, so a test can take it away), and SDK starts behind the licence check
 * (PositioningTestSdk.load: sample config copied to the files dir, a JWT-shaped client token naming
 * it, SmartSDK's doStart), optionally with an offline bundle reference in the meta-data SP_OFFLINE_DATA.
 */
final class DataTestSdk {
    static final File VENUE = new File("stubs/venue");

    private BackendServer server;

    void startServer() throws IOException {
        server = BackendServer.start(80, VENUE);
    }

    void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Starts the SDK with the sample config; returns null once it has loaded, or its load error.
     */
    SdkLoadException start(Context context, String offlineBundle) throws Exception {
        return PositioningTestSdk.load(context, VENUE, offlineBundle);
    }

    /**
     * Shuts the SDK down (its shutdown stops the file services, so the next test's start makes its
     * file store in that test's own app folder; after a failed start shutdown does nothing, so they
     * are stopped here); an installed offline bundle's legacy mode (process-wide) is turned off.
     */
    void stop() {
        FenrelioClient.getInstance().shutdown();
        if (FileServices.isStarted()) {
            FileServices.stop();
        }
        GeoJsonStore.setLegacyEnabled(false);
        stopServer();
    }

    /**
     * Runs a meta query through MetaQueryCache and waits for its answer.
     */
    static ApiResponse query(MetaQuery query) throws InterruptedException {
        AtomicReference<ApiResponse> answer = new AtomicReference<>();
        MetaQueryCache.query(query, answer::set);
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    /**
     * GET on the backend stand-in (port 80): the body, or null for another status than 200.
     */
    static byte[] get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return readAll(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
