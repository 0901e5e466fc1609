package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenrelio.backend.BackendServer;
import com.fenrelio.smart.listeners.LiveObjectListener;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Live, with the SDK started behind the licence check against the backend stand-in: the app logs
 * in through SmartSDK (LOGIN broadcast; a refused login sends LOGOUT), its fixes reach the backend
 * and other users' devices (a second LiveClient) except from inside a forbidden geofence, logout
 * sends LOGOUT; the others' positions reach the map's LiveObjectListener; the login answer
 * survives the search's person loader being replaced; an expired session logs in again, at most
 * twice in a row; keep-alives keep a recent fix alive; room occupancy follows the positions; a
 * null live configuration stops the live service; a base URI with a port is logged in at that port;
 * a stopped person loader takes its persons out of the search store; an occupancy failure without
 * a callback is dropped. Fixes are handed to PositioningManager as its location source does.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    /** Inside room R-AURORA (floor 1 of B1) of the sample venue. */
    private static final double AURORA_LAT = 60.1699;
    private static final double AURORA_LNG = 24.93825;
    /** Inside room R-BOREALIS, next to it. */
    private static final double BOREALIS_LAT = 60.1699;
    private static final double BOREALIS_LNG = 24.93875;

    private final DataTestSdk sdk = new DataTestSdk();
    private BackendServer server;
    private MapTestHost host;
    private Context context;
    private final List<String> broadcasts = new CopyOnWriteArrayList<>();
    private final List<LiveClient> devices = new ArrayList<>();

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };

    private void start() throws Exception {
        sdk.startServer();
        startSdk();
    }

    private void startSdk() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SdkLoadException error = sdk.start(context, null);
        if (error != null) {
            throw error;
        }
        listenToBroadcasts();
    }

    private void listenToBroadcasts() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.registerReceiver(receiver, new IntentFilter(SmartSDK.BROADCAST_LIVE_LOGIN));
        manager.registerReceiver(receiver, new IntentFilter(SmartSDK.BROADCAST_LIVE_LOGOUT));
    }

    @After
    public void tearDown() {
        for (LiveClient device : devices) {
            device.setEnabled(false);
        }
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
        if (host != null) {
            host.stop();
        } else {
            sdk.stop();
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void loggedInFixReachesOtherUsersAndLogoutEndsIt() throws Exception {
        start();
        SmartSDK.getInstance().loginToLive(context, liveJson("alice", "alice-pass", "staff"));
        waitFor(() -> broadcasts.contains(SmartSDK.BROADCAST_LIVE_LOGIN));
        assertTrue(LiveManager.getInstance().isLoggedIn());

        Feed bob = new Feed();
        device("bob", "bob-pass", "staff").subscribe(bob);
        fix(AURORA_LAT, AURORA_LNG, 1);

        waitFor(() -> bob.person("alice") != null);
        JSONObject alice = bob.person("alice");
        JSONArray coordinates = alice.getJSONObject("geometry").getJSONArray("coordinates");
        assertEquals(AURORA_LNG, coordinates.getDouble(0), 1e-9);
        assertEquals(AURORA_LAT, coordinates.getDouble(1), 1e-9);
        assertEquals(1, alice.getJSONObject("properties").getInt("layerIndex"));
        assertEquals("B1", alice.getJSONObject("properties").getString("buildingRef"));

        SmartSDK.getInstance().logoutFromLive(context);
        assertFalse(LiveManager.getInstance().isLoggedIn());
        waitFor(() -> broadcasts.contains(SmartSDK.BROADCAST_LIVE_LOGOUT));
        // The backend forgets a logged-out user: the next poll no longer has her.
        bob.messages.clear();
        waitFor(() -> !bob.messages.isEmpty() && bob.person("alice") == null);
    }

    @Test
    public void refusedLoginBroadcastsLogout() throws Exception {
        start();
        SmartSDK.getInstance().loginToLive(context, liveJson("alice", "not-her-password", "staff"));
        waitFor(() -> broadcasts.contains(SmartSDK.BROADCAST_LIVE_LOGOUT));
        assertFalse(broadcasts.contains(SmartSDK.BROADCAST_LIVE_LOGIN));
        assertFalse(LiveManager.getInstance().isLoggedIn());
    }

    @Test
    public void positionInAForbiddenGeofenceIsNotShared() throws Exception {
        start();
        JSONObject json = liveJson("alice", "alice-pass", "staff");
        json.getJSONObject("transmit").put("geofences",
                new JSONObject().put("forbidden", new JSONArray().put("R-AURORA")));
        SmartSDK.getInstance().loginToLive(context, json);
        waitFor(() -> broadcasts.contains(SmartSDK.BROADCAST_LIVE_LOGIN));
        Feed bob = new Feed();
        device("bob", "bob-pass", "staff").subscribe(bob);

        fix(BOREALIS_LAT, BOREALIS_LNG, 1);
        waitFor(() -> bob.person("alice") != null);
        awaitFixInterval();
        fix(AURORA_LAT, AURORA_LNG, 1);
        waitFor(() -> bob.person("alice") == null);
    }

    @Test
    public void othersReachTheMapsLiveObjectListener() throws Exception {
        host = new MapTestHost().start();
        context = host.activity.getApplicationContext();
        listenToBroadcasts();
        List<String> events = new CopyOnWriteArrayList<>();
        host.fragment.setLiveObjectListener(new LiveObjectListener() {
            @Override
            public void onLiveObjectAppeared(String id) {
                events.add("appeared " + id);
            }

            @Override
            public void onLiveObjectUpdated(String id, String name, String status) {
                events.add("updated " + id + " " + name + " " + status);
            }

            @Override
            public void onLiveObjectDisappeared(String id) {
                events.add("disappeared " + id);
            }
        });
        SmartSDK.getInstance().loginToLive(context, liveJson("alice", "alice-pass", "staff"));
        waitFor(() -> broadcasts.contains(SmartSDK.BROADCAST_LIVE_LOGIN));

        LiveClient bob = device("bob", "bob-pass", "staff");
        fix(AURORA_LAT, AURORA_LNG, 1);
        waitFor(() -> events.contains("appeared bob"));

        host.fragment.setLiveObjectInfo("bob", "Bob B.", "allowed");
        assertTrue(events.toString(), events.contains("updated bob Bob B. allowed"));

        bob.logout(null);
        waitFor(() -> events.contains("disappeared bob"));
        // The user's own position is not among the live objects.
        assertFalse(events.toString(), events.contains("appeared alice"));
    }

    @Test
    public void loginAnswerOutlivesTheSearchsPersonLoaderBeingReplaced() throws Exception {
        start();
        LiveService live = LiveManager.getInstance();
        SmartSDK.getInstance().loginToLive(context, liveJson("alice", "alice-pass", "staff"));
        // The session is stored and the answer posted; before the main looper handles it, the
        // search store is filled again and its live person loader replaced (as SdkLoader does).
        long end = System.currentTimeMillis() + 15000;
        while (!live.isLoggedIn() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        SuggestionManager.setFeatureLoader(new PersonFeatureLoader(new ArrayList<>()));

        waitFor(() -> broadcasts.contains(SmartSDK.BROADCAST_LIVE_LOGIN));
    }

    @Test
    public void expiredSessionLogsInAgainAtMostTwiceInARow() throws Exception {
        start();
        SmartSDK.getInstance().loginToLive(context, liveJson("alice", "alice-pass", "staff"));
        waitFor(() -> broadcasts.contains(SmartSDK.BROADCAST_LIVE_LOGIN));
        LiveService live = LiveManager.getInstance();
        Feed bob = new Feed();
        device("bob", "bob-pass", "staff").subscribe(bob);

        // Her session ends elsewhere; the next fix finds it expired and she logs in again, so
        // her fixes reach the others once more.
        endSessionsOf("alice", "alice-pass");
        fix(AURORA_LAT, AURORA_LNG, 1);
        awaitRelogin(live);
        awaitFixInterval();
        fix(AURORA_LAT, AURORA_LNG, 1);
        waitFor(() -> bob.person("alice") != null);

        // A successful send resets the count: two more expiries in a row still log in again, the
        // third logs out.
        for (int expiry = 1; expiry <= 2; expiry++) {
            endSessionsOf("alice", "alice-pass");
            awaitFixInterval();
            fix(AURORA_LAT, AURORA_LNG, 1);
            awaitRelogin(live);
        }
        endSessionsOf("alice", "alice-pass");
        awaitFixInterval();
        fix(AURORA_LAT, AURORA_LNG, 1);
        waitFor(() -> !live.isLoggedIn());
        idleFor(3000);
        assertFalse(live.isLoggedIn());
    }

    @Test
    public void keepAliveKeepsTheLastFixWhileItIsRecent() throws Exception {
        // The backend forgets a position 2 s after its last fix or keep-alive; the client sends
        // keep-alives while its last fix is at most 2.5 s old.
        File venue = venueWithLiveTimes(2000, 2500);
        server = BackendServer.start(80, venue);
        startSdk();
        SmartSDK.getInstance().loginToLive(context, liveJson("alice", "alice-pass", "staff"));
        waitFor(() -> broadcasts.contains(SmartSDK.BROADCAST_LIVE_LOGIN));
        Feed bob = new Feed();
        device("bob", "bob-pass", "staff").subscribe(bob);
        fix(AURORA_LAT, AURORA_LNG, 1);
        long fixed = System.currentTimeMillis();
        waitFor(() -> bob.person("alice") != null);

        // No fix is due: positioning says so and a keep-alive goes out.
        sleepUntil(fixed + 1200);
        SmartSdk.getCore().onLocationDue();
        sleepUntil(fixed + 2400);
        assertTrue("kept alive", poll(bob).person("alice") != null);

        // The last fix is too old now: no keep-alive, and the backend forgets her.
        sleepUntil(fixed + 2900);
        SmartSdk.getCore().onLocationDue();
        sleepUntil(fixed + 3500);
        assertTrue("forgotten", poll(bob).person("alice") == null);
    }

    @Test
    public void roomOccupancyFollowsPositions() throws Exception {
        start();
        assertEquals("free", occupancies().get("R-AURORA"));
        assertEquals("free", occupancies().get("R-BOREALIS"));

        SmartSDK.getInstance().loginToLive(context, liveJson("alice", "alice-pass", "staff"));
        waitFor(() -> broadcasts.contains(SmartSDK.BROADCAST_LIVE_LOGIN));
        fix(AURORA_LAT, AURORA_LNG, 1);
        waitFor(() -> "busy".equals(occupancies().get("R-AURORA")));
        assertEquals("free", occupancies().get("R-BOREALIS"));
    }

    @Test
    public void nullLiveConfigurationStopsTheLiveService() throws Exception {
        start();
        SmartSDK.getInstance().setLiveConfiguration(context, liveJson("alice", "alice-pass", "staff"));
        waitFor(() -> broadcasts.contains(SmartSDK.BROADCAST_LIVE_LOGIN));
        LiveService live = LiveManager.getInstance();
        Feed feed = new Feed();
        live.subscribe(feed);
        waitFor(() -> !feed.messages.isEmpty());

        SmartSDK.getInstance().setLiveConfiguration(context, null);
        waitFor(() -> broadcasts.contains(SmartSDK.BROADCAST_LIVE_LOGOUT));
        assertFalse(live.isEnabled());
        assertTrue(feed.stopped);
        // Polling has ended: no message comes in several poll intervals.
        int seen = feed.messages.size();
        idleFor(6000);
        assertEquals(seen, feed.messages.size());
    }

    @Test
    public void baseUriWithAPortIsLoggedInAtThatPort() throws Exception {
        Path venue = PositioningTestSdk.copyVenue(folder.newFolder("venue").toPath());
        Path config = venue.resolve("config.json");
        Files.write(config, new String(Files.readAllBytes(config), StandardCharsets.UTF_8)
                .replace("http://api.eu.localhost/", "http://api.eu.localhost:8080/").getBytes(StandardCharsets.UTF_8));
        server = BackendServer.start(8080, venue.toFile());
        sdk.startServer();
        context = RuntimeEnvironment.getApplication();
        assertEquals(null, PositioningTestSdk.load(context, venue.toFile(), null));
        listenToBroadcasts();
        // Only the base URI's backend is left.
        sdk.stopServer();

        SmartSDK.getInstance().loginToLive(context, liveJson("alice", "alice-pass", "staff"));
        waitFor(() -> !broadcasts.isEmpty());
        assertEquals("[" + SmartSDK.BROADCAST_LIVE_LOGIN + "]", broadcasts.toString());
    }

    @Test
    public void stoppedPersonLoaderTakesItsPersonsOutOfTheSearchStore() throws Exception {
        start();
        PersonFeatureLoader loader = new PersonFeatureLoader(new ArrayList<>());
        int count = SuggestionManager.getStore().count();
        loader.onMessage("{\"features\":[{\"id\":\"bob\",\"properties\":{\"subType\":\"person\",\"title\":\"Bob\","
                + "\"layerIndex\":1,\"buildingRef\":\"B1\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[24.93825,60.1699]}}]}");
        assertEquals(count + 1, SuggestionManager.getStore().count());

        loader.stop();
        assertEquals(count, SuggestionManager.getStore().count());
    }

    @Test
    public void occupancyFailureWithoutACallbackIsDropped() throws Exception {
        start();
        sdk.stopServer();
        LiveManager.getInstance().getOccupancies(null);
        List<String> errors = new CopyOnWriteArrayList<>();
        LiveManager.getInstance().getOccupancies(new OccupancyCallback() {
            @Override
            public void onSuccess(List<Occupancy> occupancies) {
            }

            @Override
            public void onError(String message) {
                errors.add(message);
            }
        });
        waitFor(() -> !errors.isEmpty());
        Thread.sleep(500);
        idleFor(100);
    }

    // --- helpers ---

    /**
     * A copy of the sample venue whose backend keeps positions positionTimeoutMs and tells the
     * clients to keep alive for keepAliveMs.
     */
    private File venueWithLiveTimes(long positionTimeoutMs, int keepAliveMs) throws Exception {
        Path from = DataTestSdk.VENUE.toPath();
        Path to = folder.newFolder("venue").toPath();
        try (java.util.stream.Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target);
                }
            }
        }
        Path liveFile = to.resolve("live.json");
        JsonObject live = JsonParser.parseString(new String(Files.readAllBytes(liveFile), StandardCharsets.UTF_8))
                .getAsJsonObject();
        live.addProperty("positionTimeoutMs", positionTimeoutMs);
        live.getAsJsonObject("timeConfig").addProperty("clientKeepAliveDurationMs", keepAliveMs);
        Files.write(liveFile, live.toString().getBytes(StandardCharsets.UTF_8));
        return to.toFile();
    }

    /**
     * Lets the feed's next poll come due (the map update interval of the time config, 2 s) and
     * waits for its message; deliveries of earlier polls are handled first.
     */
    private static Feed poll(Feed feed) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        feed.messages.clear();
        idleFor(2000);
        waitFor(() -> !feed.messages.isEmpty());
        return feed;
    }

    private static void sleepUntil(long wallClockMs) throws InterruptedException {
        long left = wallClockMs - System.currentTimeMillis();
        assertTrue("too slow: " + left + " ms", left > 0);
        Thread.sleep(left);
    }

    /**
     * The relogin first drops the session (the logout's answer is handled on the main looper,
     * which only the test runs), then logs in with a new one.
     */
    private static void awaitRelogin(LiveService live) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (live.isLoggedIn() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertFalse("no relogin", live.isLoggedIn());
        waitFor(live::isLoggedIn);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The user's other device logs in and out, which ends every session of the user.
     */
    private void endSessionsOf(String id, String password) throws Exception {
        LiveClient other = device(id, password, "staff");
        List<String> done = new CopyOnWriteArrayList<>();
        other.logout(new LiveCallback() {
            @Override
            public void onLoggedOut() {
                done.add("out");
            }
        });
        waitFor(() -> !done.isEmpty());
    }

    /**
     * Room occupancy as the search's free-rooms suggestion asks for it: room reference to status.
     */
    private static Map<String, String> occupancies() {
        Map<String, String> result = new HashMap<>();
        List<String> errors = new CopyOnWriteArrayList<>();
        List<Boolean> done = new CopyOnWriteArrayList<>();
        LiveManager.getInstance().getOccupancies(new OccupancyCallback() {
            @Override
            public void onSuccess(List<Occupancy> occupancies) {
                for (Occupancy occupancy : occupancies) {
                    result.put(occupancy.getId(), occupancy.getStatus());
                }
                done.add(true);
            }

            @Override
            public void onError(String message) {
                errors.add(message);
                done.add(true);
            }
        });
        try {
            waitFor(() -> !done.isEmpty());
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        assertTrue(errors.toString(), errors.isEmpty());
        return result;
    }

    /**
     * PositioningManager passes a live listener one fix per clientLocationUpdateMs of the backend's
     * time config (1000 ms, less its 300 ms of slack), timed by the wall clock.
     */
    private static void awaitFixInterval() throws InterruptedException {
        Thread.sleep(750);
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The app's live JSON: what the user sends (id, password, groups) and receives (groups).
     */
    private static JSONObject liveJson(String id, String password, String group) throws JSONException {
        JSONObject transmit = new JSONObject().put("id", id).put("password", password)
                .put("groups", new JSONArray().put(group));
        JSONObject receive = new JSONObject().put("groups", new JSONArray().put(group));
        return new JSONObject().put("transmit", transmit).put("receive", receive);
    }

    /**
     * Another user's device: its own live client, logged in. It shares this process's positioning,
     * so the fixes handed to PositioningManager are its fixes too.
     */
    private LiveClient device(String id, String password, String group) throws Exception {
        JSONObject json = liveJson(id, password, group);
        LiveClient client = new LiveClient(context, SdkConfig.getCurrent());
        devices.add(client);
        client.login(LiveLoginConfig.fromJson(json).setAccessToken(SdkConfig.getCurrent().getAccessToken()),
                LiveFilter.fromJson(json), null);
        waitFor(client::isLoggedIn);
        // Location tracking starts on the main thread after the session is stored.
        shadowOf(Looper.getMainLooper()).idle();
        return client;
    }

    /**
     * A fix of the positioning engine, handed to PositioningManager as its location source does.
     */
    private static void fix(double lat, double lng, int floor) {
        ((PositioningManager) SmartSdk.getCore()).onLocationChanged(
                LocationFactory.create("Fenrelio", lat, lng, "B1", floor));
    }

    /** Records the live feed a subscriber receives. */
    private static final class Feed implements DataSubscriber {
        final List<String> messages = new CopyOnWriteArrayList<>();
        boolean stopped;

        @Override
        public void start() {
        }

        @Override
        public void stop() {
        }

        @Override
        public void onMessage(String json) {
            messages.add(json);
        }

        @Override
        public void onStatus(String message) {
        }

        @Override
        public void onStopped() {
            stopped = true;
        }

        /** The person feature of the given user in the latest message, or null. */
        JSONObject person(String id) {
            if (messages.isEmpty()) {
                return null;
            }
            try {
                JSONArray features = new JSONObject(messages.get(messages.size() - 1)).getJSONArray("features");
                for (int i = 0; i < features.length(); i++) {
                    JSONObject feature = features.getJSONObject(i);
                    if (id.equals(feature.optString("id"))
                            && "person".equals(feature.getJSONObject("properties").optString("subType"))) {
                        return feature;
                    }
                }
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
            return null;
        }
    }

    /**
     * Runs the main looper, its clock 100 ms ahead each turn so the live polls come due, until
     * done holds (at most 15 s).
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
