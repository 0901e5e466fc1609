// Stand-in for the Mapbox Maps SDK interface CameraUpdate: turns the map's state into the camera to go to.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public interface CameraUpdate {

    CameraPosition getCameraPosition(MapboxMap mapboxMap);
}
