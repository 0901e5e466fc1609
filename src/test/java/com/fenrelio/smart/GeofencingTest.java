package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.fenrelio.smart.listeners.FenceEventListener;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Geofencing through SmartGeofenceManager on a started SDK: fences fetched by reference from the
 * backend stand-in, the app's FenceEventListener told of entering and leaving as fixes move in and
 * out, a fence added again after the monitor is cleared, automatic fences from the config's patterns,
 * hit test and removal, and a beaconfence that a scanned beacon enters and leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofencingTest {
    /** Inside the sample venue's lobby polygon (tagged "lobby", in B1 on floor 0: stubs/venue/pois.json). */
    private static final double[] IN_LOBBY = {60.1696, 24.9382};
    /** Inside the cafe next to it (tagged "cafe", feature id poi-cafe). */
    private static final double[] IN_CAFE = {60.1696, 24.93875};
    /** North of the lobby, still in the building. */
    private static final double[] OUTSIDE = {60.1699, 24.9382};

    private final PositioningTestSdk sdk = new PositioningTestSdk();
    private Application context;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final FenceEventListener listener = new FenceEventListener() {
        @Override
        public void onGeofenceEnter(String id, String payload) {
            events.add("enter " + id + "@" + payload);
        }

        @Override
        public void onGeofenceExit(String id, String payload) {
            events.add("exit " + id + "@" + payload);
        }

        @Override
        public void onBeaconfenceEnter(String requestId) {
            events.add("beacon enter " + requestId);
        }

        @Override
        public void onBeaconfenceExit(String requestId) {
            events.add("beacon exit " + requestId);
        }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        PositioningTestSdk.allowPositioning();
        // FenrelioManager lives as long as the process, and its beaconfence poll on the main
        // looper with it; every test here is a fresh process (and main looper), so it gets its own.
        Field instance = FenrelioManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // SmartSDK's doStart sets geofencing up (continueLoading) as the client starts.
        sdk.start(context);
    }

    @After
    public void tearDown() {
        try {
            SmartGeofenceManager.removeListener(listener);
        } finally {
            sdk.stop();
        }
    }

    @Test
    public void fenceByReferenceReportsEnterAndExitAsFixesMoveInAndOut() throws Exception {
        List<Integer> transitions = new CopyOnWriteArrayList<>();
        FenrelioManager.getInstance(context).addListener(event -> transitions.add(event.getTransition()));
        SmartGeofenceManager.addListener(listener);
        assertEquals("SUCCESS", addGeofence("lobby", "B1"));

        feed(OUTSIDE);
        feed(IN_LOBBY);
        PositioningTestSdk.waitFor(() -> events.size() == 1);
        feed(OUTSIDE);
        // each event is posted to the listeners one after the other: wait for both to have it
        PositioningTestSdk.waitFor(() -> events.size() == 2 && transitions.size() == 3);

        assertEquals(List.of("enter lobby@B1", "exit lobby@B1"), events);
        // Coming in gives ENTER and, with no loitering delay, DWELL on the same fix (the monitor
        // hands a fix's events over dwell first); the app hears of it at DWELL. Leaving gives EXIT.
        assertEquals(List.of(GeofenceTransition.DWELL, GeofenceTransition.ENTER, GeofenceTransition.EXIT), transitions);
    }

    @Test
    public void fenceAddedAgainAfterClearAllReportsItsTransitions() throws Exception {
        assertEquals("SUCCESS", addGeofence("lobby", "B1"));
        // the module start clears the monitor; the fence is then added again
        FenrelioManager.getInstance(context).start();
        SmartGeofenceManager.addListener(listener);
        assertEquals("SUCCESS", addGeofence("lobby", "B1"));

        feed(OUTSIDE);
        feed(IN_LOBBY);
        PositioningTestSdk.waitFor(() -> events.size() == 1);
        assertEquals(List.of("enter lobby@B1"), events);
    }

    @Test
    public void automaticFencesComeFromTheConfigPatterns() throws Exception {
        SmartGeofenceManager.addListener(listener);
        SdkConfig config = SdkConfig.newBuilderFromFile(new File(PositioningTestSdk.VENUE, "config.json"), "config.json")
                .setAutoGeofencePatterns("caf.*")
                .build();
        SmartGeofenceManager.setSdkConfig(config);
        SmartMapObject inCafe = new SmartMapObject(IN_CAFE[0], IN_CAFE[1], 0, null, "B1");
        PositioningTestSdk.waitFor(() -> !SmartGeofenceManager.hitTest(inCafe).isEmpty());

        // only the place tagged "cafe" became a fence, named by its feature id
        assertEquals(List.of("Harbour Cafe"), SmartGeofenceManager.hitTest(inCafe));
        assertEquals(List.of(), SmartGeofenceManager.hitTest(new SmartMapObject(IN_LOBBY[0], IN_LOBBY[1], 0, null, "B1")));
        feed(IN_CAFE);
        PositioningTestSdk.waitFor(() -> events.size() == 1);
        assertEquals(List.of("enter Harbour Cafe@poi-cafe"), events);
    }

    @Test
    public void hitTestFindsTheFenceOnItsFloorUntilItIsRemoved() throws Exception {
        assertEquals("SUCCESS", addGeofence("lobby", "B1"));
        // a reference no place of the building is tagged with
        assertEquals("OBJECT_NOT_FOUND", addGeofence("lobby", "B2"));

        assertEquals(List.of("Lobby"), SmartGeofenceManager.hitTest(new SmartMapObject(IN_LOBBY[0], IN_LOBBY[1], 0, null, "B1")));
        assertEquals(List.of(), SmartGeofenceManager.hitTest(new SmartMapObject(IN_LOBBY[0], IN_LOBBY[1], 1, null, "B1")));
        assertEquals(List.of(), SmartGeofenceManager.hitTest(new SmartMapObject(OUTSIDE[0], OUTSIDE[1], 0, null, "B1")));

        SmartGeofenceManager.removeGeofence("lobby", "B1");
        SmartGeofenceManager.addListener(listener);
        feed(OUTSIDE);
        feed(IN_LOBBY);
        assertEquals(List.of(), SmartGeofenceManager.hitTest(new SmartMapObject(IN_LOBBY[0], IN_LOBBY[1], 0, null, "B1")));
        assertEquals(List.of(), events);
    }

    @Test
    public void beaconfenceEntersOnAStrongBeaconAndExitsOnAWeakOne() throws Exception {
        SmartGeofenceManager.addListener(listener);
        AtomicReference<String> response = new AtomicReference<>();
        // the reception's beaconfence asset names beacon BCN-G-1; within 3 m, no loitering delay
        SmartGeofenceManager.addBeaconfence("BCN-G-1", 3, 0, response::set);
        PositioningTestSdk.waitFor(() -> response.get() != null);
        assertEquals("SUCCESS", response.get());

        scanUntil(-50, () -> events.size() == 1);
        scanUntil(-85, () -> events.size() == 2);
        assertEquals(List.of("beacon enter BCN-G-1", "beacon exit BCN-G-1"), events);
    }

    private String addGeofence(String localRef, String buildingRef) throws Exception {
        AtomicReference<String> response = new AtomicReference<>();
        SmartGeofenceManager.addGeofence(localRef, buildingRef, response::set);
        PositioningTestSdk.waitFor(() -> response.get() != null);
        return response.get();
    }

    /**
     * Hands an indoor fix on floor 0 of B1 to the positioning core, which passes it to its
     * listeners (the geofence monitor among them), then lets the monitor thread take it.
     */
    private static void feed(double[] latLng) throws InterruptedException {
        SteerLocation fix = LocationFactory.create("Fenrelio", latLng[0], latLng[1], "B1", 0);
        fix.setAccuracy(3f);
        fix.setTime(System.currentTimeMillis());
        ((PositioningManager) SmartSdk.getCore()).onLocationChanged(fix);
        // the default request lets a fix through 700 ms after the last one
        Thread.sleep(750);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Hands advertisements of beacon BCN-G-1 (iBeacon major 100, minor 1 of the sample venue) at
     * the RSSI to the scan callbacks the SDK registered until done holds, letting the main looper
     * run the beaconfence poll.
     */
    private void scanUntil(int rssi, BooleanSupplier done) throws InterruptedException {
        assertTrue("timed out: " + events, PositioningTestSdk.scanUntil(100, 1, rssi, done));
    }
}
