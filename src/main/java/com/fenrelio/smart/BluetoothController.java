/*
 * Static helpers for the Bluetooth adapter, plus one BLE scanner implementation. start(context)
 * should run first: it keeps the application context that isEnabled and setEnabled use, and
 * registers one receiver for both restart broadcasts. needsRestart then turns true after either
 * broadcast arrives, including the one LeScanner sends when a scan fails, and stays true until
 * acknowledge(). The scanner keeps its own context, so create() does not depend on start().
 */
package com.fenrelio.smart;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's Bluetooth for positioning: whether BLE is there and on, the scanner positioning
 * uses, adapter auto recovery, and whether the app was advised to restart Bluetooth (set by the
 * local broadcasts STATUS_BLUETOOTH_RESTART_RECOMMENDED and _STACK_FATAL_ERROR until acknowledged).
 */
final class BluetoothController {

    /**
     * Set only by the first start(); while it is null, getAdapter falls back to
     * BluetoothAdapter.getDefaultAdapter.
     */
    private static Context appContext;
    private static boolean autoRecovery = false;
    /**
     * Volatile because the receiver writes it on the main thread while needsRestart can be read
     * from any thread.
     */
    private static volatile boolean restartNeeded = false;

    private static final BroadcastReceiver restartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is not checked, so both broadcasts have the same effect.
            restartNeeded = true;
        }
    };

    private BluetoothController() {
    }

    static void start(Context context) {
        // The null check makes later calls no-ops, so the receiver is registered once and the
        // first caller's application context is the one kept.
        if (appContext == null) {
            appContext = context.getApplicationContext();
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(appContext);
            manager.registerReceiver(restartReceiver, new IntentFilter("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED"));
            manager.registerReceiver(restartReceiver, new IntentFilter("com.fenrelio.sdk.STATUS_BLUETOOTH_STACK_FATAL_ERROR"));
        }
    }

    static void setAutoRecovery(boolean enabled) {
        autoRecovery = enabled;
    }

    static boolean isAutoRestartEnabled() {
        return autoRecovery;
    }

    static boolean isDebugEnabled() {
        return Logger.isDebugEnabled();
    }

    static boolean needsRestart() {
        return restartNeeded;
    }

    static void acknowledge() {
        restartNeeded = false;
    }

    /**
     * True when the device has Bluetooth LE and an adapter.
     */
    static boolean isAvailable(Context context) {
        // Both must hold; the adapter check counts getAdapter's fallback to the default adapter.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && getAdapter(context) != null;
    }

    static boolean isEnabled() {
        BluetoothAdapter adapter = getAdapter(appContext);
        return adapter != null && adapter.isEnabled();
    }

    static void setEnabled(boolean enabled) {
        BluetoothAdapter adapter = getAdapter(appContext);
        // With no adapter found, the call does nothing and reports nothing.
        if (adapter != null) {
            if (enabled) {
                adapter.enable();
            } else {
                adapter.disable();
            }
        }
    }

    /**
     * The scanner positioning uses by default.
     */
    static ScannerControl create(Context context) {
        return new LeScanner(context);
    }

    /**
     * The BluetoothManager service is tried first; a null context or a missing service falls back
     * to the default adapter, which can itself be null.
     */
    private static BluetoothAdapter getAdapter(Context context) {
        if (context != null) {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager != null) {
                return manager.getAdapter();
            }
        }
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Scans in low-latency mode without filters and passes every advertisement to the listeners.
     * A failed scan is reported as STATUS_BLUETOOTH_RESTART_RECOMMENDED (reason 1). Between start
     * and destroy it follows the adapter: a scan that could not start with Bluetooth off starts
     * once Bluetooth is on again.
     */
    private static final class LeScanner extends ScanCallback implements ScannerControl {
        private final Context context;
        private final List<ScanResultListener> listeners = new CopyOnWriteArrayList<>();
        /**
         * True while a startScan call is in force; it stops a second startScan with the same
         * callback.
         */
        private boolean scanning = false;
        /**
         * True between start() and destroy(), which is exactly when stateReceiver is registered.
         */
        private boolean started = false;

        private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // On STATE_ON, start() runs again only while started, so a destroyed scanner stays
                // off; on STATE_OFF, scanning is cleared so that the next start() issues startScan
                // again.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON && started) {
                    start();
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    scanning = false;
                }
            }
        };

        private LeScanner(Context context) {
            // The application context is kept so the registered receiver is not tied to the
            // caller's lifecycle.
            this.context = context.getApplicationContext();
        }

        @Override
        public void addListener(ScanResultListener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeListener(ScanResultListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void start() {
            // The receiver is registered before the scanner check, so a start with Bluetooth off
            // still waits for STATE_ON and scans then.
            if (!started) {
                started = true;
                context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            }
            BluetoothLeScanner scanner = getScanner();
            // When the scan is already running, a repeated start(), such as the one from STATE_ON,
            // does nothing here.
            if (scanner != null && !scanning) {
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                scanner.startScan(new ArrayList<>(), settings, this);
                scanning = true;
                Logger.log("[SCANNER]", "start scan");
            } else if (scanner == null) {
                Logger.log("[ ERROR ]", "could not start scan: no bluetooth scanner");
            }
        }

        @Override
        public void destroy() {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; the
            // started flag makes a second destroy() harmless.
            if (started) {
                started = false;
                context.unregisterReceiver(stateReceiver);
            }
            BluetoothLeScanner scanner = getScanner();
            // With the adapter off, getScanner returns null and stopScan is skipped; scanning is
            // cleared either way.
            if (scanner != null && scanning) {
                scanner.stopScan(this);
            }
            scanning = false;
        }

        private BluetoothLeScanner getScanner() {
            BluetoothAdapter adapter = getAdapter(context);
            // Null while the adapter is off, which start() and destroy() treat as having no
            // scanner.
            return adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A missing scan record is passed on as an empty array, so listeners never get null
            // bytes.
            byte[] record = result.getScanRecord() != null ? result.getScanRecord().getBytes() : new byte[0];
            // The copy-on-write list lets listeners be added or removed, even from inside a
            // callback, while a result is being delivered.
            for (ScanResultListener listener : listeners) {
                listener.onScanResult(result.getDevice(), result.getRssi(), record, result.getTimestampNanos());
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // An empty batch is dropped instead of being delivered.
            if (!results.isEmpty()) {
                for (ScanResultListener listener : listeners) {
                    listener.onScanResults(results);
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Logger.log("[ ERROR ]", "Bluetooth scan failure: " + errorCode);
            // Clearing the flag lets a later start() try startScan again.
            scanning = false;
            // Sent through LocalBroadcastManager, so once start() has run, restartReceiver gets it
            // and sets restartNeeded.
            Intent intent = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED");
            intent.putExtra("com.fenrelio.sdk.location.bluetoothservices.REASON", 1);
            intent.putExtra("com.fenrelio.sdk.location.bluetoothservices.ERROR_CODE", errorCode);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
