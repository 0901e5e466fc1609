package com.fenrelio.smart;

import static com.fenrelio.smart.PositioningTestSdk.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenrelio.backend.BackendServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Venue data in the file store: the start's downloads and the engines' files through
 * FileServices (a second start gets 304s and keeps them), the offline bundle (installed, then a
 * start with no server; malformed or of another region refused; one that cannot be downloaded
 * leaves the venue data to the server), and MapServerController serving the style and what it
 * names (a font whose name has spaces too).
 */
@RunWith(RobolectricTestRunner.class)
public class DataDownloadTest {
    /** The z16 route tile (x * 2^16 + y) of the reception, as the router asks for it. */
    private static final String RECEPTION_TILE = "2444970521";
    /**
     * This is the B1 offline bundle on the stub's eu data host. Tests fetch it directly, pass it
     * to start, or rewrite its manifest.
     */
    private static final String BUNDLE_URL = "http://data.eu.localhost/bundle/B1.zip";

    /**
     * DataTestSdk owns both the stub server and the started SDK; one stop call in tearDown ends
     * both.
     */
    private final DataTestSdk sdk = new DataTestSdk();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        sdk.startServer();
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    @Test
    public void venueDataLandsInTheStoreAndASecondStartGets304s() throws Exception {
        assertNull(sdk.start(context, null));
        Map<String, byte[]> first = fetchVenueFiles();
        // Every fetched file must be non-empty, so a file that is present but has an empty body
        // still fails the test.
        for (Map.Entry<String, byte[]> file : first.entrySet()) {
            assertTrue(file.getKey(), file.getValue().length > 0);
        }
        assertTrue(new String(first.get("B1.ndd"), StandardCharsets.UTF_8).contains("\"beacons\""));

        // The counters are read after the client shuts down and before the second start, so the
        // checks below measure only the second start's traffic.
        FenrelioClient.getInstance().shutdown();
        long requests = NetworkStats.getRequestCount();
        long bytes = NetworkStats.getByteCount();
        assertNull(sdk.start(context, null));
        Map<String, byte[]> second = fetchVenueFiles();

        // Every file was asked for again and answered 304: no body came, the files stay.
        assertTrue(NetworkStats.getRequestCount() + " after " + requests, NetworkStats.getRequestCount() >= requests + 3);
        // The byte count is compared for exact equality, so one re-sent body fails the test. The
        // request count above only needs at least three new requests.
        assertEquals(bytes, NetworkStats.getByteCount());
        // Byte-for-byte equality shows that each stored copy was kept after its 304 and not
        // replaced.
        for (Map.Entry<String, byte[]> file : first.entrySet()) {
            assertArrayEquals(file.getKey(), file.getValue(), second.get(file.getKey()));
        }
    }

    @Test
    public void downloadsNeedAStartedSdkAndFailWithTheServersAnswer() throws Exception {
        // Before any start, the download fails with 109 without reaching the server.
        QueryException notStarted = downloadNdd("B1");
        assertEquals(109, notStarted.getErrorCode());

        assertNull(sdk.start(context, null));
        // An unknown venue is a 404, which the queue reports as 107 (nothing there).
        assertEquals(107, downloadNdd("no-such-venue").getErrorCode());
        // The SDK stays started here, so the failure comes from the network and not from the 109
        // not-started case.
        sdk.stopServer();
        // Without a stored copy an unreachable server is a network error.
        assertEquals(104, downloadNdd("B1").getErrorCode());
    }

    @Test
    public void offlineBundleLetsTheSdkStartWithoutTheServer() throws Exception {
        // The bundle is fetched while the server still runs and the server is then stopped, so
        // everything the start needs has to come from the zip.
        byte[] bundle = DataTestSdk.get(BUNDLE_URL);
        sdk.stopServer();
        File store = FileServices.getCacheDir(context, "B1", "sample-venue");
        Files.write(new File(store, "bundle.zip").toPath(), bundle);

        assertNull(sdk.start(context, "file://bundle.zip"));

        assertTrue(GeoJsonStore.isLegacyEnabled());
        assertTrue(FileServices.getFileStore().getFile("manifest.json").exists());
        // The server is down, so this POI lookup for R-AURORA in B1 can only be answered from the
        // bundle's installed data.
        ApiResponse room = DataTestSdk.query(new MetaQuery.Builder(context, MetaQuery.QueryType.POINTS_OF_INTEREST)
                .setKeyword("B1").setFilter("R-AURORA").build());
        assertTrue(String.valueOf(room), room.isSuccess());
        assertEquals("Aurora", room.getFeatures().get(0).getTitle());
        // The engines' files come from the bundle too.
        assertTrue(FileServices.getFileStore().getFile("B1.ndd").length() > 0);
        assertTrue(FileServices.getFileStore().getFile("all_routes").length() > 0);
        assertTrue(FileServices.getFileStore().getFile("vector-tiles/18/149231/75878.pbf").exists());
    }

    @Test
    public void downloadedBundleIsInstalled() throws Exception {
        // Given an http URL, the start downloads the bundle itself before installing it.
        assertNull(sdk.start(context, BUNDLE_URL));

        assertTrue(GeoJsonStore.isLegacyEnabled());
        File manifest = FileServices.getFileStore().getFile("manifest.json");
        assertEquals("B1", new JSONObject(new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8))
                .getString("mapCode"));
        assertTrue(FileServices.getFileStore().getFile("pois.json").length() > 0);
    }

    @Test
    public void bundleThatCannotBeDownloadedLeavesTheVenueDataToTheServer() throws Exception {
        // The stub has no such bundle, so the start fails with -102. A second start without a
        // bundle then still loads the venue data from the server.
        assertEquals(-102, sdk.start(context, "http://data.eu.localhost/bundle/none.zip").getErrorCode());

        assertNull(sdk.start(context, null));
        ApiResponse room = DataTestSdk.query(new MetaQuery.Builder(context, MetaQuery.QueryType.POINTS_OF_INTEREST)
                .setKeyword("B1").setFilter("R-AURORA").build());
        assertTrue(String.valueOf(room), room.isSuccess());
    }

    @Test
    public void malformedBundleIsRefused() throws Exception {
        File store = FileServices.getCacheDir(context, "B1", "sample-venue");
        // A zip with no manifest.json is refused with the same -102 as a bundle that can't be
        // downloaded.
        Files.write(new File(store, "bundle.zip").toPath(), zip(Map.of("readme.txt", "no manifest".getBytes())));

        SdkLoadException error = sdk.start(context, "file://bundle.zip");

        assertNotNull(error);
        assertEquals(-102, error.getErrorCode());
    }

    @Test
    public void bundleOfAnotherRegionIsRefused() throws Exception {
        // unzip keeps the entry order, so zip writes the entries back in the order the bundle had
        // them.
        Map<String, byte[]> entries = unzip(DataTestSdk.get(BUNDLE_URL));
        String manifest = new String(entries.get("manifest.json"), StandardCharsets.UTF_8);
        // Only the manifest's host changes, from the eu region to the us region. The start then
        // refuses the bundle with -200, and its message names the region.
        entries.put("manifest.json", manifest.replace(".eu.localhost", ".us.localhost").getBytes(StandardCharsets.UTF_8));
        File store = FileServices.getCacheDir(context, "B1", "sample-venue");
        Files.write(new File(store, "bundle.zip").toPath(), zip(entries));

        SdkLoadException error = sdk.start(context, "file://bundle.zip");

        assertNotNull(error);
        assertEquals(-200, error.getErrorCode());
        assertTrue(error.getMessage(), error.getMessage().contains("us"));
    }

    @Test
    public void mapServerServesTheStyleAndWhatItNames() throws Exception {
        assertNull(sdk.start(context, null));
        // The tiles, sprite and glyph URLs all point at the remote data host, and the glyph URL
        // also carries an access_token query.
        String style = "{\"version\":8,"
                + "\"sources\":{\"venue\":{\"type\":\"vector\",\"tiles\":[\"http://data.eu.localhost/vector-tiles/{z}/{x}/{y}.pbf\"]}},"
                + "\"sprite\":\"http://data.eu.localhost/style/sprites/sprite\","
                + "\"glyphs\":\"http://data.eu.localhost/style/fonts/{fontstack}/{range}.pbf?access_token=secret\","
                + "\"layers\":[]}";
        MapServerController controller = new MapServerController();
        AtomicReference<String> url = new AtomicReference<>();
        // The callback receives the local style URL asynchronously, which is why waitFor polls the
        // reference before anything is fetched.
        controller.start(style, "http://data.eu.localhost/", "http://data.eu.localhost/style", url::set);
        waitFor(() -> url.get() != null);
        try {
            // For a reported URL ending in /style, this gives the local server root with a
            // trailing slash, which the paths below are built on.
            String local = url.get().replace("/style", "/");
            assertEquals(local + "style", controller.getUrl());

            String served = new String(get(local + "style"), StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(served);
            // In the served style, the remote host is replaced by the local server; the glyphs
            // check shows that the access_token query is dropped as well.
            assertEquals(local + "vector-tiles/{z}/{x}/{y}.pbf",
                    json.getJSONObject("sources").getJSONObject("venue").getJSONArray("tiles").getString(0));
            assertEquals(local + "style/fonts/{fontstack}/{range}.pbf", json.getString("glyphs"));

            // The tile, sprite and font must come back byte-identical to the venue's own files.
            assertArrayEquals(venueFile("vector-tiles/18/149231/75878.pbf"), get(local + "vector-tiles/18/149231/75878.pbf"));
            assertArrayEquals(venueFile("style/sprites/sprite.json"), get(local + "style/sprites/sprite.json"));
            assertArrayEquals(venueFile("style/fonts/OpenSans-Regular/0-255.pbf"),
                    get(local + "style/fonts/OpenSans-Regular/0-255.pbf"));
            // The tile came through the file store.
            assertTrue(FileServices.getFileStore().getFile("/vector-tiles/18/149231/75878.pbf").exists());

            // An escaped ../ path under vector-tiles gets a 500 and not the file it names, while
            // an unknown tile gets a 204 with no body.
            assertEquals("HTTP/1.0 500 Internal Server Error", statusLine(local, "vector-tiles/%2e%2e/%2e%2e/urlcache.db"));
            assertEquals("HTTP/1.0 204 No Content", statusLine(local, "vector-tiles/18/1/1.pbf"));
        } finally {
            // The controller is stopped even when an assertion fails, so its server doesn't
            // outlive the test.
            controller.stop();
        }
    }

    @Test
    public void mapServerServesAFontWhoseNameHasSpaces() throws Exception {
        // The venue copy gains a font directory named with spaces, holding a copy of the
        // OpenSans-Regular range file.
        Path venue = PositioningTestSdk.copyVenue(Files.createTempDirectory("venue"));
        Path font = Files.createDirectories(venue.resolve("style/fonts/Open Sans Regular"));
        Files.copy(venue.resolve("style/fonts/OpenSans-Regular/0-255.pbf"), font.resolve("0-255.pbf"));
        sdk.stopServer();
        // The replacement server listens on port 80, the default for the http URLs without a port
        // that the start and the controller use.
        BackendServer server = BackendServer.start(80, venue.toFile());
        MapServerController controller = new MapServerController();
        try {
            assertNull(sdk.start(context, null));
            AtomicReference<String> url = new AtomicReference<>();
            // An empty style is enough here, because only the font path is fetched from the local
            // server.
            controller.start("{}", "http://data.eu.localhost/", "http://data.eu.localhost/style", url::set);
            waitFor(() -> url.get() != null);
            // The spaces go out as %20, and the controller has to decode them to find the
            // directory. The expected bytes are the OpenSans-Regular file because the new font is
            // a copy of it.
            assertArrayEquals(venueFile("style/fonts/OpenSans-Regular/0-255.pbf"),
                    get(url.get() + "/fonts/Open%20Sans%20Regular/0-255.pbf"));
        } finally {
            controller.stop();
            server.stop();
        }
    }

    /**
     * Downloads what the engines ask FileServices for (besides buildings, pois and all_routes,
     * which the start fetches): assets, the ndd, a route tile and the rssi corrections.
     */
    private Map<String, byte[]> fetchVenueFiles() throws Exception {
        // The BEACONS query has to succeed first, because the assets file read below is what it
        // stores.
        ApiResponse assets = DataTestSdk.query(new MetaQuery.Builder(context, MetaQuery.QueryType.BEACONS).build());
        assertTrue(String.valueOf(assets), assets.isSuccess());
        AtomicReference<Object> ndd = new AtomicReference<>();
        // The ndd and rssi files arrive through callbacks, while getTileFile returns its file
        // directly. The wait also covers all_routes, which the start fetches.
        FileServices.downloadNdd("B1", callback(ndd));
        AtomicReference<Object> rssi = new AtomicReference<>();
        FileServices.downloadRssiCorrections(callback(rssi));
        File tile = FileServices.getTileFile(RECEPTION_TILE);
        waitFor(() -> ndd.get() != null && rssi.get() != null && FileServices.getAllRoutesFile().exists());
        assertTrue(String.valueOf(ndd.get()), ndd.get() instanceof File);
        assertTrue(String.valueOf(rssi.get()), rssi.get() instanceof File);

        Map<String, byte[]> files = new LinkedHashMap<>();
        // The map is keyed by file name, so the first and second runs line up by name when
        // compared.
        for (File file : new File[]{FileServices.getBuildingsFile(), FileServices.getPoisFile(),
                FileServices.getAssetsFile(), FileServices.getAllRoutesFile(), (File) ndd.get(), tile, (File) rssi.get()}) {
            files.put(file.getName(), Files.readAllBytes(file.toPath()));
        }
        return files;
    }

    /**
     * The callback's result is cast to QueryException, so this suits only calls expected to fail;
     * a File result would throw ClassCastException.
     */
    private QueryException downloadNdd(String mapCode) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        FileServices.downloadNdd(mapCode, callback(result));
        waitFor(() -> result.get() != null);
        return (QueryException) result.get();
    }

    /**
     * Both outcomes go into the same reference, which waitFor polls for non-null; the caller tells
     * them apart by type.
     */
    private static QueryCallback<File> callback(AtomicReference<Object> result) {
        return new QueryCallback<File>() {
            @Override
            public void onResult(Query query, File file) {
                result.set(file);
            }

            @Override
            public void onError(Query query, QueryException e) {
                result.set(e);
            }
        };
    }

    private static byte[] venueFile(String path) throws Exception {
        return Files.readAllBytes(new File(DataTestSdk.VENUE, path).toPath());
    }

    private static byte[] get(String url) throws Exception {
        byte[] body = DataTestSdk.get(url);
        assertNotNull(url, body);
        return body;
    }

    /** The status line MapServerController answers a raw GET of path with. */
    private static String statusLine(String local, String path) throws Exception {
        java.net.URI uri = java.net.URI.create(local);
        // A plain socket sends the path exactly as written, with its percent escapes, and only the
        // first line of the reply is read.
        try (Socket socket = new Socket(uri.getHost(), uri.getPort())) {
            OutputStream out = socket.getOutputStream();
            out.write(("GET /" + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
        }
    }

    private static byte[] zip(Map<String, byte[]> entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the zip's central directory, so toByteArray is called
        // only after the try block.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static Map<String, byte[]> unzip(byte[] data) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // After getNextEntry, reading the ZipInputStream yields only the current entry's
                // data up to its end.
                entries.put(entry.getName(), DataTestSdk.readAll(zip));
            }
        }
        return entries;
    }
}
