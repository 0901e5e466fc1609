/*
 * Supplies the look of a drawn route. It provides icon resources, numeric point types, polyline
 * and marker options for the annotation API, and property arrays for style layers. Every method
 * ignores its floor, index and waypoint arguments, so all floors and segments are styled alike.
 * Markers get a tinted bitmap icon only on devices below API 21.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;

class RouteStyle implements MapIconProvider {
  @Override
  public int getUpwardIconRes() {
    return R.drawable.ic_sp_travel_upward;
  }

  @Override
  public int getDownwardIconRes() {
    return R.drawable.ic_sp_travel_downward;
  }

  @Override
  public int getSegmentStartIconRes() {
    return R.drawable.ic_route_segment_start_point;
  }

  @Override
  public int getEndIconRes() {
    return R.drawable.ic_route_end_point;
  }

  @Override
  public int getDefaultStartIconRes() {
    // Same drawable as the segment start icon.
    return R.drawable.ic_route_segment_start_point;
  }

  @Override
  public int getTypeOrigin() {
    // Origin, waypoint and destination are numbered 0, 1 and 2.
    return 0;
  }

  @Override
  public int getTypeWaypoint() {
    return 1;
  }

  @Override
  public int getTypeDestination() {
    return 2;
  }

  @Override
  public PolylineOptions createRoutePolyline(Context context, int floor, int fromIndex) {
    // The width of 6 and the route color match getLineProperties, so both drawing paths look the
    // same.
    return new PolylineOptions()
        .color(ContextCompat.getColor(context, R.color.route))
        .width(6.0F);
  }

  @Override
  public MarkerOptions createSegmentStartMarker(Context context, int index) {
    IconFactory iconFactory = IconFactory.getInstance(context);
    MarkerOptions marker = new MarkerOptions();
    // On API 21 and later no icon is set, and the MarkerOptions come back as created.
    applyLegacyIcon(context, marker, iconFactory, R.drawable.ic_route_segment_start_point);
    return marker;
  }

  @Override
  public MarkerOptions createEndMarker(Context context, int index) {
    IconFactory iconFactory = IconFactory.getInstance(context);
    MarkerOptions marker = new MarkerOptions();
    applyLegacyIcon(context, marker, iconFactory, R.drawable.ic_route_end_point);
    return marker;
  }

  @Override
  public MarkerOptions createStepStartMarker(Context context, Waypoint waypoint, int index) {
    IconFactory iconFactory = IconFactory.getInstance(context);
    MarkerOptions marker = new MarkerOptions();
    // Step start markers reuse the segment start drawable.
    applyLegacyIcon(context, marker, iconFactory, R.drawable.ic_route_segment_start_point);
    return marker;
  }

  @Override
  public MarkerOptions createUpwardMarker(Context context, int index) {
    IconFactory iconFactory = IconFactory.getInstance(context);
    MarkerOptions marker = new MarkerOptions();
    applyLegacyIcon(context, marker, iconFactory, R.drawable.ic_sp_travel_upward);
    return marker;
  }

  @Override
  public MarkerOptions createDownwardMarker(Context context, int index) {
    IconFactory iconFactory = IconFactory.getInstance(context);
    MarkerOptions marker = new MarkerOptions();
    applyLegacyIcon(context, marker, iconFactory, R.drawable.ic_sp_travel_downward);
    return marker;
  }

  @Override
  public PropertyValue[] getWaypointProperties(Context context, int floor) {
    // iconImage names an image in the map style, so route-waypoint-image must be added to the
    // style for the icon to show. iconAllowOverlap keeps the icon drawn when it collides with
    // other symbols.
    return new PropertyValue[] {
      PropertyFactory.iconImage("route-waypoint-image"),
      PropertyFactory.iconAllowOverlap(Boolean.valueOf(true))
    };
  }

  @Override
  public PropertyValue[] getDestinationProperties(Context context, int floor) {
    return new PropertyValue[] {
      PropertyFactory.iconImage("route-destination-image"),
      PropertyFactory.iconAllowOverlap(Boolean.valueOf(true))
    };
  }

  @Override
  public PropertyValue[] getOriginProperties(Context context, int floor) {
    return new PropertyValue[] {
      PropertyFactory.iconImage("route-origin-image"),
      PropertyFactory.iconAllowOverlap(Boolean.valueOf(true))
    };
  }

  @Override
  public PropertyValue[] getFloorUpProperties(Context context, int floor) {
    return new PropertyValue[] {
      PropertyFactory.iconImage("route-floor-up-image"),
      PropertyFactory.iconAllowOverlap(Boolean.valueOf(true))
    };
  }

  @Override
  public PropertyValue[] getFloorDownProperties(Context context, int floor) {
    return new PropertyValue[] {
      PropertyFactory.iconImage("route-floor-down-image"),
      PropertyFactory.iconAllowOverlap(Boolean.valueOf(true))
    };
  }

  @Override
  public PropertyValue[] getLineProperties(Context context, int floor, int fromIndex) {
    // Round caps and joins smooth the line's ends and corners.
    return new PropertyValue[] {
      PropertyFactory.lineCap("round"),
      PropertyFactory.lineJoin("round"),
      PropertyFactory.lineWidth(Float.valueOf(6.0F)),
      PropertyFactory.lineColor(ContextCompat.getColor(context, R.color.route))
    };
  }

  private static void applyLegacyIcon(
      Context context, MarkerOptions marker, IconFactory iconFactory, int drawableResId) {
    // Below LOLLIPOP the drawable is turned into a bitmap by buildRouteIcon.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      marker.icon(iconFactory.fromBitmap(buildRouteIcon(context, drawableResId)));
    }
  }

  private static Bitmap buildRouteIcon(Context context, int resId) {
    // Passes the loaded drawable, a fixed color and the route color to ToStringHelper.tint, and
    // the resulting bitmap becomes the marker icon.
    return ToStringHelper.tint(
        ToStringHelper.loadDrawable(context, resId),
        Color.parseColor("#59C9EE"),
        ContextCompat.getColor(context, R.color.route));
  }
}
