package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static com.fenrelio.smart.PositioningTestSdk.clientToken;
import static com.fenrelio.smart.PositioningTestSdk.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.fenrelio.backend.BackendServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SDK start: the licence check refuses every token, and behind it FenrelioClient.start loads the
 * config named by the client token (from the app's files), runs the modules and reaches status 5
 * against the backend stand-in; SmartSDK's doStart does so with the token-only form's default
 * config asset and with the config-text form's text; a client token of the wrong shape as the
 * first start fails with -103, and a good one after it still starts with geofencing; a download
 * answered after shutdown is dropped; a start after a shutdown watches the network once; a config
 * without geocode, rooms or session URIs or without features builds; the language set through SmartSDK is read back by
 * PreferenceService.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static final File VENUE = new File("stubs/venue");

    private Context context;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SdkHolder.setListener(null);
        server = BackendServer.start(80, VENUE);
        // The client token's cfg claim names this file; the loader finds it in the files dir.
        Files.copy(new File(VENUE, "config.json").toPath(), new File(context.getFilesDir(), "config.json").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    @After
    public void tearDown() {
        FenrelioClient.getInstance().shutdown();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void smartSdkStartRefusesEveryToken() {
        assertThrows(UnauthorizedApiAccessRuntimeException.class,
                () -> SmartSDK.getInstance().start(context, clientToken("config.json")));
        assertThrows(UnauthorizedApiAccessRuntimeException.class,
                () -> SmartSDK.getInstance().start(context, "any-token"));
    }

    @Test
    public void startWithConfigFileReachesStatus5() throws Exception {
        AtomicBoolean loaded = start(clientToken("config.json"));

        assertTrue(loaded.get());
        assertEquals(5, FenrelioClient.getInstance().getStatus());
        SdkConfig current = SdkConfig.getCurrent();
        assertEquals("B1", current.getMapCode());
        assertEquals("live-sample-access-token", current.getAccessToken());
        assertEquals("http://api.eu.localhost/buildings", current.getBuildingsUri().toString());
        assertEquals("http://routing.eu.localhost/routing/all_routes", current.getAllRoutesUri().toString());
        // The buildings query queued before step 5 comes back from the backend as the floor fences.
        waitFor(() -> SdkHolder.getListener() instanceof FloorFenceTester);
    }

    @Test
    public void tokenOnlyFormStartsFromTheDefaultConfigAsset() throws Exception {
        // What start(context, token) goes on with behind the licence check.
        PositioningTestSdk.doStart(context, clientToken("config.json"), SdkConfig.newBuilder(context));

        assertEquals(5, startedStatus());
        assertEquals("B1", SdkConfig.getCurrent().getMapCode());
    }

    @Test
    public void tokenWithoutConfigNameStartsOnTheDefaultConfigAlone() throws Exception {
        // The loader's fallback: the modules start on the default config asset as it is.
        PositioningTestSdk.doStart(context, PositioningTestSdk.jwt("{\"sub\":\"someone\"}"), SdkConfig.newBuilder(context));

        assertEquals(5, startedStatus());
        // Its service URIs name the backend stand-in, whose buildings land in the file store.
        waitFor(() -> FileServices.getBuildingsFile().length() > 0);
    }

    @Test
    public void configTextFormStartsWithTheTextItWasGiven() throws Exception {
        String token = clientToken("text-config.json");
        String text = new String(Files.readAllBytes(new File(VENUE, "config.json").toPath()), StandardCharsets.UTF_8)
                .replace("\"sample-venue\"", "\"text-venue\"");
        // What start(context, token, configText) does before doStart: the text in the client token's cache folder.
        File file = new File(FileServices.getCacheDir(context, token, null), "text-config.json");
        FileUtils.writeText(file, text);
        PositioningTestSdk.doStart(context, token, SdkConfig.newBuilderFromFile(file, file.getName()));

        assertEquals(5, startedStatus());
        assertEquals("text-venue", SdkConfig.getCurrent().getProjectId());
    }

    @Test
    public void malformedClientTokenAsFirstStartFailsWith103ThenAGoodTokenStarts() throws Exception {
        // The first start of the process: geofencing's FenrelioManager is not made yet.
        Field instance = FenrelioManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AtomicReference<Object> failure = new AtomicReference<>();
        FenrelioClient.getInstance().getStateObservable().addObserver((o, arg) -> {
            if (arg instanceof SdkLoadException) {
                failure.set(arg);
            }
        });
        PositioningTestSdk.doStart(context, "not-a-token",
                SdkConfig.newBuilderFromFile(new File(VENUE, "config.json"), "config.json"));

        assertEquals(-103, ((SdkLoadException) failure.get()).getErrorCode());
        assertEquals(-1, FenrelioClient.getInstance().getStatus());

        PositioningTestSdk.doStart(context, clientToken("config.json"),
                SdkConfig.newBuilderFromFile(new File(VENUE, "config.json"), "config.json"));
        assertEquals(5, startedStatus());
        AtomicReference<String> response = new AtomicReference<>();
        SmartGeofenceManager.addGeofence("lobby", "B1", response::set);
        waitFor(() -> response.get() != null);
        assertEquals("SUCCESS", response.get());
    }

    @Test
    public void aDownloadAnsweredAfterShutdownIsDropped() throws Exception {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        server.stop();
        server = null;
        // Port 80 takes the downloads queued before step 5 and answers the first after the shutdown.
        try (ServerSocket held = new ServerSocket(80, 50, InetAddress.getLoopbackAddress())) {
            start(clientToken("config.json"));
            held.setSoTimeout(15000);
            try (Socket download = held.accept()) {
                FenrelioClient.getInstance().shutdown();
                BufferedReader request = new BufferedReader(new InputStreamReader(download.getInputStream(), StandardCharsets.UTF_8));
                while (!request.readLine().isEmpty()) {
                    // the request's head
                }
                byte[] body = "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"id\":\"f\",\"properties\":{},\"geometry\":{\"type\":\"Point\",\"coordinates\":[0,0]}}]}"
                        .getBytes(StandardCharsets.UTF_8);
                download.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: "
                        + body.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                download.getOutputStream().write(body);
                download.getOutputStream().flush();
            }
        }
        waitFor(() -> BaseApiClient.CLIENT.dispatcher().runningCallsCount() == 0);
        Thread.setDefaultUncaughtExceptionHandler(null);

        assertEquals(List.of(), uncaught);
    }

    @Test
    public void aStartAfterShutdownWatchesTheNetworkOnce() throws Exception {
        start(clientToken("config.json"));
        FenrelioClient.getInstance().shutdown();
        start(clientToken("config.json"));

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
    }

    @Test
    public void configWithoutGeocodeRoomsOrSessionUriBuilds() throws Exception {
        JSONObject json = sampleConfig();
        json.remove("geocodeUri");
        json.remove("roomsUri");
        json.remove("sessionUri");

        SdkConfig config = SdkConfig.fromJson(json, "config.json").build();
        assertNull(config.getBGeocodeUri());
        assertEquals("http://routing.eu.localhost/routing/all_routes", config.getAllRoutesUri().toString());
    }

    @Test
    public void configWithoutFeaturesHasNone() throws Exception {
        JSONObject json = sampleConfig();
        json.remove("features");

        assertEquals(0, SdkConfig.fromJson(json, "config.json").build().getFeatures().length());
    }

    @Test
    public void languageIsStoredAndReadBack() throws Exception {
        start(clientToken("config.json"));

        SmartSDK.getInstance().setLanguage("en_GB");
        assertEquals("en", PreferenceService.getLanguageProvider().getLabel());

        // A language the config does not support leaves the stored one.
        SmartSDK.getInstance().setLanguage("xx");
        assertEquals("en", PreferenceService.getLanguageProvider().getLabel());
    }

    private static JSONObject sampleConfig() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(VENUE, "config.json").toPath()), StandardCharsets.UTF_8));
    }

    private static int startedStatus() throws InterruptedException {
        waitFor(() -> FenrelioClient.getInstance().getStatus() == 5 || FenrelioClient.getInstance().getStatus() == -1);
        return FenrelioClient.getInstance().getStatus();
    }

    private AtomicBoolean start(String token) throws Exception {
        SdkConfig config = SdkConfig.newBuilderFromFile(new File(VENUE, "config.json"), "config.json")
                .setClientToken(token)
                .build();
        AtomicBoolean loaded = new AtomicBoolean();
        AtomicReference<SdkLoadException> error = new AtomicReference<>();
        FenrelioClient.getInstance().start(context, config, new LoadListener() {
            @Override
            public void onLoaded() {
                loaded.set(true);
            }

            @Override
            public void onError(SdkLoadException e) {
                error.set(e);
            }
        });
        waitFor(() -> loaded.get() || error.get() != null);
        if (error.get() != null) {
            throw error.get();
        }
        assertNotNull(SdkConfig.getCurrent());
        return loaded;
    }
}
