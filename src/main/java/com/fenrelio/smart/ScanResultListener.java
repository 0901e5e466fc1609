package com.fenrelio.smart;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import java.util.List;

/**
 * Receives the advertisements a ScannerControl hears, one by one or in batches.
 */
interface ScanResultListener {

    void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord, long timestampNanos);

    void onScanResults(List<ScanResult> results);
}
