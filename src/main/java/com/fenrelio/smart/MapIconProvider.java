/*
 * Declares what route drawing needs from an icon provider: type codes for waypoint, origin and
 * destination, drawable resource ids for start, segment start, end, upward and downward markers,
 * and Mapbox style PropertyValue arrays per element index for waypoints, origins, destinations,
 * floor changes and lines. The members marked @Deprecated build Mapbox annotation MarkerOptions
 * and PolylineOptions objects.
 */
package com.fenrelio.smart;

import android.content.Context;

import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;

interface MapIconProvider {

  @Deprecated
  com.mapbox.mapboxsdk.annotations.MarkerOptions createStepStartMarker(Context context, Waypoint waypoint, int step);
  @Deprecated
  com.mapbox.mapboxsdk.annotations.MarkerOptions createSegmentStartMarker(Context context, int segment);
  @Deprecated
  com.mapbox.mapboxsdk.annotations.MarkerOptions createEndMarker(Context context, int segment);
  @Deprecated
  com.mapbox.mapboxsdk.annotations.MarkerOptions createUpwardMarker(Context context, int segment);
  @Deprecated
  com.mapbox.mapboxsdk.annotations.MarkerOptions createDownwardMarker(Context context, int segment);

  int getTypeWaypoint();
  int getTypeOrigin();
  int getTypeDestination();

  int getDefaultStartIconRes();
  int getSegmentStartIconRes();
  int getEndIconRes();
  int getUpwardIconRes();
  int getDownwardIconRes();

  PropertyValue[] getWaypointProperties(Context context, int index);
  PropertyValue[] getOriginProperties(Context context, int index);
  PropertyValue[] getDestinationProperties(Context context, int index);
  PropertyValue[] getFloorUpProperties(Context context, int index);
  PropertyValue[] getFloorDownProperties(Context context, int index);
  PropertyValue[] getLineProperties(Context context, int type, int index);

  @Deprecated
  PolylineOptions createRoutePolyline(Context context, int type, int color);

}
