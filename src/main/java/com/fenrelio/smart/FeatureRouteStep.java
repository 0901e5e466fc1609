/*
 * Holds one route step built from a GeoJSON-like feature object. The constructor reads action,
 * distance, duration and the optional action properties from "properties", and turns
 * "geometry.coordinates" into LatLng points. The step can also be sent through a Parcel, where the
 * raw JSON travels as its string form and is parsed back on arrival.
 */
package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FeatureRouteStep implements RouteStep {
  /**
   * Android uses this creator to rebuild steps from a Parcel through the Parcel constructor, and
   * to size arrays of them.
   */
  public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
      @Override
      public FeatureRouteStep createFromParcel(Parcel source) {
        return new FeatureRouteStep(source);
      }
      
      @Override
      public FeatureRouteStep[] newArray(int size) {
        return new FeatureRouteStep[size];
      }
    };
  
  private final JSONObject polyline;
  
  private final double duration;
  
  /**
   * Integer.MIN_VALUE when the feature has no coordinates or when the first point fails to parse.
   */
  private final int floor;
  
  private final String notice;
  
  private final ArrayList<LatLng> coordinates;
  
  private String debugText = "";
  
  private String direction = "";
  
  private String destination;
  
  private final double distance;
  
  private final String action;
  
  /**
   * Never read from JSON; it stays "no-building" until setBuilding is called, and it travels
   * through the Parcel.
   */
  private String building = "no-building";
  
  private String travelType = null;
  
  /**
   * "action", "distance" and "duration" are read with getString/getDouble, which throw
   * JSONException when the key is absent, so a feature without them cannot become a step. notice
   * defaults to null, debugText to "", and travelType and destination stay null when there are no
   * action_properties.
   */
  FeatureRouteStep(JSONObject json) throws JSONException {
    this.polyline = json;
    JSONObject props = this.polyline.getJSONObject("properties");
    this.action = props.getString("action");
    this.notice = props.optString("notice", null);
    this.distance = props.getDouble("distance");
    this.debugText = props.optString("debug_text");
    if (props.has("action_properties")) {
      JSONObject actionProps = props.getJSONObject("action_properties");
      // visible_travel_type wins over travel_type; when neither is present, optString makes
      // travelType an empty string.
      if (actionProps.has("visible_travel_type")) {
        this.travelType = actionProps.getString("visible_travel_type");
      } else {
        this.travelType = actionProps.optString("travel_type");
      } 
      this.destination = actionProps.optString("destination");
      this.direction = actionProps.optString("direction");
    } 
    int alt = Integer.MIN_VALUE;
    this.coordinates = new ArrayList<>();
    // Geometry errors are logged and swallowed so the step is still created. Points parsed before
    // the failure stay in the list.
    try {
      if (this.polyline.has("geometry")) {
        JSONObject geometry = this.polyline.getJSONObject("geometry");
        if (geometry.has("coordinates")) {
          JSONArray coords = geometry.getJSONArray("coordinates");
          for (int i = 0; i < coords.length(); i++) {
            JSONArray current = coords.getJSONArray(i);
            // Each point is [longitude, latitude, altitude]. A point without a third value throws
            // before it is added, which ends the loop.
            double latitude = current.getDouble(1);
            double longitude = current.getDouble(0);
            double altitude = current.getDouble(2);
            this.coordinates.add(new LatLng(latitude, longitude));
            // The floor is taken from the altitude of the first coordinate
            if (i == 0)
              alt = (int)altitude; 
          } 
        } 
      } 
    } catch (JSONException e) {
      Logger.info("[ ERROR ]", "failed to create RouteStep: " + e.getLocalizedMessage());
      e.printStackTrace();
    } 
    this.floor = alt;
    // duration is read after the geometry and outside the try, so a missing duration still makes
    // the constructor throw.
    this.duration = props.getDouble("duration");
  }
  
  void setBuilding(String building) {
    this.building = building;
  }
  
  @Override
  public double getDistance() {
    return this.distance;
  }
  
  @Override
  public String getDestinationName() {
    return this.destination;
  }
  
  @Override
  public String getTravelType() {
    return this.travelType;
  }
  
  @Override
  public List<LatLng> getCoordinates() {
    // Returns the stored list itself, so changes a caller makes to it change this step's points.
    return this.coordinates;
  }
  
  @Override
  public int getFloor() {
    return this.floor;
  }
  
  @Override
  public String getAction() {
    return this.action;
  }
  
  @Override
  public double getDuration() {
    return this.duration;
  }
  
  @Override
  public JSONObject getPolyline() {
    return this.polyline;
  }
  
  @Override
  public String toString() {
    return DescriptionFormatter.describe(RouteStep.class, this, new String[] { "distance=" + this.distance, "duration=" + this.duration, "action=" + this.action, "building=" + this.building, "floor=" + this.floor, "travelType=" + this.travelType });
  }
  
  @Override
  public int describeContents() {
    return 0;
  }
  
  /**
   * Field order must match FeatureRouteStep(Parcel).
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.polyline.toString());
    dest.writeString(this.action);
    dest.writeString(this.notice);
    dest.writeDouble(this.distance);
    dest.writeDouble(this.duration);
    dest.writeTypedList(this.coordinates);
    dest.writeInt(this.floor);
    dest.writeString(this.building);
    dest.writeString(this.travelType);
    dest.writeString(this.destination);
    dest.writeString(this.direction);
    dest.writeString(this.debugText);
  }
  
  @Override
  public String getBuilding() {
    return this.building;
  }
  
  /**
   * A polyline string that fails to parse becomes an empty JSONObject rather than an error. The
   * remaining reads mirror writeToParcel one for one.
   */
  public FeatureRouteStep(Parcel in) {
    JSONObject jsonObject;
    try {
      jsonObject = new JSONObject(in.readString());
    } catch (JSONException e) {
      e.printStackTrace();
      jsonObject = new JSONObject();
    } 
    this.polyline = jsonObject;
    this.action = in.readString();
    this.notice = in.readString();
    this.distance = in.readDouble();
    this.duration = in.readDouble();
    this.coordinates = in.createTypedArrayList(LatLng.CREATOR);
    this.floor = in.readInt();
    this.building = in.readString();
    this.travelType = in.readString();
    this.destination = in.readString();
    this.direction = in.readString();
    this.debugText = in.readString();
  }
}
