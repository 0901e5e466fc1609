package com.fenrelio.smart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static com.fenrelio.smart.PositioningTestSdk.adapter;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/**
 * Indoor positioning with Bluetooth on and the location permissions granted: an iBeacon
 * advertisement handed to the scan callback the SDK registered goes through LocationSource, the
 * guide and PositioningManager to a listener as a fix at that beacon's place on its floor.
 */
@RunWith(RobolectricTestRunner.class)
public class PositioningTest {
    /** BCN-1-1 of the sample venue (stubs/venue/assets.json): floor 1. */
    private static final double BEACON_LAT = 60.1699;
    private static final double BEACON_LNG = 24.93825;

    private final PositioningTestSdk sdk = new PositioningTestSdk();
    private Application context;
    private final List<SteerLocation> fixes = new CopyOnWriteArrayList<>();
    private final SteerLocationListener listener = fixes::add;
    private SteerLocationListener other = location -> { };
    private final SteerLocationListener third = location -> { };
    private final List<List<Object>> levels = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        PositioningTestSdk.allowPositioning();
        sdk.start(context);
    }

    @After
    public void tearDown() {
        try {
            SmartSdk.getCore().removeRequest(listener);
            SmartSdk.getCore().removeRequest(other);
            SmartSdk.getCore().removeRequest(third);
        } finally {
            sdk.stop();
        }
    }

    /**
     * A fix from a fed beacon advertisement: provider "Fenrelio", the beacon's floor and place, the
     * accuracy from the corrected RSSI, the compass heading as bearing, and the level reported to a
     * floor listener.
     */
    @Test
    public void beaconScanGivesFixNearBeaconOnItsFloor() throws Exception {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        SmartSdk.getSettings().setCompassEnabled(true);
        SmartSdk.addListener((level, building) -> levels.add(Arrays.asList(level, building)));
        SmartSdk.getCore().request(listener);
        // The device is held upright, its back facing west.
        scanUntilFix(-65, () -> shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(new float[]{0.5f, 0.5f, 0.5f, 0.5f}).setTimestamp(1).build()));

        SteerLocation fix = fixes.get(fixes.size() - 1);
        assertEquals("Fenrelio", fix.getProvider());
        assertEquals(1, fix.getFloor());
        float[] distance = new float[1];
        Location.distanceBetween(BEACON_LAT, BEACON_LNG, fix.getLatitude(), fix.getLongitude(), distance);
        assertTrue("fix " + distance[0] + " m from the beacon", distance[0] < 5);
        // The guide's accuracy is the distance the corrected RSSI (-65 - 4) gives at -59 dBm at 1 m.
        assertEquals(Math.pow(10, 10 / 20.0), fix.getAccuracy(), 0.01);
        assertEquals(270, fix.getBearing(), 1);
        assertEquals(Arrays.asList(1, "B1"), levels.get(levels.size() - 1));
    }

    /**
     * Each provider is asked at the smallest interval the queued requests need: 104 network only,
     * 102 GPS at five times the interval, 100 GPS at the interval, 105 passive; beacons are scanned
     * for 100, 102 and 200 only.
     */
    @Test
    public void providerIntervalsFollowTheRequests() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        PositioningService core = SmartSdk.getCore();

        core.request(new LocationRequest().setPriority(104), other);
        assertEquals(Arrays.asList(Long.MAX_VALUE, 1000L, Long.MAX_VALUE), intervals(manager));
        assertFalse(SmartSdk.isReady());

        core.request(new LocationRequest().setPriority(102), listener);
        assertEquals(Arrays.asList(5000L, 1000L, Long.MAX_VALUE), intervals(manager));
        assertTrue(SmartSdk.isReady());

        core.request(new LocationRequest().setPriority(100), third);
        assertEquals(Arrays.asList(1000L, 1000L, Long.MAX_VALUE), intervals(manager));

        core.removeRequest(third);
        core.request(new LocationRequest().setPriority(105), third);
        assertEquals(Arrays.asList(5000L, 1000L, 1000L), intervals(manager));

        core.removeRequest(listener);
        core.removeRequest(third);
        assertEquals(Arrays.asList(Long.MAX_VALUE, 1000L, Long.MAX_VALUE), intervals(manager));
        assertFalse(SmartSdk.isReady());
    }

    /**
     * Outdoors a GPS fix reaches a request of priority 100 while it is accurate to under 10 m and
     * never one of priority 200 (beacons only).
     */
    @Test
    public void gpsFixesReachTheRequestsThatTakeThem() throws Exception {
        List<SteerLocation> beaconOnly = new CopyOnWriteArrayList<>();
        other = beaconOnly::add;
        SmartSdk.getCore().request(new LocationRequest().setPriority(100), listener);
        SmartSdk.getCore().request(other);

        simulateGps(60.1710, 24.9410, 5);
        assertEquals(1, fixes.size());
        assertEquals("gps", fixes.get(0).getProvider());
        assertEquals(60.1710, fixes.get(0).getLatitude(), 1e-9);
        assertFalse(fixes.get(0).isIndoor());

        // Past the fastest interval, a fix accurate to 50 m is held back.
        Thread.sleep(800);
        simulateGps(60.1711, 24.9411, 50);
        assertEquals(1, fixes.size());
        simulateGps(60.1712, 24.9412, 4);
        assertEquals(2, fixes.size());
        assertTrue(beaconOnly.isEmpty());
    }

    /**
     * A GPS fix after an indoor one tells a floor listener the user has left the building.
     */
    @Test
    public void gpsFixAfterIndoorFixResetsTheFloor() throws Exception {
        SmartSdk.addListener((level, building) -> levels.add(Arrays.asList(level, building)));
        SmartSdk.getCore().request(new LocationRequest().setPriority(100), listener);
        // At the door BCN-1-1 is faint: a fix accurate to 100 m, which a GPS fix 20 times better beats.
        scanUntilFix(-95, () -> { });
        assertEquals(Arrays.asList(1, "B1"), levels.get(levels.size() - 1));

        // Outside the door GPS takes over from the faint beacon; a fix past the fastest interval
        // reaches the listeners.
        simulateGps(60.1710, 24.9410, 5);
        Thread.sleep(800);
        simulateGps(60.1711, 24.9411, 5);
        assertEquals("gps", fixes.get(fixes.size() - 1).getProvider());
        assertEquals(Arrays.asList(0, null), levels.get(levels.size() - 1));
    }

    /**
     * A request whose provider needs a permission the manifest lacks is refused.
     */
    @Test
    public void requestNeedingPermissionMissingFromManifestIsRefused() throws Exception {
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        String[] manifest = info.requestedPermissions;
        List<String> declared = new ArrayList<>(Arrays.asList(manifest));
        declared.remove(Manifest.permission.BLUETOOTH);
        info.requestedPermissions = declared.toArray(new String[0]);
        clearManifestCache();
        try {
            assertThrows(IllegalArgumentException.class, () -> SmartSdk.getCore().request(listener));
            assertThrows(IllegalArgumentException.class,
                    () -> SmartSdk.getCore().request(new LocationRequest().setPriority(100), listener));
            // Network positioning needs no Bluetooth.
            SmartSdk.getCore().request(new LocationRequest().setPriority(104), listener);
        } finally {
            info.requestedPermissions = manifest;
            clearManifestCache();
        }
    }

    /**
     * The device status names the first problem found: no BLE, then missing permissions, then
     * location off, then Bluetooth off.
     */
    @Test
    public void deviceStatusReportsTheFirstProblem() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals("com.fenrelio.sdk.DEVICE_STATUS_OK", DeviceStatus.getDeviceStatus(context));

        shadowOf(adapter()).setEnabled(false);
        assertEquals("com.fenrelio.sdk.DEVICE_STATUS_BLUETOOTH_OFF", DeviceStatus.getDeviceStatus(context));

        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals("com.fenrelio.sdk.DEVICE_STATUS_GPS_OFF", DeviceStatus.getDeviceStatus(context));

        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("com.fenrelio.sdk.DEVICE_STATUS_MISSING_PERMISSIONS", DeviceStatus.getDeviceStatus(context));

        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals("com.fenrelio.sdk.DEVICE_STATUS_BLUETOOTH_LE_NOT_SUPPORTED", DeviceStatus.getDeviceStatus(context));
    }

    /**
     * Without the location permissions GPS is not asked; the permission prompt asks for them, and
     * once they are granted its result makes positioning ask GPS.
     */
    @Test
    public void grantedPermissionsFromThePromptStartGps() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        SmartSdk.getCore().request(new LocationRequest().setPriority(100), listener);
        assertEquals(Long.MAX_VALUE, (long) intervals(manager).get(0));

        assertFalse(PermissionRequester.checkAndRequestPermissions(context));
        Intent prompt = shadowOf(context).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), prompt.getComponent().getClassName());
        String[] missing = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        assertArrayEquals(missing, prompt.getStringArrayExtra("com.fenrelio.sdk.EXTRAS_MISSING_PERMISSIONS"));

        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, prompt).create().get();
        assertArrayEquals(missing, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(context).grantPermissions(missing);
        activity.onRequestPermissionsResult(1, missing, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1000L, (long) intervals(manager).get(0));
        assertTrue(activity.isFinishing());
    }

    /**
     * With Bluetooth off positioning cannot scan; once Bluetooth is turned on (as the
     * enable-positioning dialog does) the scan starts.
     */
    @Test
    public void scanStartsWhenBluetoothIsTurnedOn() throws Exception {
        shadowOf(adapter()).setEnabled(false);
        SmartSdk.getCore().request(listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SmartSdk.isReady());

        BluetoothController.setEnabled(true);
        announce(BluetoothAdapter.STATE_ON);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
        PositioningTestSdk.waitFor(() -> !scanner.getScanCallbacks().isEmpty());
    }

    /**
     * The enable-positioning dialog shows Bluetooth off, its switch turns Bluetooth on, its
     * location button opens the location settings, and a refresh with both on closes it.
     */
    @Test
    public void enablePositioningDialogTurnsBluetoothOn() {
        shadowOf(adapter()).setEnabled(false);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<DialogInterface> dismissed = new ArrayList<>();

        PositioningDialogs.DialogHandle handle = PositioningDialogs.showEnablePositioning(activity, dismissed::add);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.sp_status_off),
                ((TextView) dialog.findViewById(R.id.bluetooth_status)).getText().toString());
        assertEquals(context.getString(R.string.sp_status_on),
                ((TextView) dialog.findViewById(R.id.location_status)).getText().toString());

        dialog.findViewById(R.id.enable_location_switch).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        ((Switch) dialog.findViewById(R.id.enable_bluetooth_switch)).setChecked(true);
        assertTrue(adapter().isEnabled());
        handle.refresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(1, dismissed.size());

        // Asked for again with both already on, the dialog does not stay.
        PositioningDialogs.showEnablePositioning(activity, dismissed::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * BleScanner (config flag 0x200) answers a failed scan registration by recommending a
     * Bluetooth restart twice, then reporting a fatal stack error; a scan result in between starts
     * the count over.
     */
    @Test
    public void scanRegistrationFailuresEscalate() {
        List<String> actions = new ArrayList<>();
        BroadcastReceiver receiver = statusReceiver(actions);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        BleScanner scanner = new BleScanner(context);
        scanner.start();
        ScanCallback callback = shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        try {
            for (int i = 0; i < 3; i++) {
                callback.onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED);
            }
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, PositioningTestSdk.iBeacon(101, 1, -65));
            callback.onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            scanner.destroy();
            broadcasts.unregisterReceiver(receiver);
        }
        assertEquals(Arrays.asList("RESTART_RECOMMENDED", "RESTART_RECOMMENDED", "STACK_FATAL_ERROR",
                "RESTART_RECOMMENDED"), actions);
    }

    /**
     * BleScanner passes on every result while it scans, over thirty seconds of results and one
     * without a scan record (as an empty record), and reports no failure.
     */
    @Test
    public void bleScannerPassesEveryResultOn() {
        List<String> actions = new ArrayList<>();
        BroadcastReceiver receiver = statusReceiver(actions);
        List<byte[]> records = new ArrayList<>();
        BleScanner scanner = new BleScanner(context);
        scanner.addListener(new ScanResultListener() {
            @Override
            public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord, long timestampNanos) {
                records.add(scanRecord);
            }

            @Override
            public void onScanResults(List<ScanResult> results) {
            }
        });
        scanner.start();
        ScanCallback callback = shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        try {
            for (int second = 0; second <= 31; second++) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, PositioningTestSdk.iBeacon(101, 1, -65));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(
                    adapter().getRemoteDevice("C0:11:22:33:44:01"), null, -65, SystemClock.elapsedRealtimeNanos()));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            scanner.destroy();
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
        assertEquals(33, records.size());
        assertEquals(0, records.get(32).length);
        assertEquals(Arrays.asList(), actions);
    }

    /**
     * BleScanner with Bluetooth off (no scanner yet: BLE scanning is not always available)
     * survives Bluetooth going off, scans once it is on, and with auto recovery restarts the adapter after each failed scan that follows
     * results, however many restarts came before.
     */
    @Test
    public void bleScannerFollowsTheAdapter() {
        List<String> actions = new ArrayList<>();
        BroadcastReceiver receiver = statusReceiver(actions);
        shadowOf(adapter()).setEnabled(false);
        shadowOf(adapter()).setBleScanAlwaysAvailable(false);
        BleScanner scanner = new BleScanner(context);
        BluetoothController.setAutoRecovery(true);
        try {
            scanner.start();
            announce(BluetoothAdapter.STATE_OFF);
            shadowOf(adapter()).setEnabled(true);
            announce(BluetoothAdapter.STATE_ON);
            ScanCallback callback = shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
            for (int i = 0; i < 4; i++) {
                callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
                assertFalse(adapter().isEnabled());
                announce(BluetoothAdapter.STATE_OFF);
                assertTrue(adapter().isEnabled());
                announce(BluetoothAdapter.STATE_ON);
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, PositioningTestSdk.iBeacon(101, 1, -65));
            }
        } finally {
            BluetoothController.setAutoRecovery(false);
            scanner.destroy();
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
        assertEquals(Arrays.asList(), actions);
    }

    /** Two dispatcher listeners that each remove themselves on a fix both hear it. */
    @Test
    public void dispatcherListenersMayRemoveThemselvesOnAFix() throws Exception {
        LocationDispatcher dispatcher = new LocationDispatcher(context);
        List<SteerLocationListener> heard = new ArrayList<>();
        SteerLocationListener[] both = new SteerLocationListener[2];
        for (int i = 0; i < 2; i++) {
            int k = i;
            both[k] = location -> {
                heard.add(both[k]);
                dispatcher.removeListener(both[k]);
            };
            dispatcher.addListener(1000, 100, both[k]);
        }
        Field forwarder = LocationDispatcher.class.getDeclaredField("forwardingListener");
        forwarder.setAccessible(true);
        ((SteerLocationListener) forwarder.get(dispatcher)).onLocationChanged(new FixLocation("Fenrelio"));
        assertEquals(2, heard.size());
    }

    /** Collects the Bluetooth restart and fatal error statuses sent locally, without their prefix. */
    private BroadcastReceiver statusReceiver(List<String> actions) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                actions.add(intent.getAction().replace("com.fenrelio.sdk.STATUS_BLUETOOTH_", ""));
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        broadcasts.registerReceiver(receiver, new IntentFilter("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED"));
        broadcasts.registerReceiver(receiver, new IntentFilter("com.fenrelio.sdk.STATUS_BLUETOOTH_STACK_FATAL_ERROR"));
        return receiver;
    }

    /** What the system announces when the adapter's state changes. */
    private void announce(int state) {
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The GPS, network and passive intervals asked of the location manager (MAX_VALUE: none). */
    private static List<Long> intervals(LocationManager manager) {
        List<Long> result = new ArrayList<>();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER}) {
            List<android.location.LocationRequest> requests = shadowOf(manager).getLocationRequests(provider);
            result.add(requests.isEmpty() ? Long.MAX_VALUE : requests.get(0).getMinUpdateIntervalMillis());
        }
        return result;
    }

    private void simulateGps(double latitude, double longitude, float accuracy) {
        // The location manager passes a provider's fixes at most once per requested interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * PermissionChecker keeps what the manifest declares for the life of the process; a test that
     * changes the declarations starts and ends with that cache empty.
     */
    private static void clearManifestCache() throws Exception {
        Field cache = PermissionChecker.class.getDeclaredField("permissionCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Waits for the scan the SDK started and for the device's RSSI correction, then hands the
     * SDK's scan callback an advertisement of BCN-1-1 at the given RSSI (and runs the extra step)
     * about every 300 ms until a fix arrives.
     */
    private void scanUntilFix(int rssi, Runnable step) throws InterruptedException {
        ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
        // The scan starts at once; the correction comes from the server's rssi_corrections (the
        // value for model "robolectric") once the venue data is loaded.
        PositioningTestSdk.waitFor(() -> !scanner.getScanCallbacks().isEmpty()
                && SmartSdk.getSettings().getRssiCorrection() == -4);
        Set<ScanCallback> callbacks = scanner.getScanCallbacks();
        long end = System.currentTimeMillis() + 15000;
        while (fixes.isEmpty() && System.currentTimeMillis() < end) {
            step.run();
            for (ScanCallback callback : callbacks) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, PositioningTestSdk.iBeacon(101, 1, rssi));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
        assertFalse("no fix", fixes.isEmpty());
    }
}
