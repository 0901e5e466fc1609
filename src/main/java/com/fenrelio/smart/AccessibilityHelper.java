/*
 * Sets and speaks accessibility text for the map's floor switcher, locate button and device
 * status. announceFloor looks the building up in the GeoJSON data provider and passes the single
 * match, with the SDK's last location, to describeFloor. describeFloor chooses a text that either
 * includes or leaves out the user's floor. The two other setters map a state value to a string
 * resource. Each method stores the view's content description before it announces anything, and it
 * announces only when its flag asks for it.
 */
package com.fenrelio.smart;

import android.view.View;

import java.util.List;

class AccessibilityHelper {

    /**
     * A null building is ignored. The building is searched with its id as the keyword, and the
     * view is updated only when exactly one feature comes back.
     */
    static void announceFloor(Building building, View view, boolean longLabelEnabled, boolean announceAutoMode) {
        if (building != null) {
            MetaQuery request = new MetaQuery.Builder(view.getContext(), MetaQuery.QueryType.BUILDINGS)
                    .setKeyword(building.getId())
                    .build();
            try {
                List<VenueFeature> result = GeoJsonStore.getDataProvider().findAll(request);
                // No match, or several matches, leaves the view's description as it was.
                if (result.size() == 1) {
                    VenueFeature currentBuilding = result.get(0);
                    SteerLocation location = SmartSdk.getDelegate().getLastLocation();
                    describeFloor(view, building, currentBuilding, location, longLabelEnabled, announceAutoMode);
                }
            } catch (QueryException e) {
                // Query failures are only logged, so the description stays untouched.
                Logger.error(e);
            }
        }
    }

    private static void describeFloor(View view, Building building, VenueFeature currentBuilding, SteerLocation location, boolean longLabelEnabled, boolean announceAutoMode) {
        String buildingName = currentBuilding.getName();
        String floorName = building.getActiveFloor().getName();
        String contentDescription;
        if (location != null) {
            // The user's floor name is looked up among the queried feature's floor names using the
            // fix's floor value. It can therefore differ from floorName, which comes from the
            // building's active floor.
            String selectedFloorName = currentBuilding.getFloorNames().get(location.getFloor());
            contentDescription = String.format(view.getResources().getString(R.string.sp_accessibility_floor_switcher_with_bluedot_format), buildingName, floorName, selectedFloorName);
            view.setContentDescription(contentDescription);

            if (announceAutoMode) {
                // Announce the blue dot floor after 3 seconds
                view.postDelayed(() -> announceAutoFloor(view, buildingName, selectedFloorName), 3000);
            }

            // With a fix, the long label speaks the shorter text that leaves out the user's floor.
            // The stored description keeps the longer text.
            if (longLabelEnabled) {
                contentDescription = String.format(view.getResources().getString(R.string.sp_accessibility_floor_switcher_without_bluedot_format), buildingName, floorName);
                view.announceForAccessibility(contentDescription);
            }
        } else {
            contentDescription = String.format(view.getResources().getString(R.string.sp_accessibility_floor_switcher_without_bluedot_format), buildingName, floorName);
            view.setContentDescription(contentDescription);

            // Without a fix, the spoken text and the stored description are the same string.
            if (longLabelEnabled) {
                view.announceForAccessibility(view.getContentDescription());
            }
        }
    }

    private static void announceAutoFloor(View view, String buildingName, String selectedFloorName) {
        String autoModeDescription = String.format(view.getResources().getString(R.string.sp_accessibility_floor_switcher_auto_announcement_format), buildingName, selectedFloorName);
        view.announceForAccessibility(autoModeDescription);
    }

    /**
     * State 0 means recenter, 1 means enter compass mode and 2 means exit compass mode. Any other
     * value sets the description to null.
     */
    static void setLocateButtonState(View view, int state, boolean announce) {
        String contentDescription = null;
        switch (state) {
            case 0:
                contentDescription = view.getResources().getString(R.string.sp_accessibility_locate_me_button_recenter_map);
                break;
            case 1:
                contentDescription = view.getResources().getString(R.string.sp_accessibility_locate_me_button_enter_compass_mode);
                break;
            case 2:
                contentDescription = view.getResources().getString(R.string.sp_accessibility_locate_me_button_exit_compass_mode);
                break;
            default:
                break;
        }

        view.setContentDescription(contentDescription);
        if (announce) {
            view.announceForAccessibility(view.getContentDescription());
        }
    }

    /**
     * Bluetooth off and GPS off share one text that asks the user to enable indoor positioning. An
     * unrecognised status sets the description to null.
     */
    static void setDeviceStatusDescription(View view, String status, boolean announce) {
        String contentDescription = null;
        switch (status) {
            case "com.fenrelio.sdk.DEVICE_STATUS_MISSING_PERMISSIONS":
                contentDescription = view.getResources().getString(R.string.sp_accessibility_locate_me_button_grant_permissions);
                break;
            case "com.fenrelio.sdk.DEVICE_STATUS_BLUETOOTH_OFF":
            case "com.fenrelio.sdk.DEVICE_STATUS_GPS_OFF":
                contentDescription = view.getResources().getString(R.string.sp_accessibility_locate_me_button_enable_indoor_positioning);
                break;
            case "com.fenrelio.sdk.DEVICE_STATUS_BLUETOOTH_LE_NOT_SUPPORTED":
                contentDescription = view.getResources().getString(R.string.sp_accessibility_locate_me_button_ble_not_supported);
                break;
            default:
                break;
        }
        view.setContentDescription(contentDescription);
        if (announce) {
            view.announceForAccessibility(view.getContentDescription());
        }
    }
}
