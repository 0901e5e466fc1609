package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.fenrelio.smart.PositioningTestSdk.adapter;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotification;
import org.robolectric.shadows.ShadowService;

/**
 * Background positioning (the live login starts BackgroundModeService in the foreground, which
 * keeps beacon positioning running until the logout stops it) and asset tracking (the GATT read
 * of an asset's characteristic, EidMonitor's per-building EID validity in the health log, the
 * "Asset Gateway" notification asking for the location permissions).
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundAssetTest {
    private final PositioningTestSdk sdk = new PositioningTestSdk();
    private final MapTestHost host = new MapTestHost();
    private Application context;

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        PositioningTestSdk.allowPositioning();
    }

    @After
    public void tearDown() {
        host.stop();
        sdk.stop();
    }

    /**
     * Tracking started from the application context (as the live login does, at its own time)
     * can't show a dialog, so background positioning counts as active and the map shows the
     * instructions; with the config's backgroundEnabled they fall back to the default text.
     * Ticking "do not show again" turns them off.
     */
    @Test
    public void mapShowsBackgroundModeInstructionsForActiveBackgroundTracking() throws Exception {
        host.withConfig("backgroundEnabled", true).start();
        SmartSdk.setTracking(context, SdkConfig.getCurrent(), true);
        assertTrue(SmartSdk.isBackgroundActive());

        // The map checks 2.5 s after its setup; the device lookup answers off the main thread.
        MapTestHost.idleFor(2500);
        MapTestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.sp_background_mode_instructions_body_default),
                ((TextView) dialog.findViewById(R.id.instructions)).getText().toString());

        ((CheckBox) dialog.findViewById(R.id.do_not_show_again)).setChecked(true);
        assertFalse(BackgroundModeInstructions.isInstructionsShown());
    }

    /**
     * The live login starts the background service; in the foreground with its notification it
     * holds a beacon request of its own, which keeps positioning running after the logout has
     * dropped live's request, until the logout's stop request reaches the service.
     */
    @Test
    public void liveLoginKeepsPositioningInTheBackgroundUntilLogout() throws Exception {
        sdk.start(context);
        JSONObject live = new JSONObject().put("transmit", new JSONObject().put("id", "alice")
                .put("password", "alice-pass").put("groups", new JSONArray().put("staff")))
                .put("receive", new JSONObject().put("groups", new JSONArray().put("staff")));
        SmartSDK.getInstance().loginToLive(context, live);
        Intent start = nextStartedService();
        assertEquals("com.fenrelio.sdk.location.REQUEST_START", start.getAction());

        ServiceController<BackgroundModeService> service =
                Robolectric.buildService(BackgroundModeService.class, start).create().startCommand(0, 1);
        ShadowService shadow = shadowOf(service.get());
        assertEquals(2, shadow.getLastForegroundNotificationId());
        ShadowNotification notification = shadowOf(shadow.getLastForegroundNotification());
        assertEquals("Fenrelio Asset Gateway", notification.getContentTitle());
        assertEquals("Service running.", notification.getContentText());

        // Without task mode the service outlives the app's task.
        service.get().onTaskRemoved(new Intent());
        assertFalse(shadow.isStoppedBySelf());

        SmartSDK.getInstance().logoutFromLive(context);
        Intent stop = nextStartedService();
        assertEquals("com.fenrelio.sdk.location.REQUEST_STOP", stop.getAction());
        assertTrue("beacons no longer scanned", SmartSdk.isReady());

        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadow.isStoppedBySelf());
        assertTrue(shadow.isForegroundStopped());
        assertFalse(SmartSdk.isReady());
    }

    /**
     * Without the location permissions the notification says so and carries the action that
     * opens the permission prompt for the missing ones; once the prompt's result arrives the
     * shown notification says the service runs.
     */
    @Test
    public void notificationAsksForMissingLocationPermissions() throws Exception {
        sdk.start(context);
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<BackgroundModeService> service = Robolectric.buildService(BackgroundModeService.class,
                new Intent(context, BackgroundModeService.class).setAction("com.fenrelio.sdk.location.REQUEST_START"))
                .create().startCommand(0, 1);

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Needs permission to use device's location.", shadowOf(notification).getContentText());
        assertEquals(1, notification.actions.length);
        assertEquals("GIVE PERMISSION", notification.actions[0].title.toString());
        Intent prompt = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(PermissionActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(prompt.getStringArrayExtra("com.fenrelio.sdk.EXTRAS_MISSING_PERMISSIONS")));

        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(PermissionActivity.class,
                new Intent(context, PermissionActivity.class)).create();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.NotificationManager manager =
                (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Service running.", shadowOf(shadowOf(manager).getNotification(2)).getContentText());
        service.destroy();
    }

    /**
     * A same-process client binds the GATT service and connects to an asset: on connection the
     * services are discovered, the asset characteristic read and its value broadcast as hex, and
     * the link dropped. A device without the asset service is not read; connecting to it closes
     * the first asset's client.
     */
    @Test
    public void gattReadAnswersWithTheAssetCharacteristic() {
        List<String> events = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String data = intent.getStringExtra(BluetoothGattService.EXTRA_DATA);
                events.add(intent.getAction().replace("com.fenrelio.sdk.assettracking.ACTION_", "")
                        + (data != null ? " " + data : ""));
            }
        };
        for (String action : new String[]{BluetoothGattService.ACTION_GATT_CONNECTED,
                BluetoothGattService.ACTION_GATT_SERVICES_DISCOVERED, BluetoothGattService.ACTION_DATA_AVAILABLE,
                BluetoothGattService.ACTION_GATT_DISCONNECTED, BluetoothGattService.ACTION_GATT_CLOSED}) {
            context.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        }
        ServiceController<BluetoothGattService> controller = Robolectric.buildService(BluetoothGattService.class).create();
        BluetoothGattService service = ((BluetoothGattService.LocalBinder) controller.get()
                .onBind(new Intent(context, BluetoothGattService.class))).getService();
        assertTrue(service.initialize());

        android.bluetooth.BluetoothGattService asset = new android.bluetooth.BluetoothGattService(
                UUID.fromString("669a9001-0008-968f-e311-6050400907b3"),
                android.bluetooth.BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.fromString("669a9040-0008-968f-e311-6050400907b3"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(new byte[]{0x0a, (byte) 0xff, 0x01});
        asset.addCharacteristic(characteristic);
        assertTrue(service.connect("C0:11:22:33:44:55"));
        BluetoothGatt gatt = gattOf("C0:11:22:33:44:55");
        shadowOf(gatt).addDiscoverableService(asset);
        shadowOf(gatt).notifyConnection("C0:11:22:33:44:55");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("GATT_CONNECTED", "GATT_SERVICES_DISCOVERED", "DATA_AVAILABLE 0AFF01",
                "GATT_DISCONNECTED"), events);

        events.clear();
        assertTrue(service.connect("C0:11:22:33:44:66"));
        assertTrue(shadowOf(gatt).isClosed());
        BluetoothGatt other = gattOf("C0:11:22:33:44:66");
        shadowOf(other).addDiscoverableService(new android.bluetooth.BluetoothGattService(
                UUID.randomUUID(), android.bluetooth.BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(other).notifyConnection("C0:11:22:33:44:66");
        controller.get().onUnbind(new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("GATT_CONNECTED", "GATT_SERVICES_DISCOVERED", "GATT_DISCONNECTED",
                "GATT_CLOSED"), events);
        assertTrue(shadowOf(other).isClosed());
        context.unregisterReceiver(receiver);
    }

    /**
     * With health monitoring and EID checks on (config flags 1|2|4|0x400), EidMonitor reports each
     * building of the venue: valid where the guide has beacons for it, invalid where it has none;
     * also when asked twice before the building list arrives.
     */
    @Test
    public void eidMonitorReportsValidAndInvalidBuildings() throws Exception {
        Path venue = venueWith("flags", 1031);
        Path buildings = venue.resolve("buildings.json");
        JSONObject collection = new JSONObject(new String(Files.readAllBytes(buildings), "UTF-8"));
        // The guide names buildings by their buildingRef, which the building features carry as id.
        JSONObject annex = new JSONObject(collection.getJSONArray("features").getJSONObject(0).toString());
        annex.put("id", "B2").getJSONObject("properties").put("buildingRef", "B2").put("localRef", "B2");
        collection.getJSONArray("features").put(annex);
        Files.write(buildings, collection.toString().getBytes("UTF-8"));
        sdk.start(context, venue.toFile());
        // Positioning runs, so the guide loads the venue's beacons.
        SmartSdk.getCore().request(location -> { });
        PositioningTestSdk.waitFor(() -> ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains("venue data B1 loaded")));
        ShadowLog.clear();

        // A health check runs every 60 s and logs the last finished round of checks; the first one
        // loads the building list. The list and the guide's answers arrive off the main thread.
        for (int i = 0; i < 5 && eidReport() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            Thread.sleep(200);
        }
        String report = eidReport();
        assertTrue(report, report.endsWith("{ [B1=true, B2=false]}") || report.endsWith("{ [B2=false, B1=true]}"));

        // A monitor asked twice before its building lists arrive, the guide busy meanwhile.
        CountDownLatch busy = new CountDownLatch(1);
        LocationStore.getReporter().requestKnownDevices(new GuideListener() {
            @Override
            void onDevices(ArrayList<String> devices) {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        EidMonitor monitor = new EidMonitor(context);
        monitor.describe();
        monitor.describe();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        busy.countDown();
        PositioningTestSdk.waitFor(() -> monitor.describe().contains("B1=true"));
        assertTrue(monitor.describe().contains("B2=false"));
    }

    /**
     * The health log's location samples go to a file only while recording and storage are on, not
     * after a start that turned them off.
     */
    @Test
    public void locationSamplesAreStoredOnlyWhileRecordingIsOn() throws Exception {
        sdk.start(context);
        LocationSampleRecorder recorder = new LocationSampleRecorder(60);
        recorder.startRecording(context, true, true);
        recorder.startRecording(context, false, false);
        recorder.describe();
        recorder.stopRecording();
        assertEquals(0, new File(context.getFilesDir(), "location-samples").list().length);
    }

    /**
     * In task mode (the config's taskMode) the service and its request end with the app's task.
     */
    @Test
    public void taskModeServiceEndsWithTheAppsTask() throws Exception {
        sdk.start(context, venueWith("taskMode", true).toFile());
        SmartSdk.setTracking(context, SdkConfig.getCurrent(), true);
        ServiceController<BackgroundModeService> service =
                Robolectric.buildService(BackgroundModeService.class, nextStartedService()).create().startCommand(0, 1);
        assertTrue(SmartSdk.isReady());

        service.get().onTaskRemoved(new Intent());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(SmartSdk.isReady());
    }

    /** A copy of the sample venue whose config has the key set to the value. */
    private Path venueWith(String key, Object value) throws Exception {
        Path venue = PositioningTestSdk.copyVenue(folder.newFolder("venue").toPath());
        Path config = venue.resolve("config.json");
        Files.write(config, new JSONObject(new String(Files.readAllBytes(config), "UTF-8"))
                .put(key, value).toString().getBytes("UTF-8"));
        return venue;
    }

    private static String eidReport() {
        String report = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FenrelioSDK")) {
            if (item.msg.contains(" * EidMonitor@") && item.msg.contains("{ [")) {
                report = item.msg;
            }
        }
        return report;
    }

    private Intent nextStartedService() throws InterruptedException {
        PositioningTestSdk.waitFor(() -> shadowOf(context).peekNextStartedService() != null);
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(BackgroundModeService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private BluetoothGatt gattOf(String address) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }
}
