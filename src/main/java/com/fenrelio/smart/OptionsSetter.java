package com.fenrelio.smart;

import java.util.UUID;

/**
 * Positioning options (SmartSdk.getSettings()). Setters only store values; applyOptions() hands
 * them to the sensors and the guide.
 */
interface OptionsSetter {

    /**
     * The device's RSSI correction, or Integer.MIN_VALUE while none is known.
     */
    int getRssiCorrection();

    OptionsSetter setAccelerometerEnabled(boolean value);

    OptionsSetter setGyroscopeEnabled(boolean value);

    OptionsSetter setCompassEnabled(boolean value);

    OptionsSetter setIbeaconUuid(UUID uuid);

    OptionsSetter setGpsInterval(long millis);

    OptionsSetter setNetworkInterval(long millis);

    OptionsSetter setPassiveInterval(long millis);

    OptionsSetter setBeaconInterval(long millis);

    void applyOptions();
}
