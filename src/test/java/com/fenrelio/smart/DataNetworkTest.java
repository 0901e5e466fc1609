package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.fenrelio.backend.BackendServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Data, cache and search: tag translation, meta queries answered by the server and then by
 * the fresh cache, conditional downloads, against the backend
 * stand-in on port 80 (the SDK drops ports; the config names hosts under *.localhost).
 */
@RunWith(RobolectricTestRunner.class)
public class DataNetworkTest {
    private static final File VENUE = new File("stubs/venue");

    private Context context;
    private SdkConfig config;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        config = SdkConfig.fromFile(new File(VENUE, "config.json"), null)
                .setBApiKey("header.e30.signature")
                .build();
        SdkConfig.setInstance(config);
        FileServices.init(context);
        FileServices.start(context, config);
        GeoJsonStore.init(context);
        server = BackendServer.start(80, VENUE);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        FileServices.stop();
    }

    @Test
    public void tagTranslatorTurnsTagsIntoKeywords() throws Exception {
        TagTranslator translator = new TagTranslator(context);
        waitFor(() -> !translator.translate("en", new String[]{"cafe"}).isEmpty());

        assertEquals("cafe|coffee|food|unknown", translator.translate("en", new String[]{"cafe", "unknown"}));
        // an unknown language keeps the tags
        assertEquals("cafe|wc", translator.translate("xx", new String[]{"cafe", "wc"}));
    }

    @Test
    public void poiFoundByLocalRefFromServerThenFromFreshCache() throws Exception {
        ApiResponse found = query("B1", "R-AURORA");
        assertTrue(found.isSuccess());
        assertEquals(1, found.getFeatures().size());
        assertEquals("Aurora", found.getFeatures().get(0).getTitle());

        ApiResponse missing = query("B1", "NO-SUCH-ROOM");
        assertTrue(missing.isSuccess());
        assertTrue(missing.getFeatures().isEmpty());

        // The download time is read back under the key it was stored under, so with the server
        // gone the fresh cache still answers.
        server.stop();
        server = null;
        ApiResponse cached = query("B1", "R-BOREALIS");
        assertTrue(String.valueOf(cached), cached.isSuccess());
        assertEquals("R-BOREALIS", cached.getFeatures().get(0).getLocalRef());
    }

    @Test
    public void staleQueryWithoutServerIsANetworkError() throws Exception {
        server.stop();
        server = null;
        ApiResponse response = query("B1", "R-AURORA");
        assertFalse(response.isSuccess());
        assertEquals(104, response.getStatusCode());
    }

    @Test
    public void secondDownloadGets304AndKeepsTheFile() throws Exception {
        File file = FileServices.getFileStore().getFile("rssi_corrections.json");
        FileRequest request = new FileRequest.Builder(context).setScheme("http").setHost("data.eu.localhost")
                .setPath("/general/rssi_corrections.json").setFile(file).build();
        DownloadQueue queue = new DownloadQueue();

        queue.getFile(request);
        String url = request.buildUrl();
        assertTrue(FileServices.getFileStore().getEtag(url) != null);
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("value"));

        // A 304 leaves the local copy as it is; a 200 would replace it.
        Files.write(file.toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        queue.getFile(new FileRequest.Builder(context).setScheme("http").setHost("data.eu.localhost")
                .setPath("/general/rssi_corrections.json").setFile(file).build());
        assertEquals("[]", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        queue.shutdown();
    }

    private ApiResponse query(String buildingRef, String localRef) throws InterruptedException {
        AtomicReference<ApiResponse> answer = new AtomicReference<>();
        MetaQuery query = new MetaQuery.Builder(context, MetaQuery.QueryType.POINTS_OF_INTEREST)
                .setKeyword(buildingRef)
                .setFilter(localRef)
                .build();
        MetaQueryCache.query(query, answer::set);
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
