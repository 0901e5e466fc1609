package com.fenrelio.smart;

import android.bluetooth.le.ScanResult;

import java.io.File;
import java.util.List;

/**
 * The positioning guide as the SDK drives it: beacon scans and sensor values in, positions and
 * beacon matches out through its Callback2 listeners. LowLevelGuide implements it.
 */
interface BeaconReporter {

    void initialize();

    void start();

    void stopGuide();

    boolean isRunning();

    void dispose();

    void addListener(Callback2 listener);

    void removeListener(Callback2 listener);

    void scanBeacon(String macAddress, byte[] scanRecord, int rssi, long rxNanos);

    void onScanResults(List<ScanResult> results);

    void requestPoll();

    void requestPosition();

    void requestKnownDevices(Callback2 callback);

    void query(String beaconId);

    void queryAccess(String buildingId, long time, Callback2 callback);

    void loadFile(File file, String name);

    void loadBeaconDatabase(File file, Callback2 callback);

    void addMissingBeaconInfo(String name, String value, long timestamp);

    void addEidBeaconMapping(String name, String value, long timestamp);

    /**
     * Has the guide write its pending tracking records to the telemetry store.
     */
    void writeAndResetTrackingData();

    /**
     * Gyroscope heading in degrees.
     */
    void addGyroHeading(int degrees);

    /**
     * Compass heading in degrees.
     */
    void addCompassHeading(int degrees);

    void sendAccelerometer(float[] values);

    void sendField(String key, Object value);

    void setOptions(Object options);

    void sendLocation(SteerLocation location);

    String describe();
}
