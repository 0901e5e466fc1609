/*
 * Answers whether location, Wi-Fi and Bluetooth prerequisites are met, either as booleans or as
 * small integer status codes. The codes are: -3 the permission is not declared in the app
 * manifest, -4 declared but not granted, -1 no Bluetooth adapter or a lookup failure, 2 the
 * provider or adapter is off, 1 Wi-Fi is off, 0 ready. Manifest declarations are read once per
 * permission and cached for the life of the process, while grants and provider states are checked
 * on every call. The boolean helpers compare a status with 0, so they treat 1 and 2 as success.
 */
package com.fenrelio.smart;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.net.wifi.WifiManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class PermissionChecker {
    /**
     * Keyed by permission name and holds whether the app manifest declares it; entries are never
     * cleared, since declared permissions only change when the package is reinstalled or updated.
     */
    private static Map<String, Boolean> permissionCache = new HashMap<>();

    private static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean isPermissionRequested(Context context, String permission) {
        if (!permissionCache.containsKey(permission)) {
            boolean requested = false;
            try {
                context = context.getApplicationContext();
                PackageManager packageManager = context.getPackageManager();
                PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                if (info.requestedPermissions != null) {
                    for (String requestedPermission : info.requestedPermissions) {
                        if (requestedPermission.equals(permission)) {
                            requested = true;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            permissionCache.put(permission, requested);
        }
        return permissionCache.get(permission);
    }

    private static boolean isProviderEnabled(Context context, String provider) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(provider);
    }

    /**
     * Requires the permission to be both declared and granted; unlike getFineLocationStatus, it
     * ignores whether GPS is switched on.
     */
    public static boolean hasFineLocation(Context context) {
        return isPermissionRequested(context, "android.permission.ACCESS_FINE_LOCATION")
                && hasPermission(context, "android.permission.ACCESS_FINE_LOCATION");
    }

    public static boolean isLocationReady(Context context) {
        // True for 0, 1 and 2, so a device with GPS turned off (status 2) still counts as ready;
        // only the negative codes fail.
        return getFineLocationStatus(context) >= 0;
    }

    public static boolean hasLocationAccess(Context context) {
        // Coarse access is enough here: with only coarse location granted the status is 0 or 1,
        // and this returns true.
        return getLocationStatus(context) >= 0;
    }

    public static boolean hasGpsAccess(Context context) {
        return getFineStatus(context) >= 0;
    }

    public static String[] getMissingLocationPermissions(Context context) {
        return getMissingPermissions(context, getLocationPermissions());
    }

    public static boolean hasAllLocationPermissions(Context context) {
        return hasPermissions(context, getLocationPermissions());
    }

    /**
     * Checks in this order: declared, granted, GPS provider on, Wi-Fi on. Example: fine location
     * granted, GPS on and Wi-Fi off gives 1; GPS off gives 2 whatever the Wi-Fi state.
     */
    public static int getFineLocationStatus(Context context) {
        if (isPermissionRequested(context, "android.permission.ACCESS_FINE_LOCATION")) {
            if (hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
                if (isProviderEnabled(context, "gps")) {
                    if (isWifiDisabled(context)) {
                        return 1;
                    } else {
                        return 0;
                    }
                } else {
                    return 2;
                }
            } else {
                return -4;
            }
        } else {
            return -3;
        }
    }

    /**
     * True only when ACCESS_WIFI_STATE is declared and the manager reports Wi-Fi off; a missing
     * service or any exception counts as not disabled.
     */
    private static boolean isWifiDisabled(Context context) {
        try {
            if (isPermissionRequested(context, "android.permission.ACCESS_WIFI_STATE")) {
                WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (manager != null && !manager.isWifiEnabled()) {
                    return true;
                }
            }
        } catch (Exception ignored) { }
        return false;
    }

    /**
     * BLUETOOTH and BLUETOOTH_ADMIN must both be declared, but neither is checked for a grant.
     * Returns -1 when there is no adapter or the lookup throws, and 2 when the adapter is off.
     */
    public static int getBluetoothStatus(Context context) {
        if (!isPermissionRequested(context, "android.permission.BLUETOOTH")) {
            return -3;
        } else if (!isPermissionRequested(context, "android.permission.BLUETOOTH_ADMIN")) {
            return -3;
        } else {
            boolean btOn = false;
            try {
                BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter adapter = manager.getAdapter();
                if (adapter == null) {
                    return -1;
                }
                btOn = adapter.isEnabled();
            } catch (Exception ignored) {
                return -1;
            }

            if (!btOn) {
                return 2;
            } else if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
                if (!isPermissionRequested(context, "android.permission.ACCESS_FINE_LOCATION")) {
                    return -3;
                } else if (!hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
                    return -4;
                }
            }
            return 0;
        }
    }

    public static int getFineStatus(Context context) {
        if (!isPermissionRequested(context, "android.permission.ACCESS_FINE_LOCATION")) {
            return -3;
        } else {
            return !hasPermission(context, "android.permission.ACCESS_FINE_LOCATION") ? -4 : 0;
        }
    }

    /**
     * If fine location is declared, either a fine or a coarse grant passes; otherwise coarse
     * location must be declared and granted. Example: fine declared, only coarse granted and Wi-Fi
     * on gives 0.
     */
    public static int getLocationStatus(Context context) {
        if (isPermissionRequested(context, "android.permission.ACCESS_FINE_LOCATION")) {
            if (!hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")
                    && !hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION")) {
                return -4;
            } else if (isWifiDisabled(context)) {
                return 1;
            } else {
                return 0;
            }
        } else if (!isPermissionRequested(context, "android.permission.ACCESS_COARSE_LOCATION")) {
            return -3;
        } else if (!hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION")) {
            return -4;
        } else {
            if (isWifiDisabled(context)) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    public static String[] getLocationPermissions() {
        return new String[] { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    }

    /**
     * Checks grants only, not manifest declarations; keeps the input order and returns an empty
     * array when everything is granted.
     */
    public static String[] getMissingPermissions(Context context, String[] permissions) {
        ArrayList<String> missingPermissions = new ArrayList<>();

        for(int i = 0; i < permissions.length; ++i) {
            String permission = permissions[i];
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }

        return missingPermissions.toArray(new String[missingPermissions.size()]);
    }

    /**
     * Returns true for an empty array and stops at the first denied permission.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for(int i = 0; i < permissions.length; ++i) {
            String permission = permissions[i];
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }

        return true;
    }
}
