/*
 * Reports one status string for device readiness. The checks run in a fixed order and the first
 * problem found is returned: BLE hardware, then location permissions, then the GPS and Bluetooth
 * switches, checked only for the features the SDK delegate reports as supported.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.content.pm.PackageManager;

final class DeviceStatus {
    public static String getDeviceStatus(Context context) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return "com.fenrelio.sdk.DEVICE_STATUS_BLUETOOTH_LE_NOT_SUPPORTED";
        }

        if (!PermissionChecker.hasAllLocationPermissions(context)) {
            return "com.fenrelio.sdk.DEVICE_STATUS_MISSING_PERMISSIONS";
        }

        // The delegate checks need a started SDK. If it has not started, the hardware and
        // permission checks have already passed, and the result is UNKNOWN.
        try {
            if (SmartSdk.getDelegate().isGpsSupported() && !SmartSdk.isLocationEnabled(context)) {
                return "com.fenrelio.sdk.DEVICE_STATUS_GPS_OFF";
            }

            if (SmartSdk.getDelegate().isBeaconSupported() && !BluetoothController.isEnabled()) {
                return "com.fenrelio.sdk.DEVICE_STATUS_BLUETOOTH_OFF";
            }

        } catch (SdkNotStartedRuntimeException e) {
            return "com.fenrelio.sdk.DEVICE_STATUS_UNKNOWN";
        }

        return "com.fenrelio.sdk.DEVICE_STATUS_OK";
    }

    /**
     * A lighter check that needs only fine location and runs no Bluetooth tests; unlike
     * getDeviceStatus, it does not catch SdkNotStartedRuntimeException.
     */
    public static String getPermissionStatus(Context context) {
        if (!PermissionChecker.hasFineLocation(context)) {
            return "com.fenrelio.sdk.DEVICE_STATUS_MISSING_PERMISSIONS";
        } else if (SmartSdk.getDelegate().isGpsSupported() && !SmartSdk.isLocationEnabled(context)) {
            return "com.fenrelio.sdk.DEVICE_STATUS_GPS_OFF";
        } else {
            return "com.fenrelio.sdk.DEVICE_STATUS_OK";
        }
    }
}
