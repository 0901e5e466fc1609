package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
public class FloorsControlsTest {
    private static final String UUID = "5a4bcfce174e4baca814092e77f6b7e5";
    private final MapTestHost host = new MapTestHost();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void explore() throws Exception {
        host.withPositioning().start();
        MapTestHost.idleFor(1000);
        System.out.println("EVENTS " + host.activity.events);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
        MapTestHost.waitFor(() -> !scanner.getScanCallbacks().isEmpty());
        UserLocationView dot = host.mapView().findViewById(R.id.fenrelio_map_user_location_view);
        long end = System.currentTimeMillis() + 15000;
        while (dot.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            for (ScanCallback callback : scanner.getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, iBeacon(101, 1, -65));
            }
            MapTestHost.idleFor(250);
            Thread.sleep(50);
        }
        System.out.println("EVENTS " + host.activity.events);
        System.out.println("DOT " + dot.getVisibility() + " " + dot.getTranslationX() + "," + dot.getTranslationY());
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** A scan result with an iBeacon frame of the sample venue's uuid. */
    private static ScanResult iBeacon(int major, int minor, int rssi) {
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
            record[i++] = (byte) Integer.parseInt(UUID.substring(2 * k, 2 * k + 2), 16);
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
