/*
 * Turns the location stream into building and level change callbacks for FloorListeners. Adding
 * the first listener registers a location request, and removing the last one unregisters it. A fix
 * from any provider other than GPS or network updates the stored building and level, and listeners
 * hear of it only when one of them changed. A GPS or network fix resets the state to no building
 * and level 0 and notifies listeners every time.
 */
package com.fenrelio.smart;

import android.location.LocationManager;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

class LevelChangeNotifier {

    /**
     * Created on the first addListener and stays null until then.
     */
    private Set<FloorListener> listeners = null;
    private String currentBuilding = null;
    private int currentLevel = 0;
    private SteerLocationListener locationListener;

    void addListener(FloorListener listener) {
        if (listeners == null) {
            listeners = new HashSet<>();
        }

        // Checked before the add, so only the first listener triggers register. Adding a listener
        // that is already present changes nothing in the set.
        boolean needsRegister = listeners.size() == 0;
        listeners.add(listener);
        if (needsRegister) {
            register();
        }
    }

    void removeListener(FloorListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
            if (listeners.isEmpty()) {
                unregister();
            }
        }
    }

    void unregister() {
        if (locationListener != null) {
            SmartSdk.getDelegate().removeRequest(locationListener);
        }
        locationListener = null;
    }

    private void updateFromLocation(@NonNull SteerLocation location) {
        if (listeners == null) {
            return;
        }

        if (location.getProvider().compareTo(LocationManager.GPS_PROVIDER) != 0
                && location.getProvider().compareTo(LocationManager.NETWORK_PROVIDER) != 0) {
            String building = location.getBuilding();
            int floor = location.getFloor();
            if (listeners == null || listeners.isEmpty())  {
                return;
            }

            boolean buildingChanged = false;
            // "no-building" is not taken as a building while none is stored. Once one is stored,
            // any different name replaces it. Example: null then "no-building" is no change, then
            // "B7" is a change, then "no-building" is a change again.
            if (currentBuilding != null || !building.equals("no-building")) {
                if (currentBuilding == null && !building.equals("no-building")) {
                    currentBuilding = building;
                    buildingChanged = true;
                } else if (building.compareTo(currentBuilding) != 0) {
                    currentBuilding = building;
                    buildingChanged = true;
                }
            }

            boolean levelChanged = false;
            if (floor != currentLevel) {
                currentLevel = floor;
                levelChanged = true;
            }

            if (buildingChanged || levelChanged) {
                for (FloorListener listener : listeners) {
                    listener.onLevelChanged(currentLevel, currentBuilding);
                }
            }
        } else {
            // Listeners are notified here without any change check.
            currentBuilding = null;
            currentLevel = 0;
            for (FloorListener listener : listeners) {
                listener.onLevelChanged(currentLevel, currentBuilding);
            }
        }
    }

    void register() {
        // Removes an earlier request first, so calling register twice leaves one request instead
        // of two.
        if (locationListener != null) {
            SmartSdk.getDelegate().removeRequest(locationListener);
        }

        // The method reference is kept in a field so that the same object can later be removed.
        // A passive request lets the fixes of every provider through, so GPS and network fixes
        // reset the level.
        this.locationListener = LevelChangeNotifier.this::onLocationChanged;
        SmartSdk.getDelegate().request(new LocationRequest().setPriority(105), locationListener);
    }

    private void onLocationChanged(SteerLocation location) {
        updateFromLocation(location);
    }
}
