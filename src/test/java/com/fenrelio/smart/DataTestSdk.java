package com.fenrelio.smart;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.fenrelio.backend.BackendServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The data and places tests' side of the host: the backend stand-in on port 80 (started and
 * stopped on its own, so a test can take it away), and SDK starts behind the licence check as
 * StartTest does them (sample config copied to the files dir, a JWT-shaped client token naming it,
 * FenrelioClient.start), optionally with an offline bundle reference as SP_OFFLINE_DATA gives it.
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
        Files.copy(new File(VENUE, "config.json").toPath(), new File(context.getFilesDir(), "config.json").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        SdkConfig config = SdkConfig.newBuilderFromFile(new File(VENUE, "config.json"), "config.json")
                .setClientToken(clientToken("config.json"))
                .setOfflineBundle(offlineBundle)
                .build();
        AtomicReference<Object> result = new AtomicReference<>();
        FenrelioClient.getInstance().start(context, config, new LoadListener() {
            @Override
            public void onLoaded() {
                result.set(Boolean.TRUE);
            }

            @Override
            public void onError(SdkLoadException e) {
                result.set(e);
            }
        });
        waitFor(() -> result.get() != null);
        return result.get() instanceof SdkLoadException ? (SdkLoadException) result.get() : null;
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

    private static String clientToken(String cfg) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String header = b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8));
        String payload = b64.encodeToString(("{\"cfg\":\"" + cfg + "\"}").getBytes(StandardCharsets.UTF_8));
        return header + "." + payload + ".c2ln";
    }

    /**
     * Idles the main looper until done holds (at most 15 s).
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
