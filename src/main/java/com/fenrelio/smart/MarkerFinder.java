/*
 * Resolves a map coordinate to the MarkerItem drawn there. It projects the coordinate to a screen
 * point, asks the map for rendered features in the selected layers, takes the first feature
 * flagged "isMarker", and matches that feature's id, or failing that its localRef, against every
 * marker in markerGroups.
 */
package com.fenrelio.smart;

import android.graphics.PointF;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class MarkerFinder {


  private static class MarkerGroup {
    private List<MarkerItem> markers;
  }

  private List<MarkerGroup> markerGroups = new ArrayList<>();
  private Set<String> selectedLayerIds = new HashSet<>();
  private final MapController mapHolder;

  MarkerFinder(MapController mapHolder) {
    this.mapHolder = mapHolder;
  }

  MarkerItem findMarkerAt(LatLng coordinate) {

    // With no selected layers the map is never queried.
    if (selectedLayerIds.isEmpty()) {
      return null;
    }

    PointF coords = mapHolder.getMapboxMap().getProjection().toScreenLocation(coordinate);

    List<Feature> features = mapHolder.getMapboxMap().queryRenderedFeatures(
        coords,
        selectedLayerIds.toArray(new String[0])
    );

    for (Feature feature : features) {
      if (feature == null) {
        continue;
      }
      if (feature.getBooleanProperty("isMarker")) {
        String id = feature.getStringProperty("id");
        String name = feature.getStringProperty("localRef");
        // Only the first marker feature is tried; if it matches no known marker, the result is
        // null even when later features would match.
        return findMarker(id, name);
      }
    }

    return null;
  }

  private MarkerItem findMarker(String id, String featureTag) {
    for (MarkerGroup group : markerGroups) {
      for (MarkerItem marker : group.markers) {
        String markerId = marker.getMapObject().getId();
        // Empty ids never match by id. Example: marker id "" and feature id "" fall through to the
        // localRef comparison below.
        if (!markerId.isEmpty() && !id.isEmpty() && markerId.compareTo(id) == 0) {
          return marker;
        }
        if (marker.getMapObject().getLocalRef().compareTo(featureTag) == 0) {
          return marker;
        }
      }
    }
    return null;
  }

}
