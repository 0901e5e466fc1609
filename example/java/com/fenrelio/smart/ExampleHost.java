package com.fenrelio.smart;

import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrelio.backend.BackendServer;
import com.fenrelio.smart.listeners.MapEventListener;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host app's part, under Robolectric: an AppCompat activity with a MaterialComponents theme tries
 * SmartSDK.start (refused: licence), then begins behind that check at what SmartSDK.doStart calls,
 * FenrelioClient.start, against the local backend stand-in, waits for status 5, adds SmartMapFragment and
 * prints what comes back at each step. Run it with the README's start command; -Dexample.venue and
 * -Dexample.config give other input.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /** The host activity: a MaterialComponents theme and one container for the map. */
    public static class HostActivity extends AppCompatActivity implements MapEventListener {
        boolean mapLoaded;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_DarkActionBar);
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(android.R.id.content + 1);
            setContentView(container);
        }

        @Override
        public void onMapLoaded() {
            mapLoaded = true;
            print("map loaded");
        }

        @Override
        public void onVisibleFloorChanged(int floorId, String floorNumber) {
            print("visible floor: " + floorId + " (" + floorNumber + ")");
        }
    }

    static void print(String line) {
        System.out.println("[example] " + line);
    }

    /** A client token of JWT shape whose payload names the config file the loader is to find. */
    static String clientToken(String configName) throws Exception {
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        String header = Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8), flags);
        String payload = Base64.encodeToString(new JSONObject().put("cfg", configName).toString()
            .getBytes(StandardCharsets.UTF_8), flags);
        return header + "." + payload + ".example";
    }

    static void waitFor(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws Exception {
        File venue = new File(System.getProperty("example.venue", "stubs/venue"));
        File config = new File(System.getProperty("example.config", new File(venue, "config.json").getPath()));
        BackendServer server = BackendServer.start(80, venue);
        print("backend stand-in serving " + venue + " on port " + server.getPort());
        try {
            HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();

            try {
                SmartSDK.getInstance().start(activity, "any-token");
                print("SmartSDK.start accepted the token");
            } catch (UnauthorizedApiAccessRuntimeException e) {
                print("SmartSDK.start refused: " + e.getMessage());
            }

            // The client token's cfg claim names the config; the loader finds it in the app's files dir.
            Files.copy(config.toPath(), new File(activity.getFilesDir(), config.getName()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
            SdkConfig sdkConfig = SdkConfig.newBuilderFromFile(config, config.getName())
                .setClientToken(clientToken(config.getName()))
                .build();
            final SdkLoadException[] failure = new SdkLoadException[1];
            FenrelioClient.getInstance().start(activity, sdkConfig, new LoadListener() {
                @Override
                public void onLoaded() {
                    print("onLoaded, status " + FenrelioClient.getInstance().getStatus());
                }

                @Override
                public void onError(SdkLoadException e) {
                    failure[0] = e;
                    print("onError " + e.getErrorCode() + "/" + e.getReasonCode() + ": " + e.getMessage());
                }

                @Override
                public void onFinish() {
                    print("onFinish, status " + FenrelioClient.getInstance().getStatus());
                }
            });
            waitFor("status 5", () -> failure[0] != null || FenrelioClient.getInstance().getStatus() == 5);
            if (failure[0] != null) {
                throw failure[0];
            }
            print("started: status 5, config " + SdkConfig.getCurrent().getMapCode());

            SmartMapFragment fragment = SmartMapFragment.newInstance();
            activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content + 1, fragment).commitNow();
            waitFor("the map", () -> activity.mapLoaded);
            print("SmartMapFragment added: " + fragment.getView().getClass().getSimpleName());

            // What the map holds: a marker and a camera move through the fragment, read back from the map.
            fragment.addMarker(new SmartMapObject(60.1696, 24.9382, 0, "example-marker", "B1"));
            fragment.setCameraToObject("P-CAFE", "B1", 19, response -> print("camera to P-CAFE: " + response));
            fragment.getMapObject("example-marker", "B1", "MARKER",
                (object, response) -> print("marker example-marker: " + response + " " + object));
            final MapboxMap[] map = new MapboxMap[1];
            ((MapView) fragment.getView()).getMapAsync(mapboxMap -> map[0] = mapboxMap);
            waitFor("the camera", () -> map[0] != null && map[0].getCameraPosition().zoom == 19);
            Style style = map[0].getStyle();
            print("style loaded: " + style.isFullyLoaded() + ", " + style.getSources().size() + " sources, "
                + style.getLayers().size() + " layers");
            print("camera: " + map[0].getCameraPosition());
            print("markers: " + ((GeoJsonSource) style.getSource("marker")).querySourceFeatures(null).size());
        } finally {
            server.stop();
        }
    }
}
