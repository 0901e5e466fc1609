package com.fenrelio.smart;

import android.bluetooth.le.ScanResult;

import java.io.File;
import java.util.List;

/**
 * The positioning guide as the SDK drives it: beacon scans and sensor values in, positions and
 * beacon matches out through its GuideListeners. LowLevelGuide implements it.
 */
interface BeaconReporter {

    void initialize();

    void start();

    void stopGuide();

    boolean isRunning();

    void dispose();

    void addListener(GuideListener listener);

    void removeListener(GuideListener listener);

    void scanBeacon(String macAddress, byte[] scanRecord, int rssi, long rxNanos);

    void onScanResults(List<ScanResult> results);

    void requestPoll();

    void requestPosition();

    void requestKnownDevices(GuideListener callback);

    void query(String beaconId);

    void queryAccess(String buildingId, long time, GuideListener callback);

    void loadFile(File file, String name);

    void loadBeaconDatabase(File file, GuideListener callback);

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
