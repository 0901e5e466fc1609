/*
 * Holds sensor, provider-interval, beacon and RSSI options set through the fluent setters, and
 * writes them into LocationStore's settings and the orientation sensor only when applyOptions
 * runs. Setters just record values, so nothing changes until that call. An explicit RSSI
 * correction is applied directly. Without one, applyOptions looks up the device name
 * asynchronously and starts a download of the RSSI config, whose JSON array applyRssiFromConfig
 * matches against hashed device and model names. A value found there is stored, so later
 * applyOptions calls apply it without another download.
 */
package com.fenrelio.smart;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jaredrummler.android.device.DeviceName;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PositioningOptions implements OptionsSetter {

    PositioningOptions(Context context, OrientationSensor orientationSensor) {

        this.context = context;
        this.orientationSensor = orientationSensor;

    }

    @Override
    public int getRssiCorrection() {

        // Integer.MIN_VALUE means no correction is known yet.
        return rssiCorrection;
    }

    @Override
    public OptionsSetter setAccelerometerEnabled(boolean value) {

        this.accelerometerEnabled = value;
        return this;
    }

    private void applyAccelerometer(boolean enabled) {

        Logger.log("[  IPS  ]", " * accelerometer: " + enabled);
        orientationSensor.setAccelEnabled(enabled);
        LocationStore.getSettings().put("guide_use_accelerometer", enabled);

    }

    @Override
    public OptionsSetter setGyroscopeEnabled(boolean value) {

        this.gyroscopeEnabled = value;
        return this;
    }

    private void applyGyroscope(boolean enabled) {

        Logger.log("[  IPS  ]", " * gyroscope: " + enabled);
        orientationSensor.setGyroEnabled(enabled);
        LocationStore.getSettings().put("guide_use_gyro", enabled);

    }

    @Override
    public OptionsSetter setCompassEnabled(boolean value) {

        this.compassEnabled = value;
        return this;
    }

    private void applyCompass(boolean enabled) {

        Logger.log("[  IPS  ]", " * compass: " + enabled);
        orientationSensor.setHeadingEnabled(enabled);
        LocationStore.getSettings().put("guide_use_compass", enabled);

    }

    /**
     * The provider intervals are handed to the guide with the other extra options.
     */
    @Override
    public OptionsSetter setGpsInterval(long millis) {
        // Stored under its settings key in extraOptions and copied unchanged into the settings by
        // applyOptions; a later call overwrites an earlier one.
        extraOptions.put("guide_gps_interval", millis);
        return this;
    }

    @Override
    public OptionsSetter setNetworkInterval(long millis) {
        extraOptions.put("guide_network_interval", millis);
        return this;
    }

    @Override
    public OptionsSetter setPassiveInterval(long millis) {
        extraOptions.put("guide_passive_interval", millis);
        return this;
    }

    @Override
    public OptionsSetter setBeaconInterval(long millis) {
        extraOptions.put("guide_beacon_interval", millis);
        return this;
    }

    private void loadDeviceName() {

        // Asynchronous: the result or error arrives later in onDeviceName, possibly after
        // applyOptions has returned.
        DeviceName.with(context).request((info, error) -> onDeviceName(info, error));
    }

    private static void applyRssiCorrection(int rssi) {

        Logger.log("[  IPS  ]", " * rssi: " + rssi);
        LocationStore.getSettings().put("guide_rssi_correction", rssi);
    }

    @Override
    public OptionsSetter setIbeaconUuid(UUID uuid) {

        ibeaconUuid = uuid;
        return this;
    }

    private void applyIbeaconUuid(@Nullable UUID value) {

        Logger.log("[  IPS  ]", " * iBeacon UUID: " + value.toString());
        LocationStore.getSettings().put("guide_ibeacon_uuid", value.toString());
    }

    private void applyEddystoneNamespace(@Nullable String ns) {

        Logger.log("[  IPS  ]", " * eddystone namespace: " + ns);
        LocationStore.getSettings().put("guide_eddystone_namespace", ns);
    }

    private void applyRawDebug(boolean enabled) {

        Logger.log("[  IPS  ]", " * raw debug mode: " + enabled);
        LocationStore.getSettings().put("guide_rssi_debug", enabled ? 1 : 0);
    }

    private void applyMinimumTrust(int value) {

        Logger.log("[  IPS  ]", " * minimum process trust: " + value);
        LocationStore.getSettings().put("guide_minimum_process_trust", value);
    }

    private void onDeviceName(@Nullable DeviceName.DeviceInfo info, @Nullable Exception error) {

        if (info != null) {

            // With neither info nor an error nothing happens, and the correction stays unset.
            loadRssiConfig(info.getName());
        } else if (error != null) {
            Logger.warn("failed load device name: " + error);
        }
    }

    private void loadRssiConfig(final String deviceName) {

        // The callback carries this instance and the device name so the downloaded file can be
        // matched against them.
        FileServices.downloadRssiCorrections(new RssiConfigCallback(this, deviceName));

    }

    /**
     * Called after the three sensor flags are set, so the restart picks them up.
     */
    private void applyDeviceSettings() {

        // Stop the sensors and start them again with the current settings
        orientationSensor.stop();

        orientationSensor.start(context);
    }

    @Override
    public void applyOptions() {

        Logger.log("[  IPS  ]", "options changed:");
        // A known correction, set earlier or found in a past config, is applied at once; otherwise
        // the device-name lookup starts and the value arrives later.
        if (rssiCorrection != Integer.MIN_VALUE) {

            applyRssiCorrection(rssiCorrection);
        } else {
            loadDeviceName();
        }

        applyCompass(compassEnabled);
        applyGyroscope(gyroscopeEnabled);
        applyAccelerometer(accelerometerEnabled);
        applyDeviceSettings();

        for (final Map.Entry<String, Object> entry : extraOptions.entrySet()) {

            final String key = entry.getKey();
            final Object value = entry.getValue();

            LocationStore.getSettings().put(key, value);
        }

        // Options left null are skipped, so the settings keep whatever value they had.
        if (ibeaconUuid != null) {

            applyIbeaconUuid(ibeaconUuid);
        }

        if (eddystoneNamespace != null) {

            applyEddystoneNamespace(eddystoneNamespace);
        }

        if (rawDebugMode != null) {

            applyRawDebug(rawDebugMode);
        }

        if (minimumProcessTrust != null) {

            applyMinimumTrust(minimumProcessTrust);
        }
    }

    final void applyRssiFromConfig(@Nullable JSONArray rssiConfig, @NonNull String deviceName) {

        if (rssiConfig != null) {

            int deviceValue = lookupByDevice(rssiConfig, deviceName, "n5Q!##l0au");
            // If MODEL config has RSSI set, use that and ignore DEVICE setting
            int modelValue = lookupByModel(rssiConfig, "n5Q!##l0au");

            // Example: a device entry of -3 and a model entry of -5 give -5, while a device entry
            // of -3 alone gives -3. Storing the result in rssiCorrection means the next
            // applyOptions applies it directly.
            if (deviceValue != Integer.MIN_VALUE
                    && modelValue != Integer.MIN_VALUE) {

                rssiCorrection = modelValue;
                applyRssiCorrection(rssiCorrection);
            } else if (deviceValue != Integer.MIN_VALUE
                    && modelValue == Integer.MIN_VALUE) {

                rssiCorrection = deviceValue;
                applyRssiCorrection(rssiCorrection);
            } else if (deviceValue == Integer.MIN_VALUE
                    && modelValue != Integer.MIN_VALUE) {

                rssiCorrection = modelValue;
                applyRssiCorrection(rssiCorrection);
            } else {

                Logger.log("no rssi correction for " + deviceName);
            }

        } else {

            Logger.warn("failed to adjust rssi due to malformed json");
        }
    }

    private static int lookupByDevice(@NonNull JSONArray rssiConfig, String deviceName,
                                      String suffix) {

        // The config holds hashed names, so the name plus the given suffix is hashed the same way
        // before comparing.
        final String expectedValue = DescriptionFormatter.hash(deviceName + suffix);

        return findRssiValue(rssiConfig, "device", expectedValue);
    }

    private static int lookupByModel(@NonNull JSONArray rssiConfig,
                                     String suffix) {

        String expectedValueModel = DescriptionFormatter.hash(DescriptionFormatter.getDeviceModel() + suffix);

        return findRssiValue(rssiConfig, "model", expectedValueModel);
    }

    /**
     * Scans entries in order and returns the int "value" of the first one whose key equals
     * expectedValue; entries without the key are skipped. Any JSONException, such as a non-object
     * element or a missing or non-int value, ends the whole search with MIN_VALUE, even if a later
     * entry would match.
     */
    private static int findRssiValue(@NonNull JSONArray rssiConfig, String key,
                                     String expectedValue) {

        try {
            for (int i = 0; i < rssiConfig.length(); i++) {

                JSONObject jsonObject = rssiConfig.getJSONObject(i);

                if (jsonObject.has(key)) {
                    String jsonValue = jsonObject.getString(key);

                    if (jsonValue.equals(expectedValue)) {
                        return jsonObject.getInt("value");
                    }
                }
            }
        } catch (final JSONException e) {
            return Integer.MIN_VALUE;
        }

        return Integer.MIN_VALUE;
    }

    private final Context context;
    private final OrientationSensor orientationSensor;
    /**
     * MIN_VALUE sentinel for unset, which makes applyOptions fetch a value.
     */
    private int rssiCorrection = Integer.MIN_VALUE;
    /**
     * Sensors stay off unless enabled before applyOptions.
     */
    private boolean compassEnabled = false;
    private boolean gyroscopeEnabled = false;
    private boolean accelerometerEnabled = false;
    private HashMap<String, Object> extraOptions = new HashMap<>();

    private UUID ibeaconUuid = null;
    private String eddystoneNamespace = null;
    private Boolean rawDebugMode = null;
    private Integer minimumProcessTrust = null;


}
