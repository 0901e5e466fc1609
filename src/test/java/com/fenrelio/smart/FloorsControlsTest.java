/*
 * Robolectric tests of the SDK's map view hosted by MapTestHost. Each test sets the host up
 * (mostly with positioning), then drives the map in one of several ways: taps on views, simulated
 * iBeacon scans, Bluetooth broadcasts, sensor accuracy callbacks, or fixes handed straight to the
 * positioning core. Because the map's reactions are posted to the main looper, every action is
 * followed by MapTestHost.idleFor or waitFor before the test checks views, Mapbox layer filters,
 * or the host activity's "visibleFloor"/"userFloor" event log. A fresh host per test instance is
 * stopped in tearDown.
 */
package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.fenrelio.smart.PositioningTestSdk.adapter;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/**
 * The map's floors and controls: the level picker for the building under the camera and a floor
 * tap, the user's dot from a Bluetooth fix, the locate button's modes and device status, and the
 * developer log monitor.
 */
@RunWith(RobolectricTestRunner.class)
public class FloorsControlsTest {
    /** BCN-1-1 of the sample venue (stubs/venue/assets.json): building B1, floor 1. */
    private static final double BEACON_LAT = 60.1699;
    /**
     * With BEACON_LAT, this is the point the user's dot must be centred on after BCN-1-1 alone has
     * been scanned.
     */
    private static final double BEACON_LNG = 24.93825;

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own host, and
     * tearDown stops that host.
     */
    private final MapTestHost host = new MapTestHost();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void pickerListsFloorsHighestFirstAndTapSwitchesFloor() throws Exception {
        // With location access the map announces the building and floor on the picker.
        host.withPositioning().start();
        MapboxMap map = mapboxMap();
        LevelPickerView picker = host.mapView().findViewById(R.id.fenrelio_map_level_switcher);

        assertEquals(View.VISIBLE, picker.getVisibility());
        // Rows are listed highest level first, so row(0) is floor "1" (level 1) and row(1) is
        // floor "G" (level 0); the tests below rely on that order.
        assertEquals(List.of("1", "G"), rowTexts());
        // The map first shows level 0 of B1, which is titled G, as the content description also
        // says.
        assertTrue(host.activity.events.contains("visibleFloor 0 B1"));
        assertEquals("Harbour House, showing floor G", String.valueOf(picker.getContentDescription()));
        // Without the developer flag the monitor button stays hidden.
        assertEquals(View.GONE, host.mapView().findViewById(R.id.fenrelio_map_fab_monitor).getVisibility());

        row(0).findViewById(R.id.floor_row_text).performClick();
        MapTestHost.idleFor(100);

        assertEquals("visibleFloor 1 B1", last(host.activity.events));
        // After the tap, the indoor area layer keeps only the polygons of building B1 on layer
        // index 1; the marker layer's filter must contain the same level clause.
        assertEquals("[\"all\",[\"==\",\"buildingRef\",\"B1\"],[\"==\",\"layerIndex\",1],[\"==\",\"$type\",\"Polygon\"]]",
                map.getStyle().<FillLayer>getLayerAs("indoor_areas").getFilter().toString());
        assertTrue(map.getStyle().<SymbolLayer>getLayerAs("marker").getFilter().toString()
                .contains("[\"==\",\"layerIndex\",1]"));
        assertEquals("Harbour House, showing floor 1", String.valueOf(picker.getContentDescription()));
    }

    @Test
    public void fixShowsDotOnItsFloorAndMarksThatFloor() throws Exception {
        host.withPositioning().start();
        MapboxMap map = mapboxMap();
        UserLocationView dot = host.mapView().findViewById(R.id.fenrelio_map_user_location_view);
        // Beacon 101/1 is BCN-1-1 on floor 1, so the fix lands on floor 1 and the map switches
        // there from G.
        scanUntil(101, 1, () -> dot.getVisibility() == View.VISIBLE);

        // The first fix in the shown building switches the map to the fix's floor.
        assertTrue(host.activity.events.contains("userFloor 1 B1"));
        assertEquals("visibleFloor 1 B1", last(host.activity.events));
        PointF beacon = map.getProjection().toScreenLocation(new LatLng(BEACON_LAT, BEACON_LNG));
        float metersPerPixel = (float) map.getProjection().getMetersPerPixelAtLatitude(BEACON_LAT);
        // The dot's centre is its translation plus half its size. The tolerance 5 / metersPerPixel
        // is 5 m on the map expressed in pixels.
        assertEquals(beacon.x, dot.getTranslationX() + dot.getWidth() / 2f, 5 / metersPerPixel);
        assertEquals(beacon.y, dot.getTranslationY() + dot.getHeight() / 2f, 5 / metersPerPixel);
        assertEquals(View.VISIBLE, host.mapView().findViewById(R.id.fenrelio_map_user_location_accuracy_view).getVisibility());
        // The user's floor carries the left indicator.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.level_row_left_indicator).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.level_row_left_indicator).getVisibility());

        // Showing floor G, which is not the user's floor, hides the dot.
        row(1).findViewById(R.id.floor_row_text).performClick();
        MapTestHost.idleFor(100);

        assertEquals("visibleFloor 0 B1", last(host.activity.events));
        assertEquals(View.GONE, dot.getVisibility());
    }

    @Test
    public void nextFixMovesDotCameraAndUserFloorMark() throws Exception {
        host.withPositioning().start();
        MapTestHost.waitFor(() -> host.activity.events.contains("visibleFloor 0 B1"));
        MapboxMap map = mapboxMap();
        UserLocationView dot = host.mapView().findViewById(R.id.fenrelio_map_user_location_view);
        scanUntil(101, 1, () -> dot.getVisibility() == View.VISIBLE);
        // The locate button's first tap makes the camera follow the user.
        host.mapView().findViewById(R.id.fenrelio_map_fab_navigate).performClick();
        MapTestHost.idleFor(100);

        // BCN-G-2 alone: floor G, 28 m east of BCN-1-1 and 33 m south.
        scanUntil(100, 2, () -> host.activity.events.contains("userFloor 0 B1"));
        MapTestHost.idleFor(2200);

        assertEquals("visibleFloor 0 B1", last(host.activity.events));
        LatLng beacon = new LatLng(60.1696, 24.93875);
        PointF point = map.getProjection().toScreenLocation(beacon);
        float metersPerPixel = (float) map.getProjection().getMetersPerPixelAtLatitude(60.1696);
        assertEquals(View.VISIBLE, dot.getVisibility());
        assertEquals(point.x, dot.getTranslationX() + dot.getWidth() / 2f, 5 / metersPerPixel);
        assertEquals(point.y, dot.getTranslationY() + dot.getHeight() / 2f, 5 / metersPerPixel);
        // Location.distanceBetween writes the distance in metres into camera[0].
        float[] camera = new float[1];
        Location.distanceBetween(60.1696, 24.93875, map.getCameraPosition().target.getLatitude(),
                map.getCameraPosition().target.getLongitude(), camera);
        assertTrue("camera " + camera[0] + " m from the fix", camera[0] < 5);
        // The left indicator has moved from floor 1's row to floor G's row.
        assertEquals(View.GONE, row(0).findViewById(R.id.level_row_left_indicator).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.level_row_left_indicator).getVisibility());
    }

    @Test
    public void locateButtonCyclesModesAndShowsBluetoothOff() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // A magnetic field sensor and an accelerometer are added to the shadow SensorManager
        // before the host starts, so they exist when the map sets up its heading modes.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        host.withPositioning().start();
        FloatingActionButton button = host.mapView().findViewById(R.id.fenrelio_map_fab_navigate);

        // The state is recorded before the first tap and after each of three taps. The fourth
        // state equals the first, so three taps go round the whole cycle.
        List<String> states = new ArrayList<>();
        states.add(button.getContentDescription() + "/" + iconOf(button));
        for (int i = 0; i < 3; i++) {
            button.performClick();
            MapTestHost.idleFor(100);
            states.add(button.getContentDescription() + "/" + iconOf(button));
        }

        assertEquals(List.of(
                "Show my location/" + R.drawable.ic_gps_not_fixed,
                "Follow my heading/" + R.drawable.ic_gps_fixed,
                "Stop following my heading/" + R.drawable.ic_explore,
                "Show my location/" + R.drawable.ic_gps_not_fixed), states);

        // Back in normal mode, Bluetooth going off replaces the mode icon; a tap asks to enable it.
        shadowOf(adapter()).setEnabled(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        MapTestHost.idleFor(100);

        assertEquals("Enable indoor positioning", button.getContentDescription());
        assertEquals(R.drawable.ic_bluetooth_off, iconOf(button));
        button.performClick();
        MapTestHost.idleFor(100);
        // With Bluetooth off, the tap opens a dialog instead of changing the mode.
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void enteringTheMapWithBluetoothOffAsksToEnablePositioning() throws Exception {
        host.withPositioning();
        // Bluetooth is switched off between configuring and starting the host, so it is already
        // off when the map is set up.
        shadowOf(adapter()).setEnabled(false);
        host.start();
        // the device status is checked 2500 ms after the map is set up
        MapTestHost.idleFor(2600);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void floorsGoToTheirOwnBuildingAndAStoredFixMarksItsFloor() throws Exception {
        // The floor controller is tested here on its own, in a bare host activity with no map.
        MapTestHost.HostActivity activity = Robolectric.buildActivity(MapTestHost.HostActivity.class).setup().get();
        List<String> activated = new ArrayList<>();
        // The listener records each activated floor's id, such as "B12-1"; leaving all buildings
        // is not recorded.
        BuildingFloorController floors = new BuildingFloorController(new BuildingFloorController.FloorListener() {
            @Override
            public void onNoBuilding() {
            }

            @Override
            public void onLevelActivated(Floor floor, boolean animate) {
                activated.add(floor.getId());
            }
        });
        LevelPickerView picker = new LevelPickerView(activity);
        activity.setContentView(picker);
        floors.setLevelPicker(picker);
        // the dot itself stays off here: this view is on no map
        UserLocationController dot = new UserLocationController(new UserLocationView(activity, null));
        dot.setEnabled(false);
        floors.setUserLocation(dot);
        // Both buildings use the same two levels: index 0 titled G and index 1 titled 1.
        int[] levels = {0, 1};
        String[] titles = {"G", "1"};

        // With B1 current, floor 1 of B12 is kept for B12 and shown when B12 comes back.
        floors.onFloorsChanged("B12", levels, titles, 0);
        floors.onFloorsChanged("B1", levels, titles, 0);
        floors.selectLevel("B12", 1);
        floors.onFloorsChanged("B12", levels, titles, 0);
        assertEquals(List.of("B12-0", "B1-0", "B12-1"), activated);

        // Losing the fix while the level may switch goes to no building.
        floors.updateLocation(null, true);

        // A fix in B1 taken while B12 is shown marks its floor once B1 is.
        floors.setLocation(LocationFactory.create("Fenrelio", 60.1699, 24.93825, "B1", 1));
        floors.onFloorsChanged("B1", levels, titles, 0);
        MapTestHost.idleFor(100);
        // The picker here is its own view, not part of host.mapView(), so its rows are read from
        // it directly.
        RecyclerView rows = picker.findViewById(R.id.level_picker_recycler_view);
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.level_row_left_indicator).getVisibility());
    }

    @Test
    public void headingModeWithAnUncalibratedCompassOpensTheCalibrationDialog() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        host.withPositioning().start();
        FloatingActionButton button = host.mapView().findViewById(R.id.fenrelio_map_fab_navigate);
        // Two taps reach the "Stop following my heading" state, whose icon is ic_explore.
        button.performClick();
        button.performClick();
        MapTestHost.idleFor(100);
        assertEquals(R.drawable.ic_explore, iconOf(button));

        Sensor compass = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Low compass accuracy in this mode opens the calibration dialog, and the screen
        // orientation stays locked while it is open.
        reportCompassAccuracy(sensors, compass, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        DialogFragment dialog = (DialogFragment) host.activity.getFragmentManager().findFragmentByTag("compass-calibration-fragment");
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, host.activity.getRequestedOrientation());

        // The dialog follows the accuracy while the user calibrates; Done closes it.
        reportCompassAccuracy(sensors, compass, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        assertEquals("Compass accuracy: high", ((TextView) dialog.getView().findViewById(R.id.compass_calibration_accuracy)).getText().toString());
        dialog.getView().findViewById(R.id.compass_calibration_done).performClick();
        MapTestHost.idleFor(100);
        // The dialog may already be null after it is closed, so both null and not showing count as
        // closed.
        assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.activity.getRequestedOrientation());
    }

    @Test
    public void outdoorFixShowsSatelliteStatusIconUntilAnIndoorFix() throws Exception {
        host.withPositioning().start();
        ViewGroup icons = host.mapView().findViewById(R.id.sp_map_operation_status_icon_container);
        // With no status to show, the icon container starts hidden and empty.
        assertEquals(View.GONE, icons.getVisibility());

        feed("gps");
        // A fix from the "gps" provider adds one satellite icon; each icon's tag holds its
        // drawable resource id.
        assertEquals(View.VISIBLE, icons.getVisibility());
        assertEquals(1, icons.getChildCount());
        assertEquals(R.drawable.ic_sp_satellite, icons.getChildAt(0).getTag());

        // An indoor fix from the "Fenrelio" provider removes the satellite icon and hides the
        // container again.
        feed("Fenrelio");
        assertEquals(View.GONE, icons.getVisibility());
        assertEquals(0, icons.getChildCount());
    }

    @Test
    public void statusIconsFollowTypesReadAtRuntime() throws Exception {
        host.withPositioning().start();
        ViewGroup icons = host.mapView().findViewById(R.id.sp_map_operation_status_icon_container);
        assertEquals(0, icons.getChildCount());
        // Equal to the types' literals but other objects, as when read from a broadcast extra.
        OperationStatusViews.showStatus(icons, new String("com.fenrelio.sdk.OPERATION_STATUS_DOWNLOADING"));
        assertEquals(View.VISIBLE, icons.getVisibility());
        assertEquals(R.drawable.ic_sp_download, icons.getChildAt(0).getTag());
        OperationStatusViews.removeStatusIcon(icons, new String("com.fenrelio.sdk.OPERATION_STATUS_DOWNLOADING"));
        assertEquals(View.GONE, icons.getVisibility());

        OperationStatusViews.showStatus(icons, "com.fenrelio.sdk.OPERATION_STATUS_OUTDOOR_LOCATION");
        // The NORMAL status clears the outdoor icon shown just before it, leaving the container
        // hidden and empty.
        OperationStatusViews.showStatus(icons, new String("com.fenrelio.sdk.OPERATION_STATUS_NORMAL"));
        assertEquals(View.GONE, icons.getVisibility());
        assertEquals(0, icons.getChildCount());
    }

    @Test
    public void monitorButtonOpensLogThatPausesRefresh() throws Exception {
        // Setting the config's "flags" to 1 turns on the developer flag, so the monitor button is
        // shown.
        host.withConfig("flags", 1).start();
        FloatingActionButton monitor = host.mapView().findViewById(R.id.fenrelio_map_fab_monitor);
        assertEquals(View.VISIBLE, monitor.getVisibility());
        // The line is logged before the monitor opens, so the monitor's first read of the log must
        // contain it.
        Logger.info("[ TEST ]", "first line for the monitor");

        monitor.performClick();
        MapTestHost.idleFor(100);

        DialogFragment dialog = (DialogFragment) host.activity.getFragmentManager().findFragmentByTag("monitor-view");
        TextView text = dialog.getView().findViewById(R.id.monitor_text);
        assertTrue(text.getText().toString().contains("first line for the monitor"));

        // The text is read again every second until refresh is paused.
        Logger.info("[ TEST ]", "second line for the monitor");
        // 1100 ms of looper time covers one refresh of the one-second cycle.
        MapTestHost.idleFor(1100);
        assertTrue(text.getText().toString().contains("second line for the monitor"));

        ImageButton pause = dialog.getView().findViewById(R.id.refresh_button);
        // After the pause, 2100 ms would cover two refreshes, yet the third line must not appear;
        // the button's icon switches to ic_refresh.
        pause.performClick();
        Logger.info("[ TEST ]", "third line for the monitor");
        MapTestHost.idleFor(2100);
        assertFalse(text.getText().toString().contains("third line for the monitor"));
        assertEquals(R.drawable.ic_refresh, iconOf(pause));

        // Leaving the app and coming back keeps the refresh paused.
        host.controller.pause().stop().start().resume();
        Logger.info("[ TEST ]", "fourth line for the monitor");
        MapTestHost.idleFor(2100);
        assertFalse(text.getText().toString().contains("fourth line for the monitor"));
    }

    /** Hands a fix of the provider in B1 on floor 0 to the positioning core, which passes it to the map. */
    private static void feed(String provider) throws Exception {
        // The fix is on level 0 of B1, with 3 m accuracy and the current time, and goes straight
        // to the positioning core rather than through a beacon scan.
        SteerLocation fix = LocationFactory.create(provider, 60.1696, 24.9382, "B1", 0);
        fix.setAccuracy(3f);
        fix.setTime(System.currentTimeMillis());
        ((PositioningManager) SmartSdk.getCore()).onLocationChanged(fix);
        // the map's request lets a fix through 700 ms after the last one
        Thread.sleep(750);
        // Runs the map's posted work so the status icons reflect the fix before the caller checks
        // them.
        MapTestHost.idleFor(100);
    }

    private static void reportCompassAccuracy(SensorManager sensors, Sensor compass, int accuracy) {
        // A copy of the listener list is walked, so a listener that registers or unregisters while
        // handling the call does not change the list being iterated.
        for (SensorEventListener listener : new ArrayList<>(shadowOf(sensors).getListeners())) {
            listener.onAccuracyChanged(compass, accuracy);
        }
        MapTestHost.idleFor(100);
    }

    private MapboxMap mapboxMap() throws Exception {
        AtomicReference<MapboxMap> map = new AtomicReference<>();
        // getMapAsync may call back later, so the reference is polled until it is set.
        host.mapView().getMapAsync(map::set);
        MapTestHost.waitFor(() -> map.get() != null);
        return map.get();
    }

    private View row(int position) {
        RecyclerView rows = host.mapView().findViewById(R.id.level_picker_recycler_view);
        // getChildAt counts the attached row views; with only two floors both rows are attached,
        // so a child index matches the picker position.
        return rows.getChildAt(position);
    }

    private List<String> rowTexts() {
        RecyclerView rows = host.mapView().findViewById(R.id.level_picker_recycler_view);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(((TextView) rows.getChildAt(i).findViewById(R.id.floor_row_text)).getText().toString());
        }
        return texts;
    }

    private static int iconOf(ImageView view) {
        // Returns the resource id the shadow drawable was created from, so it can be compared with
        // R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static String last(List<String> events) {
        // Reads the newest event; this throws on an empty list.
        return events.get(events.size() - 1);
    }

    /**
     * Hands iBeacon frames of one beacon (101, 1: BCN-1-1) to the SDK's scan callbacks until the
     * condition holds.
     */
    private static void scanUntil(int major, int minor, java.util.function.BooleanSupplier done) throws Exception {
        // PositioningTestSdk.scanUntil reports frames at -65 and returns false if the condition
        // never holds, which fails the test with "no fix shown".
        assertTrue("no fix shown", PositioningTestSdk.scanUntil(major, minor, -65, done));
    }
}
