/*
 * Null-object RouteStep that returns fixed empty or sentinel values from its getters. It writes
 * nothing to a Parcel, and its Parcel constructor reads nothing, so unparceling yields a new
 * placeholder equal in every getter.
 */
package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Placeholder step with no coordinates, zero distance and duration, action "reroute" and floor
 * Integer.MIN_VALUE. getTravelType and getPolyline return null, so callers must check for null.
 */
final class NullRouteStep implements RouteStep {
    NullRouteStep() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nothing is written, matching the Parcel constructor, which reads nothing.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    @Override
    public List<LatLng> getCoordinates() {
        // A new list on each call, so a caller that adds to it affects no other caller.
        return new ArrayList<>();
    }

    @Override
    public String getBuilding() {
        return "no-building";
    }

    @Override
    public double getDistance() {
        return 0;
    }

    @Override
    public String getTravelType() {
        return null;
    }

    @Override
    public String getDestinationName() {
        return "";
    }

    @Override
    public int getFloor() {
        return Integer.MIN_VALUE;
    }

    @Override
    public String getAction() {
        return "reroute";
    }

    @Override
    public double getDuration() {
        return 0;
    }

    @Override
    public JSONObject getPolyline() {
        return null;
    }

    NullRouteStep(Parcel in) {
    }

    /**
     * Raw Creator; both methods return NullRouteStep instances regardless of the parcel's
     * contents.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public NullRouteStep createFromParcel(Parcel source) {
            return new NullRouteStep(source);
        }

        @Override
        public NullRouteStep[] newArray(int size) {
            return new NullRouteStep[size];
        }
    };
}
