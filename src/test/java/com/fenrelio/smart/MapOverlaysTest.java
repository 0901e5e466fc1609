/*
 * Puts a SmartMapFragment into a freshly built host activity and checks the overlay view that
 * covers the map, reading the overlay and its text anew from the fragment's view on every call.
 * The SDK is started through PositioningTestSdk, or once directly through FenrelioClient with a
 * rejected token, and offline state comes from the Robolectric ConnectivityManager shadow.
 * Location validity arrives either from SmartSdk.broadcastLocationValid or from the SDK's own
 * local broadcasts. tearDown destroys the activity, then stops the SDK and any server a test
 * started itself.
 */
package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenrelio.backend.BackendServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The overlays the map screen puts over the map: the SDK's start failure with its codes, a style
 * download failure with Retry, and the internet-required screen when no beacon id is valid and
 * there is no network; each goes away once the cause is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class MapOverlaysTest {
    /**
     * Gives the EID test its own venue copy, deleted after each test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final PositioningTestSdk sdk = new PositioningTestSdk();
    private ActivityController<MapTestHost.HostActivity> controller;
    private MapTestHost.HostActivity activity;
    private SmartMapFragment fragment;
    /**
     * Set only by the Retry test; tearDown stops it when not null.
     */
    private BackendServer restarted;

    @Before
    public void setUp() {
        // setup() takes the activity to the resumed state before each test.
        controller = Robolectric.buildActivity(MapTestHost.HostActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // The activity goes first so the map is torn down before the SDK it uses.
        controller.pause().stop().destroy();
        sdk.stop();
        if (restarted != null) {
            restarted.stop();
        }
    }

    @Test
    public void startFailureIsShownUntilAStartSucceeds() throws Exception {
        // The map is shown before any start, so the overlay follows the client's failure.
        showMap();
        // The venue's config with its client token replaced, so the start is refused.
        SdkConfig config = SdkConfig.newBuilderFromFile(new File(PositioningTestSdk.VENUE, "config.json"), "config.json")
                .setClientToken("not-a-token")
                .build();
        // onError may arrive off the test thread; waitFor polls this reference.
        AtomicReference<SdkLoadException> error = new AtomicReference<>();
        FenrelioClient.getInstance().start(activity, config, new LoadListener() {
            @Override
            public void onLoaded() {
            }

            @Override
            public void onError(SdkLoadException e) {
                error.set(e);
            }
        });
        MapTestHost.waitFor(() -> error.get() != null);
        MapTestHost.idleFor(500);
        assertEquals(View.VISIBLE, overlay().getVisibility());
        // Only the code is looked for in the overlay text, so the wording around it can change.
        assertTrue(overlayText().contains("-103"));

        // A later successful start clears the failure overlay.
        sdk.start(activity.getApplicationContext());
        MapTestHost.waitFor(() -> activity.events.contains("mapLoaded"));
        MapTestHost.idleFor(500);
        assertEquals(View.GONE, overlay().getVisibility());
    }

    @Test
    public void styleDownloadFailureOffersRetry() throws Exception {
        sdk.start(activity.getApplicationContext());
        // The server goes down after the SDK has started but before the map asks for its style, so
        // the style download fails.
        sdk.getServer().stop();
        showMap();
        // The failure is reported asynchronously, so the overlay is awaited.
        MapTestHost.waitFor(() -> overlay().getVisibility() == View.VISIBLE);
        View retry = overlay().findViewById(R.id.sp_fenrelio_map_loading_screen_button);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertTrue(overlayText().contains("download failed"));

        // A new server for the same venue; kept so tearDown stops it.
        restarted = BackendServer.start(80, PositioningTestSdk.VENUE);
        // Retry reloads the style from the server now running.
        retry.performClick();
        MapTestHost.waitFor(() -> activity.events.contains("mapLoaded"));
        MapTestHost.idleFor(500);
        assertEquals(View.GONE, overlay().getVisibility());
    }

    @Test
    public void noValidBeaconIdWithoutNetworkAsksForInternet() throws Exception {
        sdk.start(activity.getApplicationContext());
        showMap();
        MapTestHost.waitFor(() -> activity.events.contains("mapLoaded"));

        // With network the map stays as it is.
        SmartSdk.broadcastLocationValid(activity, false);
        MapTestHost.idleFor(500);
        assertEquals(View.GONE, overlay().getVisibility());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SmartSdk.broadcastLocationValid(activity, false);
        MapTestHost.idleFor(500);
        assertEquals(View.VISIBLE, overlay().getVisibility());
        assertEquals(activity.getString(R.string.sp_internet_required_body), overlayText());

        // The overlay's button dismisses it.
        overlay().findViewById(R.id.sp_fenrelio_map_loading_screen_button).performClick();
        MapTestHost.idleFor(500);
        assertEquals(View.GONE, overlay().getVisibility());
    }

    /**
     * With the health log's EID check on (flags 1|2|4|0x400), the guide's answer for the venue's
     * building reaches an app's receiver and the map: not valid while positioning has not loaded
     * the venue's beacons, so the map offline asks for internet; valid once location access lets
     * positioning load them.
     */
    @Test
    public void eidAnswersReachTheAppAndTheMap() throws Exception {
        List<String> statuses = new CopyOnWriteArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps just the short status names, so the checks compare against them.
                statuses.add(intent.getAction().replace("com.fenrelio.sdk.STATUS_LOCATION_", ""));
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        // One receiver is registered for each of the three actions.
        for (String status : new String[]{"VALID_EID", "NO_VALID_EID", "NDD_DOWNLOAD_FINISHED"}) {
            broadcasts.registerReceiver(receiver, new IntentFilter("com.fenrelio.sdk.STATUS_LOCATION_" + status));
        }
        // The venue is copied so the config edit below leaves the shared venue untouched.
        Path venue = PositioningTestSdk.copyVenue(folder.newFolder("venue").toPath());
        JSONObject config = new JSONObject(new String(Files.readAllBytes(venue.resolve("config.json")), StandardCharsets.UTF_8));
        // 1031 is 1 + 2 + 4 + 1024, the bits named in the test's comment.
        Files.write(venue.resolve("config.json"), config.put("flags", 1031).toString().getBytes(StandardCharsets.UTF_8));
        sdk.start(activity.getApplicationContext(), venue.toFile());
        showMap();
        MapTestHost.waitFor(() -> activity.events.contains("mapLoaded"));
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline only after the map has loaded, so loading is unaffected.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // The health log's rounds come a minute apart.
        MapTestHost.idleFor(60000);
        MapTestHost.waitFor(() -> statuses.contains("NO_VALID_EID"));
        MapTestHost.idleFor(500);
        assertEquals(View.VISIBLE, overlay().getVisibility());
        assertEquals(activity.getString(R.string.sp_internet_required_body), overlayText());

        // With location access the app asks for positioning, which loads the venue's beacons.
        PositioningTestSdk.allowPositioning();
        // An empty listener; the request alone makes positioning run.
        SteerLocationListener app = location -> { };
        SmartSdk.getCore().request(app);
        MapTestHost.waitFor(() -> statuses.contains("NDD_DOWNLOAD_FINISHED"));
        MapTestHost.idleFor(60000);
        MapTestHost.waitFor(() -> statuses.contains("VALID_EID"));
        // The request and receiver are removed so neither outlives the test.
        SmartSdk.getCore().removeRequest(app);
        broadcasts.unregisterReceiver(receiver);
        assertTrue(SmartSdk.isLocationValid());
    }

    /**
     * commitNow adds the fragment synchronously, so its view exists when overlay() is called.
     */
    private void showMap() {
        fragment = SmartMapFragment.newInstance();
        activity.getSupportFragmentManager().beginTransaction().add(MapTestHost.CONTAINER_ID, fragment).commitNow();
    }

    private View overlay() {
        return fragment.getView().findViewById(R.id.sp_map_overlay_screen);
    }

    private String overlayText() {
        return ((TextView) overlay().findViewById(R.id.fenrelio_map_loading_screen_text)).getText().toString();
    }
}
