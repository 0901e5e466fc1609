/*
 * Hosts SmartMapFragment through MapTestHost, whose activity records the fragment's callbacks as
 * strings in activity.events, and checks what the mode strings, widget padding, GeoJSON data, view
 * status listener, Back key and activity lifecycle do to the MapboxMap and its views. Each test
 * starts the host, either bare or with a fragment set up beforehand, and tearDown stops it.
 * Asynchronous work is let run with MapTestHost.idleFor and waitFor before each assertion that
 * depends on it. A mode set while a user task runs is held back until that task ends.
 */
package com.fenrelio.smart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.fenrelio.smart.listeners.ViewStatusListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The map screen's modes, widget padding, GeoJSON data, view status listener, Back key and
 * lifecycle, through SmartMapFragment's public calls in the activity of MapTestHost.
 */
@RunWith(RobolectricTestRunner.class)
public class MapModesTest {
    /**
     * Tap target for the tap helper; the tests expect a tap here to select an object in USER_TASK
     * and SEARCH modes, so the point must stay on a selectable object in the venue data.
     */
    private static final double CAFE_LAT = 60.1696;
    private static final double CAFE_LNG = 24.93875;

    /**
     * JUnit builds a new test instance per test method, so each test gets a fresh host.
     */
    private final MapTestHost host = new MapTestHost();

    @After
    public void tearDown() {
        // Runs after every test, including a failed one, so the activity and SDK started by the
        // test are shut down.
        host.stop();
    }

    @Test
    public void mapModeSetBeforeTheMapLoadsIsApplied() throws Exception {
        SmartMapFragment fragment = SmartMapFragment.newInstance();
        // Set on a fragment not yet attached; the mode is stored and must take effect once the map
        // has loaded.
        fragment.setMapMode("STATIC");
        // host.start returns only after the map has loaded, so the assertions below need no wait.
        host.start(fragment);

        assertFalse(host.mapboxMap().getUiSettings().isScrollGesturesEnabled());
        // STATIC keeps the search view from ever being reported, not just hides it later.
        assertFalse(host.activity.events.contains("view SEARCH_VIEW"));
    }

    @Test
    public void modesSetGesturesSheetAndClickSelection() throws Exception {
        host.start();
        // Waiting for the first floor report lets the startup events settle, so the last-event
        // checks below see only what the mode change caused.
        MapTestHost.waitFor(() -> host.activity.events.contains("visibleFloor 0 B1"));
        MapboxMap map = host.mapboxMap();
        SmartMapFragment fragment = host.fragment;

        // STATIC: no gestures, the search sheet goes, a tap selects nothing.
        fragment.setMapMode("STATIC");
        MapTestHost.idleFor(500);
        assertFalse(map.getUiSettings().isScrollGesturesEnabled());
        // The newest event must be the sheet report with state 0 that STATIC caused.
        assertEquals("sheet 0", last(host.activity.events));
        tap(map);
        assertNull(fragment.getCurrentUserTask());
        // MAP_ONLY: gestures again, still no selection.
        fragment.setMapMode("MAP_ONLY");
        // MAP_ONLY applies at once, with no idle needed before the gesture check.
        assertTrue(map.getUiSettings().isScrollGesturesEnabled());
        tap(map);
        assertNull(fragment.getCurrentUserTask());
        // An unknown mode name is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> fragment.setMapMode("WALK"));
        // USER_TASK: a tap selects.
        fragment.setMapMode("USER_TASK");
        tap(map);
        // The tap now starts a user task for the object under it.
        assertNotNull(fragment.getCurrentUserTask());

        // While the selection runs a new mode waits until it ends (its card is closed).
        fragment.setMapMode("STATIC");
        // Scroll gestures are still on, which shows STATIC is waiting behind the running task.
        assertTrue(map.getUiSettings().isScrollGesturesEnabled());
        // Closing the selection card ends the task and releases the waiting mode.
        host.mapView().findViewById(R.id.sp_search_item_selected_panel_close).performClick();
        MapTestHost.idleFor(500);
        assertNull(fragment.getCurrentUserTask());
        // The deferred STATIC is now applied.
        assertFalse(map.getUiSettings().isScrollGesturesEnabled());

        // SEARCH: the search sheet is back, and a tap selects.
        int shown = host.activity.events.size();
        fragment.setMapMode("SEARCH");
        MapTestHost.idleFor(500);
        // Only events after index shown are searched, because the search view was already reported
        // during startup.
        assertTrue(host.activity.events.subList(shown, host.activity.events.size()).contains("view SEARCH_VIEW"));
        tap(map);
        assertNotNull(fragment.getCurrentUserTask());
    }

    @Test
    public void cancelEndsTheTaskOfAShownPlaceCard() throws Exception {
        host.start();
        MapboxMap map = host.mapboxMap();
        SmartMapFragment fragment = host.fragment;
        List<String> responses = new CopyOnWriteArrayList<>();
        // Records each response string in arrival order for the card's task.
        fragment.setUserTaskListener((task, response) -> responses.add(response));
        fragment.selectMapObject("R-BOREALIS", "B1");
        // Waits for STARTED, so the card is shown before the mode is changed.
        MapTestHost.waitFor(() -> responses.contains("STARTED"));
        MapTestHost.idleFor(500);
        View close = host.mapView().findViewById(R.id.sp_search_item_selected_panel_close);
        assertTrue(close.isShown());
        fragment.setMapMode("STATIC");
        // Gestures remain on because STATIC waits behind the shown card's task.
        assertTrue(map.getUiSettings().isScrollGesturesEnabled());

        // Cancelled, the card goes and the mode that waited behind the task applies.
        fragment.cancelCurrentUserTask();
        MapTestHost.idleFor(500);
        // Exactly two responses, STARTED then CANCELLED, and nothing more.
        assertEquals(Arrays.asList("STARTED", "CANCELLED"), responses);
        assertNull(fragment.getCurrentUserTask());
        assertFalse(close.isShown());
        // The held-back STATIC is applied once the cancelled task is gone.
        assertFalse(map.getUiSettings().isScrollGesturesEnabled());
        // Another place can be selected again.
        fragment.selectMapObject("P-CAFE", "B1");
        // A third response shows a new task started; which response string it is, is not checked.
        MapTestHost.waitFor(() -> responses.size() == 3);
        assertNotNull(fragment.getCurrentUserTask());
    }

    @Test
    public void widgetPaddingPadsTheMapViewAndTheCamera() throws Exception {
        SmartMapFragment fragment = SmartMapFragment.newInstance();
        // Without the search sheet no peek height is added at the bottom.
        fragment.setMapMode("MAP_ONLY");
        // The array is read as left, top, right, bottom.
        fragment.setWidgetPadding(new int[] {10, 20, 30, 40});
        host.start(fragment);
        MapboxMap map = host.mapboxMap();

        View padded = host.mapView().findViewById(R.id.sp_map_padding);
        assertEquals(Arrays.asList(10, 20, 30, 40), Arrays.asList(padded.getPaddingLeft(),
                padded.getPaddingTop(), padded.getPaddingRight(), padded.getPaddingBottom()));
        fragment.setCamera(60.1697, 24.9385, 19);
        // The camera padding carries the same four values in the same order, as doubles.
        assertArrayEquals(new double[] {10, 20, 30, 40}, map.getCameraPosition().padding, 0);

        // With the search sheet the camera also clears the sheet; the widget padding stays as set.
        fragment.setMapMode("SEARCH");
        // The four-int overload takes the same order as the array form.
        fragment.setWidgetPadding(0, 50, 0, 60);
        // The sheet has to appear and the camera padding be recomputed before it is read.
        MapTestHost.idleFor(1100);
        double[] camera = map.getCameraPosition().padding;
        assertArrayEquals(new double[] {0, 50, 0}, Arrays.copyOf(camera, 3), 0);
        // Bottom is 60 plus the sheet's peek height, so only a lower bound is checked.
        assertTrue(camera[3] > 60);
        // The getter returns the widget padding as set, without the sheet's share.
        assertArrayEquals(new int[] {0, 50, 0, 60}, fragment.getWidgetPadding());
    }

    @Test
    public void geoJsonReplacesTheDataOfAGeoJsonSource() throws Exception {
        // One point feature carrying localRef X1.
        JSONObject data = new JSONObject("{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\","
                + "\"properties\":{\"localRef\":\"X1\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[24.9385,60.1697]}}]}");
        List<String> answers = new CopyOnWriteArrayList<>();
        SmartMapFragment fragment = SmartMapFragment.newInstance();
        // Set before the map exists; the callback is answered once the map and its "venue" source
        // have loaded.
        fragment.setGeoJson("venue", data, answers::add);
        host.start(fragment);

        // One answer only, SUCCESS.
        assertEquals(Arrays.asList("SUCCESS"), answers);
        // querySourceFeatures with a null filter returns every feature of the source.
        List<Feature> features = ((GeoJsonSource) host.mapboxMap().getStyle().getSource("venue")).querySourceFeatures(null);
        assertEquals(1, features.size());
        assertEquals("X1", features.get(0).getStringProperty("localRef"));

        fragment.setGeoJson("no-such-source", data, answers::add);
        fragment.setGeoJson(null, data, answers::add);
        // An unknown source gives OBJECT_NOT_FOUND and a null source NOT_SUPPORTED; both answers
        // are in by the time the calls return, as no wait comes before this check.
        assertEquals(Arrays.asList("SUCCESS", "OBJECT_NOT_FOUND", "NOT_SUPPORTED"), answers);
    }

    @Test
    public void viewStatusListenerSetLaterHearsTheSheet() throws Exception {
        host.start();
        MapTestHost.waitFor(() -> host.activity.events.contains("visibleFloor 0 B1"));
        List<String> heard = new CopyOnWriteArrayList<>();
        // A listener set after start takes over from the host activity's listener.
        host.fragment.setViewStatusListener(new ViewStatusListener() {
            @Override
            public void onViewStatusChanged(String status, SmartMapObject payload) {
                heard.add("view " + status);
            }

            @Override
            public void onBottomSheetStateChanged(int state) {
                heard.add("sheet " + state);
            }
        });
        // The event count before the mode changes, to show the activity hears nothing new.
        int before = host.activity.events.size();

        host.fragment.setMapMode("MAP_ONLY");
        MapTestHost.idleFor(500);
        // MAP_ONLY takes the sheet away and SEARCH brings it back, so both a sheet report and a
        // view report follow.
        host.fragment.setMapMode("SEARCH");
        MapTestHost.idleFor(500);

        // containsAll checks presence only, not order.
        assertTrue(heard.containsAll(Arrays.asList("sheet 0", "view SEARCH_VIEW")));
        // Nothing reached the activity, so the new listener replaced the old one rather than
        // joining it.
        assertEquals(before, host.activity.events.size());
    }

    @Test
    public void backPressGoesToTheSearchSheet() throws Exception {
        host.start();
        MapTestHost.waitFor(() -> host.activity.events.contains("visibleFloor 0 B1"));
        // A click on the search field opens the sheet.
        host.mapView().findViewById(R.id.sp_search_edittext).performClick();
        MapTestHost.idleFor(500);
        assertEquals("sheet 2", last(host.activity.events));

        // Expanded, Back takes the sheet down; then it is the app's.
        assertTrue(host.fragment.onBackPressed());
        MapTestHost.idleFor(500);
        assertEquals("sheet 3", last(host.activity.events));
        // false now, so Back falls through to the activity.
        assertFalse(host.fragment.onBackPressed());
    }

    @Test
    public void lifecycleReachesTheMapView() throws Exception {
        host.withPositioning().start();
        FenrelioMapView view = host.mapView();
        // Looked up before the lifecycle changes; the same view instance is read after the
        // restart.
        FloatingActionButton locate = view.findViewById(R.id.fenrelio_map_fab_navigate);
        MapTestHost.waitFor(() -> host.activity.events.contains("visibleFloor 0 B1"));

        // Stopped, the map looks for no building: moving away from it changes no floor.
        host.controller.pause().saveInstanceState(new Bundle()).stop();
        // Moved while stopped, away from the building.
        host.fragment.setCamera(60.1600, 24.9000, 18);
        MapTestHost.idleFor(1500);
        // No floor report for the empty building came while stopped.
        assertFalse(host.activity.events.contains("visibleFloor 0 null"));
        // Permissions are denied before the restart so that resume sees them denied.
        shadowOf(host.activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        // Started again it finds none there; resumed, the locate button asks for the permission.
        host.controller.start().resume();
        // After start the building check runs again and reports none at the new camera.
        MapTestHost.waitFor(() -> host.activity.events.contains("visibleFloor 0 null"));
        assertEquals(host.activity.getString(R.string.sp_accessibility_locate_me_button_grant_permissions),
                String.valueOf(locate.getContentDescription()));

        // commitNow removes the fragment synchronously, so the map view is destroyed before the
        // next line.
        host.activity.getSupportFragmentManager().beginTransaction().remove(host.fragment).commitNow();
        assertTrue(view.isDestroyed());
    }

    private void tap(MapboxMap map) {
        PointF p = map.getProjection().toScreenLocation(new LatLng(CAFE_LAT, CAFE_LNG));
        long t = SystemClock.uptimeMillis();
        // DOWN and UP at the same point 50 ms apart make the map read a single click.
        host.mapView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        host.mapView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        // Lets the click handling and any selection run before the caller asserts.
        MapTestHost.idleFor(400);
    }

    private static String last(List<String> events) {
        // Throws on an empty list, which the callers avoid by waiting for events first.
        return events.get(events.size() - 1);
    }
}
