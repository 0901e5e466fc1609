/*
 * Represents a single stop as a route step: its coordinates are one point computed from the stop's
 * site, its distance and duration are zero, and its action is "destination" or "waypoint"
 * depending on the flag. It can be written to and rebuilt from a Parcel, with the fields read back
 * in the order they were written.
 */
package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class WaypointStep implements RouteStep {
    private final Waypoint place;
    private final ArrayList<LatLng> points;
    private final boolean destination;
    private final String label;

    WaypointStep(Waypoint place, boolean destination, String label) {
        this.place = place;
        this.points = new ArrayList<>();
        double[] coord = PositionConverter.getInstance().toCoordinates(place.getSite());
        // The toCoordinates result is read as latitude at index 0 and longitude at index 1, the
        // order LatLng takes.
        this.points.add(new LatLng(coord[0], coord[1]));
        this.destination = destination;
        this.label = label;
    }

    @Override
    public String getBuilding() {
        return place.getSite().getBuilding();
    }

    public Waypoint getPlace() {
        return place;
    }

    @Override
    public double getDuration() {
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getDestinationName() {
        return label;
    }

    @Override
    public List<LatLng> getCoordinates() {
        return this.points;
    }

    @Override
    public int getFloor() {
        // The stop's level index.
        return this.place.getSite().getFloor();
    }

    @Override
    public JSONObject getPolyline() {
        return null;
    }

    @Override
    public String getTravelType() {
        return null;
    }

    @Override
    public double getDistance() {
        return 0;
    }

    @Override
    public String getAction() {
        return this.destination ? "destination" : "waypoint";
    }

    @Override
    public String toString() {
        return ToStringHelper.format(this, "waypoint=" + this.place);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.place, flags);
        dest.writeTypedList(this.points);
        // The flag travels as the text "true" or "false", which Boolean.parseBoolean turns back
        // into the same value in the Parcel constructor.
        dest.writeString(String.valueOf(this.destination));
        dest.writeString(label);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public WaypointStep createFromParcel(Parcel source) {
            return new WaypointStep(source);
        }

        @Override
        public WaypointStep[] newArray(int size) {
            return new WaypointStep[size];
        }
    };

    public WaypointStep(Parcel in) {
        this.place = in.readParcelable(Waypoint.class.getClassLoader());
        // The points are read back from the parcel rather than recomputed, so no PositionConverter
        // call happens here; this read order must match writeToParcel.
        this.points = in.createTypedArrayList(LatLng.CREATOR);
        this.destination = Boolean.parseBoolean(in.readString());
        this.label = in.readString();
    }
}
