/*
 * Pairs a SteerLocation with a display name and makes the pair Parcelable so it can pass through
 * Android Bundles and Intents. It can be built from a location, a location and a name, or a
 * VenueFeature whose location comes from LocationFactory. writeToParcel and the Parcel constructor
 * must keep the same field order: site, name, version.
 */
package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A location with a name.
 */

class Waypoint implements Parcelable {

    private String name = "";

    private final SteerLocation site;

    /**
     * Starts at 0 and changes only when read from a parcel; it is written back unchanged.
     */
    private int version = 0;

    public Waypoint(SteerLocation position) {
        site = position;
        name = "";
    }

    public Waypoint(SteerLocation position, String name) {
        site = position;
        this.name = name;
    }

    public Waypoint(VenueFeature feature) {
        site = LocationFactory.fromFeature(feature);
        name = feature.getName();
    }

    public Waypoint(Parcel in) {
        site = in.readParcelable(SteerLocation.class.getClassLoader());
        name = in.readString();
        version = in.readInt();
    }

    public SteerLocation getSite() {
        return site;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return DescriptionFormatter.describe(this,
                "name=" + name
        );
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(site, flags);
        dest.writeString(name);
        dest.writeInt(version);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public Waypoint createFromParcel(Parcel source) {
            return new Waypoint(source);
        }

        @Override
        public Waypoint[] newArray(int size) {
            return new Waypoint[size];
        }
    };

}
