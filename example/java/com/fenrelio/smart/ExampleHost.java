package com.fenrelio.smart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenrelio.backend.BackendServer;
import com.fenrelio.smart.listeners.MapEventListener;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host app's part, under Robolectric: an AppCompat activity with a MaterialComponents theme tries
 * SmartSDK.start (refused: licence), makes a live login (queued), then begins behind that check at
 * SmartSDK's own doStart against the local backend stand-in, waits for status 5 and the login, adds a
 * geofence, adds SmartMapFragment and prints what comes back at each step. Run it with the README's start command; -Dexample.venue and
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
                SmartSDK.getInstance().start(activity, "any-token", config);
                print("SmartSDK.start accepted the token");
            } catch (UnauthorizedApiAccessRuntimeException e) {
                print("SmartSDK.start refused: " + e.getMessage());
            }

            // A live login made before the start: SmartSDK queues it until the SDK has loaded.
            LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
            final String[] live = new String[1];
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    live[0] = intent.getAction();
                    print("live broadcast " + intent.getAction() + ", status " + FenrelioClient.getInstance().getStatus());
                }
            };
            broadcasts.registerReceiver(receiver, new IntentFilter(SmartSDK.BROADCAST_LIVE_LOGIN));
            broadcasts.registerReceiver(receiver, new IntentFilter(SmartSDK.BROADCAST_LIVE_LOGOUT));
            JSONObject transmit = new JSONObject().put("id", "alice").put("password", "alice-pass")
                .put("groups", new JSONArray().put("staff"));
            SmartSDK.getInstance().loginToLive(activity, new JSONObject().put("transmit", transmit));
            print("loginToLive(alice) made at status " + FenrelioClient.getInstance().getStatus());

            final Object[] state = new Object[1];
            FenrelioClient.getInstance().getStateObservable().addObserver((observable, arg) -> {
                if (!(arg instanceof SdkConfig)) {
                    state[0] = arg;
                    print("client state: " + arg);
                }
            });
            // Behind the licence check, where SmartSDK goes on after it: its own private
            // doStart(context, clientToken, builder), reached here by reflection, standing in for
            // the licence only. The client token's cfg claim names the config; the loader finds it
            // in the app's files dir.
            Files.copy(config.toPath(), new File(activity.getFilesDir(), config.getName()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
            Method doStart = SmartSDK.class.getDeclaredMethod("doStart", Context.class, String.class, SdkConfig.Builder.class);
            doStart.setAccessible(true);
            doStart.invoke(SmartSDK.getInstance(), activity, clientToken(config.getName()),
                SdkConfig.newBuilderFromFile(config, config.getName()));
            waitFor("status 5", () -> state[0] != null);
            if (state[0] instanceof SdkLoadException) {
                throw (SdkLoadException) state[0];
            }
            print("started: status " + FenrelioClient.getInstance().getStatus() + ", config " + SdkConfig.getCurrent().getMapCode());
            waitFor("the live login", () -> live[0] != null);
            print("live logged in: " + LiveManager.getInstance().isLoggedIn());

            // Geofencing as the SDK set it up: a fence added by reference (places tagged "lobby").
            final String[] fence = new String[1];
            SmartGeofenceManager.addGeofence("lobby", "B1", response -> fence[0] = response);
            waitFor("the fence", () -> fence[0] != null);
            print("geofence lobby@B1: " + fence[0]);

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
