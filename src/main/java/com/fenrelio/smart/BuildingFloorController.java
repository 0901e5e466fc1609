/*
 * Keeps the map's building and floor state in step with the building selector, the level picker,
 * the user-location layer, the layer filters and the annotation store. The selector reports the
 * building in view through onFloorsChanged. That method builds or reuses a cached Building, picks
 * the floor to show and passes it to selectFloor, which asks the FloorListener to activate it.
 * activateLevel then pushes the building id and active index to the filters, the location layer
 * and the annotations, and notifies BuildingObservers. Location fixes enter through updateLocation
 * and setLocation, which focus the user's floor in the picker and may switch floors automatically.
 * The collaborators are set through setters and used without null checks, so they must be in place
 * before start or any selector callback.
 */
package com.fenrelio.smart;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class BuildingFloorController implements BuildingSelector.FloorListener {

    /**
     * Callbacks to the owner. onNoBuilding fires only while active and when no building is in
     * scope. onLevelActivated fires when a floor of the current building is selected.
     */
    interface FloorListener {
        void onNoBuilding();
        void onLevelActivated(Floor floor, boolean animate);
    }

    private Set<MapController.BuildingObserver> listeners;
    private final FloorListener listener;
    
    private BuildingSelector buildingSelector;
    private LevelPickerView levelPicker;
    private UserLocationController userLocation;
    private LayerFilterManager layerFilters;
    private AnnotationLayerManager poiStore;
    
    /**
     * Cache keyed by building id. onFloorsChanged fills it once per building and reuses the entry
     * afterwards, so a building's active index survives leaving and re-entering it.
     */
    private Map<String, Building> buildings;
    /**
     * Level indices requested through selectLevel for buildings not yet cached. Each entry is
     * removed and applied when onFloorsChanged first creates that building.
     */
    private Map<String, Integer> pendingLevels;
    private Building currentBuilding;
    
    private SteerLocation location = null;
    /**
     * Id of the floor last activated, in the same "<building>-<level>" form that onFloorsChanged
     * and locationKey produce. It is "no-building-0" when no building is shown.
     */
    private String activeFloorId = "no-building-0";
    private boolean pickerVisible = true;
    /**
     * While true, the next onFloorsChanged moves the picker to the chosen floor through
     * applyLevel. applyLevel clears the flag, and losing building scope during navigation sets it
     * again.
     */
    private boolean autoFloor = true;
    /**
     * Set by start and cleared by stop. activateLevel, onNoBuilding and setAccuracyOverride do
     * nothing while it is false.
     */
    private boolean active = false;
    private boolean navigationOngoing = false;


    BuildingFloorController(FloorListener listener) {
        this.listeners = new HashSet<>();
        this.buildings = new HashMap<>();
        this.pendingLevels = new HashMap<>();
        this.currentBuilding = null;
        this.listener = listener;
    }

    /**
     * Null and the already active floor are ignored. A floor of the current building goes to the
     * listener. Any other floor only stores its index in the cached building, so it takes effect
     * once that building is current. Example: floor "B7-2" with current building "B7" reaches the
     * listener. With current building "C1", buildings.get("B7") gets active index 2 instead.
     */
    private void selectFloor(@Nullable Floor floor, boolean forceScroll) {
        if (floor == null) {
            return;
        }

        if (activeFloorId.equals(floor.getId())) {
            return;
        }

        if (currentBuilding != null && stripBuildingSuffix(floor.getId()).equals(currentBuilding.getId())) {
            if (listener != null) {
                listener.onLevelActivated(floor, forceScroll);
            }
        } else {
            String buildingId = stripBuildingSuffix(floor.getId());
            if (buildings.get(buildingId) != null) {
                buildings.get(buildingId).setActiveIndex(floor.getIndex());
            } else {
                // Builds a comma-separated list of the cached ids for the log message.
                String knownBuildings = "";
                for (String id : buildings.keySet()) {
                    knownBuildings += id + ", ";
                }
                String message = "Unknown building: " + buildingId + ". Known buildings: "
                        + knownBuildings.substring(0, knownBuildings.lastIndexOf(", "));
                Logger.log("[ ERROR ]", message);
            }
        }
    }

    /**
     * When the user is located in the shown building and the user location is hidden, the user's
     * floor is passed to setFocusedLevel. Otherwise the focused level is cleared.
     */
    void refreshLevelPicker() {
        // isInCurrentBuilding returns false for a null location, so location.getFloor() only runs
        // on a real fix.
        if (isInCurrentBuilding(location) && !userLocation.isVisible()) {
            levelPicker.setFocusedLevel(location.getFloor());
        } else {
            levelPicker.clearFocusedLevel();
        }
    }
    

    void setUserLocation(UserLocationController userLocation) {
        this.userLocation = userLocation;
    }

    Building getCurrentBuilding() {
        return currentBuilding;
    }

    SteerLocation getLocation() {
        return this.location;
    }

    boolean isNavigationOngoing() {
        return navigationOngoing;
    }

    void refreshBuilding() {
        buildingSelector.refresh();
    }

    /**
     * Shows the location layer again and drops the picker focus. With location null, the next
     * setLocation compares against the key "no-building-0".
     */
    void clearLocation() {
        userLocation.setVisible(true);
        levelPicker.clearFocusedLevel();
        location = null;
    }

    void restartBuildingPolling() {
        buildingSelector.reset();
    }

    void start() {
        // active is set before the selector starts, so selector callbacks that arrive after start
        // see it.
        active = true;
        userLocation.stopTracking();
        buildingSelector.start();
    }

    void stop() {
        userLocation.refresh();
        buildingSelector.stop();
        active = false;
    }

    /**
     * Builds "building-floor", or "no-building-0" for null, which matches the initial
     * activeFloorId. Example: building "B7" on floor -1 gives "B7--1".
     */
    @NonNull
    private static String locationKey(@Nullable SteerLocation location) {
        int floor = 0;
        String building = "no-building";
        if (location != null) {
            building = location.getBuilding();
            floor = location.getFloor();
        }

        return building + "-" + floor;
    }

    void setLayerFilters(LayerFilterManager layerFilters) {
        this.layerFilters = layerFilters;
    }

    @Deprecated
    void setPoiStore(AnnotationLayerManager poiStore) {
        this.poiStore = poiStore;
    }

    void setBuildingSelector(BuildingSelector buildingSelector) {
        this.buildingSelector = buildingSelector;
        // Registers this controller as the selector's listener, so selector updates arrive in
        // onFloorsChanged.
        this.buildingSelector.setListener(this);
    }

    void setLevelPicker(LevelPickerView levelPicker) {
        this.levelPicker = levelPicker;
    }

    /**
     * For a cached building, the floor is looked up by level and selected without scrolling. For
     * an unknown building, the level is remembered until onFloorsChanged creates it, and a later
     * call for the same building replaces the earlier level.
     */
    void selectLevel(@NonNull String building, int level) {
        if (buildings.containsKey(building)) {
            Floor floor = buildings.get(building).getFloors().get(level);
            if (floor != null) {
                selectFloor(floor,false);
            } else {
                Logger.warn("Building " + building + " has no level index " + level);
            }
        } else {
            pendingLevels.put(building, level);
        }
    }

    void setUserLocationEnabled(boolean enabled) {
        userLocation.setEnabled(enabled);
    }

    @Override
    public void onFloorsChanged(String buildingId, int[] levels, String[] titles, int defaultIndex) {
        boolean notify = true;
        // A null or empty id means no building is in scope. Without navigation, everything resets
        // to "no-building" and level 0. During navigation, the current building stays, autoFloor
        // is re-armed, and observers are not notified.
        if (buildingId == null || buildingId.isEmpty()) {
            if (!navigationOngoing) {
                Logger.log("[ FLOOR ]", "buildings out of scope");
                currentBuilding = null;
                levelPicker.setVisibility(View.GONE);
                userLocation.setBuildingState("no-building", 0);
                poiStore.setBuildingFilter("no-building", 0);
                activeFloorId = "no-building-0";
                if (listener != null && active) {
                    listener.onNoBuilding();
                }
            } else {
                notify = false;
                Logger.log("[ FLOOR ]", "buildings out of scope, but navigation is ongoing." +
                        " Keeping current building focused: " + currentBuilding);
                autoFloor = true;
            }
        } else {
            if (buildings.containsKey(buildingId)) {
                currentBuilding = buildings.get(buildingId);
            } else {
                // New buildings are built from levels and titles, read as parallel arrays, so
                // titles needs at least levels.length entries.
                Building myBuilding = new Building(buildingId, defaultIndex);
                for (int i = 0; i < levels.length; i++) {
                    // Floor ids use the US locale so the digits stay ASCII. For example, "B7" with
                    // level -1 gives "B7--1", which stripBuildingSuffix maps back to "B7".
                    String name = String.format(Locale.US, "%s-%d", buildingId, levels[i]);
                    Floor floor = new Floor(name, levels[i], titles[i]);
                    myBuilding.addFloor(floor);
                }

                // A level requested before the building was known takes precedence over the
                // building's default index.
                if (pendingLevels.containsKey(buildingId)) {
                    int index = pendingLevels.remove(buildingId);
                    myBuilding.setActiveIndex(index);
                } else {
                    myBuilding.setActiveIndex(myBuilding.getDefaultIndex());
                }
                buildings.put(buildingId, myBuilding);
                currentBuilding = myBuilding;
            }

            Logger.log("[ FLOOR ]", "activating building: " + currentBuilding);
            levelPicker.setLevels(currentBuilding);

            Floor floor = currentBuilding.getActiveFloor();
            if (floor == null) {
                floor = currentBuilding.getDefaultFloor();
                Logger.log("[ FLOOR ]", "no active floor, using default instead: " + floor);
            }

            // The picker is moved only the first time after autoFloor was armed. Later calls leave
            // its selection alone.
            if (autoFloor) {
                applyLevel(floor);
            }
            selectFloor(floor, false);
            // Passing the stored location back in makes setLocation's identity check true, so the
            // picker focus is re-evaluated for the building just activated.
            setLocation(location);
        }

        // Observers get onBuildingCleared on every call except while navigation keeps an
        // out-of-scope building, including when a building was just activated.
        if (notify) {
            for (MapController.BuildingObserver listener : listeners) {
                listener.onBuildingCleared();
            }
        }
    }
    
    @NonNull
    private static String stripBuildingSuffix(@NonNull String floorId) {
        if (floorId.contains("-")) {
            String id = floorId.substring(0, floorId.lastIndexOf("-"));
            if (id.endsWith("-")) {
                floorId = id.substring(0, id.lastIndexOf("-"));
            } else {
                String num = floorId.substring(id.length());
                if (num.equals("-")) {
                    return id;
                }
                
                try {
                    Integer.parseInt(num);
                    floorId = id;
                } catch (NumberFormatException ignored) {}
            }
        }

        return floorId;
    }

    void setLocation(SteerLocation location) {
        // The key is computed before the field is overwritten. setFocusedLevel runs only when building
        // or floor actually changed, or when the stored location is re-run (onFloorsChanged).
        boolean changed = location == this.location
                || !locationKey(this.location).equals(locationKey(location));
        this.location = location;
        // The location layer always receives the new location, even when it is unchanged or
        // outside the current building.
        userLocation.setLocation(location);
        if (isInCurrentBuilding(location)) {
            if (changed) {
                levelPicker.setFocusedLevel(location.getFloor());
            }
        } else {
            levelPicker.clearFocusedLevel();
        }
    }

    void removeListener(MapController.BuildingObserver l) {
        listeners.remove(l);
    }

    void setNavigationOngoing(boolean navigationOngoing) {
        this.navigationOngoing = navigationOngoing;
    }

    void ensureBuildingPolling() {
        buildingSelector.ensureScheduled();
    }

    void setPickerVisible(boolean visible) {
        // Hiding takes effect here only if the picker is currently shown. INVISIBLE keeps its
        // layout space. Showing it again happens in activateLevel while pickerVisible is true.
        this.pickerVisible = visible;
        if (!pickerVisible && levelPicker.isShown()) {
            levelPicker.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Selects and scrolls the picker to the floor and refreshes its focus. Clearing autoFloor
     * stops later onFloorsChanged calls from moving the picker until the flag is set again.
     */
    private void applyLevel(@NonNull Floor floor) {
        levelPicker.setSelectedLevel(floor.getIndex());
        levelPicker.scheduleScroll();
        refreshLevelPicker();
        autoFloor = false;
    }

    /**
     * "no-building" never counts as being in the current building, even if a building with that id
     * were current.
     */
    boolean isInCurrentBuilding(@Nullable SteerLocation location) {
        return location != null && currentBuilding != null
                && location.getBuilding().equals(currentBuilding.getId())
                && !location.getBuilding().equals("no-building");
    }

    void activateLevel(@NonNull Floor floor, boolean smooth) {
        // Nothing happens while stopped or with no current building. If the floor's index is not
        // in the current building, activeFloorId and the picker selection stay as they were. The
        // filters, location layer and annotations are still re-applied with the building's
        // existing active index.
        if (currentBuilding != null && active) {
            if (currentBuilding.hasFloorIndex(floor.getIndex())) {
                Logger.log("[ FLOOR ]", "activating level: " + floor);
                activeFloorId = floor.getId();
                levelPicker.setSelectedLevel(floor.getIndex());
                currentBuilding.setActiveIndex(floor.getIndex());
            }

            if (levelPicker.getVisibility() != View.VISIBLE && pickerVisible) {
                levelPicker.setVisibility(View.VISIBLE);
            }

            layerFilters.applyFloorFilters(currentBuilding.getId(),
                    currentBuilding.getActiveIndex(), smooth);
            userLocation.setBuildingState(currentBuilding.getId(),
                    currentBuilding.getActiveIndex());
            poiStore.setBuildingFilter(currentBuilding.getId(), currentBuilding.getActiveIndex());
            refreshLevelPicker();

            for (MapController.BuildingObserver listener : listeners) {
                listener.onBuildingChanged(currentBuilding);
            }
        }
    }

    /**
     * setLocation runs first, so this.location already holds newLocation below. Inside the current
     * building the floor switches only when building or floor changed. Outside it, switching
     * happens only when allowed, and the map is then told to select the location's building, if
     * there is a location.
     */
    void updateLocation(SteerLocation newLocation, boolean allowLevelSwitch) {
        SteerLocation oldLocation = this.location;
        // The change test uses the old location, because setLocation overwrites the field on the
        // next line.
        boolean changed = !locationKey(oldLocation).equals(locationKey(newLocation));
        setLocation(newLocation);
        if (isInCurrentBuilding(newLocation)) {
            if (changed) {
                autoSwitchFloor(oldLocation, newLocation);
            }
        } else if (allowLevelSwitch) {
            autoSwitchFloor(oldLocation, newLocation);
            if (newLocation != null) {
                // this.location is newLocation here, because setLocation has just stored it.
                buildingSelector.selectBuilding(this.location.getBuilding());
            }
        }
    }

    /**
     * A null location selects level 0 of "no-building". Unless a building with that id is cached,
     * selectLevel just records it in pendingLevels.
     */
    private void autoSwitchFloor(@Nullable SteerLocation oldLocation, @Nullable SteerLocation newLocation) {
        if (newLocation != null) {
            Logger.log("[  MAP  ]", "automatic floor switch: " +
                    locationKey(oldLocation) + " to " + locationKey(newLocation));
            selectLevel(newLocation.getBuilding(), newLocation.getFloor());
        } else {
            selectLevel("no-building", 0);
        }
    }

    void addListener(MapController.BuildingObserver l) {
        listeners.add(l);
    }

    @Deprecated
    AbstractTask createPoi(MapItemOptions options) {
        // The annotation is created with the picker view's Context.
        return poiStore.addAnnotation(levelPicker.getContext(), options);
    }

    @Deprecated
    void setPois(List<AbstractTask> pois) {
        poiStore.addAll(pois);
    }

    void removePois(List<AbstractTask> pois) {
        poiStore.removeAnnotations(pois);
    }

    void setAccuracyOverride(float accuracy) {
        // The accuracy override is dropped while the controller is not active.
        if (active) {
            userLocation.setAccuracyOverride(accuracy);
        }
    }

    void setPendingBuilding(String buildingRef) {
        buildingSelector.setPendingBuilding(buildingRef);
    }

    void highlight(String localRef, String buildingRef) {
        layerFilters.updateHighlight(localRef, buildingRef);
    }

    void clearHighlights() {
        layerFilters.resetHighlight();
    }

    void applyConfig(JSONObject layers) {
        layerFilters.parseLayers(layers);
    }
}
