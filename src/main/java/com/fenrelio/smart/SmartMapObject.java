package com.fenrelio.smart;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcel;

/** Object describing a map element */
@Parcel
public class SmartMapObject {
    /**
     * Properties are kept as JSON text. getProperties() parses a new object on each call, so edits
     * to the returned object are not stored.
     */
    private String localRef = "";
    private String buildingRef = "";
    private int floorIndex = 0;
    private String title = "";
    private double latitude = Double.NaN;
    private double longitude = Double.NaN;
    private String source = "STATIC";
    private String properties = "";

    /**
     * title, source and properties keep their defaults ("", "STATIC", ""). The refs may be null if
     * null is passed.
     */
    public SmartMapObject(double latitude, double longitude, int floorIndex, String localRef, String buildingRef) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.floorIndex = floorIndex;
        this.localRef = localRef;
        this.buildingRef = buildingRef;
    }

    /**
     * All fields are copied. Strings are immutable, so the copy is independent of the original.
     */
    public SmartMapObject(SmartMapObject smartMapObject) {
        this.latitude = smartMapObject.latitude;
        this.longitude = smartMapObject.longitude;
        this.floorIndex = smartMapObject.floorIndex;
        this.localRef = smartMapObject.localRef;
        this.buildingRef = smartMapObject.buildingRef;
        this.title = smartMapObject.title;
        this.source = smartMapObject.source;
        this.properties = smartMapObject.properties;
    }

    /**
     * Constructor for parceler only.
     */
    SmartMapObject() {
        // Fields keep the declared defaults until Parceler injects the parcelled values.
        ;
    }

    /**
     * Creates new instance from {@link VenueFeature}.
     *
     * @param feature feature to use
     * @param source source name
     * @return new instance
     */
    static SmartMapObject from(VenueFeature feature, String source) {
        SmartMapObject mapObject = new SmartMapObject(
                feature.getLatitude(),
                feature.getLongitude(),
                feature.getFloorIndex(),
                feature.getLocalRef(),
                feature.getBuildingRef());

        mapObject.setTitle(feature.getTitle());
        mapObject.setSource(source);

        // If the feature JSON has no "properties" object, the stack trace is printed and
        // properties stay at the default.
        try {
            mapObject.setProperties(feature.getJson().getJSONObject("properties"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mapObject;
    }

    /**
     * Creates new instance from {@link PersonMarker}.
     *
     * @param feature feature to use
     * @param source source name
     * @return new instance
     */
    static SmartMapObject from(PersonMarker feature, String source) {
        SmartMapObject mapObject = new SmartMapObject(
                feature.getLocation().getLatitude(),
                feature.getLocation().getLongitude(),
                feature.getFloorIndex(),
                feature.getLocalRef(),
                feature.getBuildingRef());

        mapObject.setTitle(feature.getTitle());
        mapObject.setSource(source);
        // setProperties() calls toString() on the argument, so a null from getProperties() throws
        // NullPointerException here.
        mapObject.setProperties(feature.getProperties());

        return mapObject;
    }

    /** Gets the buildingRef */
    public String getBuildingRef() { return this.buildingRef; }

    /** Gets the floorIndex */
    public int getFloorIndex() { return this.floorIndex; }

    /** Gets the latitude */
    public double getLatitude() { return this.latitude; }

    /** Gets the localRef */
    public String getLocalRef() {
        return this.localRef;
    }
    /** Gets the longitude */
    public double getLongitude() {
        return this.longitude;
    }

    /** Gets the properties */
    public JSONObject getProperties() {
        try {
            // Text that cannot be parsed, including the initial default, gives an empty JSONObject
            // instead of an exception.
            return new JSONObject(properties);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** Gets the source */
    public String getSource() { return this.source; }

    /** Gets the title */
    public String getTitle() { return this.title; }

    /** Sets the buildingRef */
    public void setBuildingRef(String buildingRef) { this.buildingRef = buildingRef; }

    /** Sets the floorIndex */
    public void setFloorIndex(int floorIndex) { this.floorIndex = floorIndex; }

    /** Sets the latitude */
    public void setLatitude(double latitude) { this.latitude = latitude; }

    /** Sets the localRef */
    public void setLocalRef(String localRef) { this.localRef = localRef; }

    /** Sets the longitude */
    public void setLongitude(double longitude) { this.longitude = longitude; }

    /** Sets the properties */
    public void setProperties(JSONObject props) { this.properties = props.toString(); }

    /** Sets the source */
    public void setSource(String source) { this.source = source; }

    /** Sets the title */
    public void setTitle(String title) { this.title = title; }

    @Override
    public String toString() {
        return ToStringHelper.toStringOf(this,
                "localRef=" + localRef,
                "buildingRef=" + buildingRef,
                "floorIndex=" + floorIndex,
                "lat=" + latitude,
                "lon=" + longitude,
                "source=" + source);
    }
}
