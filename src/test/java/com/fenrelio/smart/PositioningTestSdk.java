package com.fenrelio.smart;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.fenrelio.backend.BackendServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Base64;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Starts the SDK behind the licence check against the backend stand-in, at SmartSDK's own doStart:
 * the sample config copied to the files dir, a JWT-shaped client token naming it, up to status 5.
 * Shared by the positioning tests.
 */
final class PositioningTestSdk {
    static final File VENUE = new File("stubs/venue");

    private BackendServer server;

    void start(Context context) throws Exception {
        start(context, VENUE);
    }

    /**
     * The same with the backend serving the venue in another folder (e.g. a copy a test changes).
     */
    void start(Context context, File venue) throws Exception {
        server = BackendServer.start(80, venue);
        SdkLoadException error = load(context, venue, null);
        if (error != null) {
            throw error;
        }
    }

    /**
     * Starts the SDK at SmartSDK's own doStart with the venue's config (copied to the files dir) and
     * the offline bundle reference (null for none) as the manifest meta-data SP_OFFLINE_DATA gives
     * it; returns null once it has loaded (status 5), or its load error.
     */
    static SdkLoadException load(Context context, File venue, String offlineBundle) throws Exception {
        Files.copy(new File(venue, "config.json").toPath(), new File(context.getFilesDir(), "config.json").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        ApplicationInfo app = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        app.metaData = app.metaData != null ? app.metaData : new Bundle();
        app.metaData.putString("SP_OFFLINE_DATA", offlineBundle);
        if (FenrelioClient.getInstance().getStatus() == -1) {
            // A failed start leaves its config current, and doStart takes the same token as started.
            SdkConfig.setCurrent(null);
        }
        AtomicReference<Object> result = new AtomicReference<>();
        Observer observer = (observable, arg) -> {
            if (arg instanceof SdkLoadException || Integer.valueOf(5).equals(arg)) {
                result.set(arg);
            }
        };
        FenrelioClient.getInstance().getStateObservable().addObserver(observer);
        try {
            doStart(context, clientToken("config.json"),
                    SdkConfig.newBuilderFromFile(new File(venue, "config.json"), "config.json"));
            waitFor(() -> result.get() != null);
        } finally {
            FenrelioClient.getInstance().getStateObservable().deleteObserver(observer);
        }
        return result.get() instanceof SdkLoadException ? (SdkLoadException) result.get() : null;
    }

    /**
     * SmartSDK's own private doStart(context, clientToken, builder), the first line after its
     * licence check: the tests begin here, in this one place, standing in for the licence only.
     */
    static void doStart(Context context, String clientToken, SdkConfig.Builder builder) throws Exception {
        Method doStart = SmartSDK.class.getDeclaredMethod("doStart", Context.class, String.class, SdkConfig.Builder.class);
        doStart.setAccessible(true);
        doStart.invoke(SmartSDK.getInstance(), context, clientToken, builder);
    }

    /**
     * Shuts the SDK down, and the file services with it (the SDK's shutdown stops them, but not
     * after a failed start), so the next test's start keeps its files in that test's own app folder.
     */
    void stop() {
        FenrelioClient.getInstance().shutdown();
        if (FileServices.isStarted()) {
            FileServices.stop();
        }
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The backend stand-in the SDK was started against.
     */
    BackendServer getServer() {
        return server;
    }

    /**
     * Copies the sample venue into the folder, for a test that changes its files.
     */
    static Path copyVenue(Path to) throws IOException {
        try (Stream<Path> files = Files.walk(VENUE.toPath())) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(VENUE.toPath().relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return to;
    }

    /**
     * A JWT-shaped client token (header.payload.signature) whose payload names the config file.
     */
    static String clientToken(String cfg) {
        return jwt("{\"cfg\":\"" + cfg + "\"}");
    }

    /**
     * A JWT-shaped client token with the payload given.
     */
    static String jwt(String payloadJson) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String header = b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8));
        String payload = b64.encodeToString(payloadJson.getBytes(StandardCharsets.UTF_8));
        return header + "." + payload + ".c2ln";
    }

    /**
     * Grants the location permissions and turns Bluetooth LE on, so positioning starts and BLE
     * scans can give fixes.
     */
    static void allowPositioning() {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(true);
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Idles the main looper until done holds (at most 15 s).
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Hands the SDK's scan callbacks advertisements of the beacon at the RSSI, as the user stands by
     * it, letting the main looper run, until done holds (at most 15 s); returns whether it does.
     */
    static boolean scanUntil(int major, int minor, int rssi, BooleanSupplier done) throws InterruptedException {
        ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
        waitFor(() -> !scanner.getScanCallbacks().isEmpty());
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            for (ScanCallback callback : scanner.getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, iBeacon(major, minor, rssi));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    /**
     * A scan result carrying an iBeacon frame (Apple manufacturer data 0x02 0x15, uuid, major,
     * minor, tx power) of the sample venue's uuid.
     */
    static ScanResult iBeacon(int major, int minor, int rssi) {
        String uuid = "5a4bcfce174e4baca814092e77f6b7e5";
        byte[] record = new byte[30];
        int i = 0;
        record[i++] = 2;
        record[i++] = 0x01;
        record[i++] = 0x06;
        record[i++] = 26;
        record[i++] = (byte) 0xff;
        record[i++] = 0x4c;
        record[i++] = 0x00;
        record[i++] = 0x02;
        record[i++] = 0x15;
        for (int k = 0; k < 16; k++) {
            record[i++] = (byte) Integer.parseInt(uuid.substring(2 * k, 2 * k + 2), 16);
        }
        record[i++] = (byte) (major >> 8);
        record[i++] = (byte) major;
        record[i++] = (byte) (minor >> 8);
        record[i++] = (byte) minor;
        record[i] = (byte) -59;
        return new ScanResult(adapter().getRemoteDevice("C0:11:22:33:44:" + String.format("%02X", minor)),
                ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
    }
}
