package com.fenrelio.smart;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrelio.smart.listeners.MapEventListener;
import com.fenrelio.smart.listeners.ViewStatusListener;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's side of the map screen for tests: starts the SDK behind the licence check (as
 * PositioningTestSdk does), opens an AppCompat activity with a MaterialComponents theme that
 * listens to the map's events, adds SmartMapFragment and waits for onMapLoaded.
 */
final class MapTestHost {
    /** Records the map's callbacks as text lines, e.g. "visibleFloor 1 B1". */
    public static class HostActivity extends AppCompatActivity implements MapEventListener, ViewStatusListener {
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<SmartMapObject> selected = new CopyOnWriteArrayList<>();
        boolean consumeSearchResult;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(CONTAINER_ID);
            setContentView(container);
        }

        @Override
        public void onMapLoaded() {
            events.add("mapLoaded");
        }

        @Override
        public boolean onSearchResultSelected(SmartMapObject object) {
            selected.add(object);
            events.add("searchResult " + object.getTitle());
            return consumeSearchResult;
        }

        @Override
        public void onVisibleFloorChanged(int floor, String building) {
            events.add("visibleFloor " + floor + " " + building);
        }

        @Override
        public void onUserFloorChanged(int floor, String building) {
            events.add("userFloor " + floor + " " + building);
        }

        @Override
        public void onViewStatusChanged(String status, SmartMapObject payload) {
            events.add("view " + status);
        }

        @Override
        public void onBottomSheetStateChanged(int state) {
            events.add("sheet " + state);
        }
    }

    static final int CONTAINER_ID = 0x7f0f0001;

    private final PositioningTestSdk sdk = new PositioningTestSdk();
    private File venue = PositioningTestSdk.VENUE;
    ActivityController<HostActivity> controller;
    HostActivity activity;
    SmartMapFragment fragment;

    /**
     * Grants the location permissions and turns Bluetooth LE on, so the map attaches positioning
     * and BLE scans can give fixes. Call before start().
     */
    MapTestHost withPositioning() {
        PositioningTestSdk.allowPositioning();
        return this;
    }

    /**
     * Serves a copy of the sample venue whose config.json has the given top-level value (e.g.
     * "flags", 1). Call before start().
     */
    MapTestHost withConfig(String key, Object value) throws Exception {
        Path copy = PositioningTestSdk.copyVenue(Files.createTempDirectory("venue"));
        Path config = copy.resolve("config.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(config), StandardCharsets.UTF_8));
        json.put(key, value);
        Files.write(config, json.toString(2).getBytes(StandardCharsets.UTF_8));
        venue = copy.toFile();
        return this;
    }

    /** Serves the given copy of the sample venue (deleted by stop()). Call before start(). */
    MapTestHost withVenue(Path copy) {
        venue = copy.toFile();
        return this;
    }

    /** Starts the SDK, then shows the map and waits until it has loaded. */
    MapTestHost start() throws Exception {
        return start(SmartMapFragment.newInstance());
    }

    /** As start(), with a fragment that may already hold calls made before the map exists. */
    MapTestHost start(SmartMapFragment fragment) throws Exception {
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        activity = controller.get();
        sdk.start(activity.getApplicationContext(), venue);
        this.fragment = fragment;
        activity.getSupportFragmentManager().beginTransaction().add(CONTAINER_ID, fragment).commitNow();
        waitFor(() -> activity.events.contains("mapLoaded"));
        return this;
    }

    FenrelioMapView mapView() {
        return (FenrelioMapView) fragment.getView();
    }

    /** The stand-in's map behind the map view, once it is ready. */
    MapboxMap mapboxMap() throws InterruptedException {
        AtomicReference<MapboxMap> map = new AtomicReference<>();
        mapView().getMapAsync(map::set);
        waitFor(() -> map.get() != null);
        return map.get();
    }

    /** Stops the backend stand-in, e.g. to make a download fail. */
    void stopServer() {
        sdk.getServer().stop();
    }

    void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        sdk.stop();
        if (venue != PositioningTestSdk.VENUE) {
            try (Stream<Path> files = Files.walk(venue.toPath())) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            } catch (IOException e) {
                // a temporary copy left behind does no harm
            }
        }
    }

    /**
     * A finger tap at the middle of the view, sent through the activity's window, so it lands on
     * the innermost clickable view there.
     */
    void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idleFor(100);
    }

    /**
     * Feeds the BLE scans the iBeacon's results until the SDK has a fix (at most 15 s). Needs
     * withPositioning().
     */
    static void locateAt(int major, int minor) throws InterruptedException {
        locateAt(major, minor, () -> SmartSdk.getDelegate().getLastLocation() != null);
    }

    /** Feeds the beacon's scan results, as the user stands by it, until done holds (at most 15 s). */
    static void locateAt(int major, int minor, BooleanSupplier done) throws InterruptedException {
        assertTrue("timed out", PositioningTestSdk.scanUntil(major, minor, -50, done));
    }

    /** Idles the main looper until done holds (at most 15 s). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        PositioningTestSdk.waitFor(done);
    }

    /** Advances the main looper's clock by the given time, e.g. to let the 500 ms floor polling tick. */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
