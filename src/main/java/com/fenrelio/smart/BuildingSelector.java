/*
 * Picks the indoor building under the map camera and reports its floors to a FloorListener.
 * updateSelection first queries rendered building_outline features at the camera target, then
 * across the whole view. matchBuilding keeps the current building, selects the pending one, or
 * selects the first other building it finds. While no floor list has been reported, a Handler
 * reruns updateSelection every 500 ms. Reporting floors sets floorSelected and cancels that loop,
 * and reset starts it again. Nothing happens unless start has been called and
 * SdkConfig.isEnabled() is true.
 */
package com.fenrelio.smart;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class BuildingSelector {
  private final MapController host;
  /**
   * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
   * this selector, and ticks run on that thread.
   */
  private final Handler handler;
  /**
   * Set once floors are reported; while false, tick keeps rescheduling itself.
   */
  private boolean floorSelected;
  private FloorListener listener;
  private Feature selectedFeature;
  private boolean active;
  /**
   * buildingRef that the next match must select; while it is set, other buildings in a query
   * result are not picked.
   */
  private String pendingBuildingRef;

  BuildingSelector(MapController host) {
    this.host = host;
    handler = new Handler();
    floorSelected = false;
    selectedFeature = null;
    active = false;
    pendingBuildingRef = null;
  }

  /**
   * Must be set before any selection happens, since showFloors and clearSelection call the
   * listener without a null check.
   */
  void setListener(FloorListener listener) {
    this.listener = listener;
  }

  void refresh() {
    updateSelection();
  }

  void start() {
    active = true;
  }

  /**
   * Clearing active turns later updateSelection calls into no-ops, and removing callbacks drops
   * any tick already posted.
   */
  void stop() {
    active = false;
    handler.removeCallbacksAndMessages(null);
  }

  // Returns 1 if the selected building is still among the features, 2 if a building was newly
  // selected, 0 if nothing matched.
  private int matchBuilding(List<Feature> features) {
    Iterator iterator;
    Feature feature;
    // First pass keeps the selection if its building is anywhere in the list, so a selected
    // building still in view is not replaced by another one earlier in the list.
    for (iterator = features.iterator(); iterator.hasNext(); ) {
      feature = (Feature) iterator.next();
      if (isBuildingFeature(feature) && isCurrentBuilding(feature)) {
        return 1;
      }
    }
    // Second pass: with a pending ref, only the feature whose buildingRef equals it is chosen;
    // otherwise the first building that is not already selected wins.
    iterator = features.iterator();
    while (iterator.hasNext()) {
      feature = (Feature) iterator.next();
      if (isBuildingFeature(feature)) {
        if (pendingBuildingRef != null) {
          if (pendingBuildingRef
                  .compareTo(feature.getStringProperty("buildingRef"))
              == 0) {
            showFloors(feature);
            pendingBuildingRef = null;
            return 2;
          }
        } else if (!isCurrentBuilding(feature)) {
          showFloors(feature);
          return 2;
        }
      }
    }
    return 0;
  }

  private static boolean isBuildingFeature(Feature feature) {
    if (feature == null) {
      return false;
    } else if (feature.hasProperty("buildingRef")
        && feature.hasProperty("subType")
        && feature.getStringProperty("subType").equals("building_outline")) {
      // A building outline that lacks either floor list is rejected, because showFloors needs both
      // to build the floor picker.
      if (!feature.hasProperty("floorIndexList") || !feature.hasProperty("floorNameList")) {
        Logger.warn("missing building properties: " + feature.properties());
        return false;
      }
      return true;
    } else {
      Logger.warn("Feature is not a building: " + feature);
      return false;
    }
  }

  private static List<Feature> queryViewportFeatures(MapboxMap map) {
    // nearRight of the visible region is the bottom-right map corner, so its screen point gives
    // the width and height of the view.
    PointF pointF = map.getProjection().toScreenLocation(map.getProjection().getVisibleRegion().nearRight);
    // The query rectangle runs from (0,0) to the bottom-right corner of the view.
    RectF rectF = new RectF(0.0F, 0.0F, pointF.x, pointF.y);

    // Query errors are logged and turned into an empty list, which matchBuilding treats as no
    // match.
    try {
      return map.queryRenderedFeatures(rectF, "building_outline");
    } catch (NullPointerException e) {
      Logger.warn("queryRenderedFeatures() throws: " + e.getLocalizedMessage());
    } catch (Error e) {
      Logger.warn("queryRenderedFeatures() throws: " + e.getLocalizedMessage());
    }
    return new ArrayList<>();
  }

  private static List<Feature> queryCenterFeatures(MapboxMap map) {
    // Only the single pixel under the camera target is queried, so this finds the building the map
    // is centered on.
    PointF pointF = map.getProjection().toScreenLocation(map.getCameraPosition().target);
    try {
      return map.queryRenderedFeatures(pointF, "building_outline");
    } catch (NullPointerException e) {
      Logger.warn("queryRenderedFeatures() throws: " + e.getLocalizedMessage());
    } catch (Error e) {
      Logger.warn("queryRenderedFeatures() throws: " + e.getLocalizedMessage());
    }
    return new ArrayList<>();
  }

  /**
   * Callers pass only features that passed isBuildingFeature, so buildingRef is present here.
   */
  private boolean isCurrentBuilding(Feature feature) {
    String buildingRef = feature.getStringProperty("buildingRef");

    return selectedFeature != null
        && buildingRef.equals(selectedFeature.getStringProperty("buildingRef"));
  }

  private void showFloors(Feature feature) {
    selectedFeature = feature;

    String floorIndexList = selectedFeature.getStringProperty("floorIndexList");
    String floorNameList = selectedFeature.getStringProperty("floorNameList");
    // Both lists are comma-separated and paired by position: "0,1,2" and "G,1,2" give selectors
    // {0,1,2} and labels {"G","1","2"}. nameList needs at least as many entries as indexList, and
    // each index must parse as an integer.
    String[] indexList = floorIndexList.split(",");
    String[] nameList = floorNameList.split(",");
    int[] selectors = new int[indexList.length];
    String[] labels = new String[indexList.length];
    int initialFloor = 0;

    for (int i = 0; i < indexList.length; i++) {
      Integer index = Integer.valueOf(indexList[i]);
      selectors[i] = index.intValue();
      labels[i] = nameList[i];
    }

    // Without floorDefaultIndex the initial floor stays 0.
    if (selectedFeature.hasProperty("floorDefaultIndex")) {
      String defaultIndex = selectedFeature.getStringProperty("floorDefaultIndex");
      initialFloor = Integer.valueOf(defaultIndex).intValue();
    }

    listener.onFloorsChanged(
        selectedFeature.getStringProperty("buildingRef"), selectors, labels, initialFloor);
    // Ends polling: tick will not reschedule, and any tick already posted is removed.
    floorSelected = true;
    handler.removeCallbacksAndMessages(null);
  }

  private void clearSelection() {
    // The listener is told only when a building was selected, so repeated clears send a single
    // null update.
    if (selectedFeature != null) {
      Logger.debug("[ FLOOR ]", "clearing building selection...");
      selectedFeature = null;
      listener.onFloorsChanged(null, null, null, 0);
    }
  }

  void selectBuilding(String buildingRef) {
    setPendingBuilding(buildingRef);
    updateSelection();
  }

  /**
   * Polls until a building is found, and each tick posts the next one only after updating.
   */
  private void tick() {
    updateSelection();
    if (!floorSelected) {
      scheduleTick();
    }
  }

  private void scheduleTick() {
    handler.postDelayed(
        () -> {
          tick();
        },
        500L);
  }

  /**
   * Restarts polling from a clean state, even if a floor list was already reported.
   */
  void reset() {
    handler.removeCallbacksAndMessages(null);
    floorSelected = false;
    scheduleTick();
  }

  private void updateSelection() {
    if (active && SdkConfig.isEnabled()) {
      MapboxMap map = host.getMapboxMap();
      // Below the zoom level from the host's options, no building is selected.
      if (map.getCameraPosition().zoom < host.getOptions().getZoom()) {
        clearSelection();
        return;
      }
      // A hit at the center takes priority; the viewport query runs only when nothing under the
      // camera matched.
      if (matchBuilding(queryCenterFeatures(map)) != 0) {
        return;
      }
      if (matchBuilding(queryViewportFeatures(map)) != 0) {
        return;
      }
      clearSelection();
    }
  }

  /**
   * Starts polling only while no floor list has been reported.
   */
  void ensureScheduled() {
    if (!floorSelected) {
      scheduleTick();
    }
  }

  void setPendingBuilding(String buildingRef) {
    // Clearing selectedFeature makes isCurrentBuilding false for every feature, so the first pass
    // of matchBuilding cannot keep the old building.
    pendingBuildingRef = buildingRef;
    selectedFeature = null;
  }

  interface FloorListener {
    void onFloorsChanged(
        String buildingRef, int[] floorIndexes, String[] floorNames, int selectedFloor);
  }
}
