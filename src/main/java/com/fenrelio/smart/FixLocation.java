/*
 * Holds one position fix in mutable fields, sends it through a Parcel and converts it to an
 * android.location.Location. Accuracy and bearing each pair with a has-flag that the setter sets
 * and the remover clears, so a real zero is told apart from no value, and toLocation copies only
 * the flagged ones. The provider is fixed at construction, while the source starts equal to it and
 * can then be changed on its own.
 */
package com.fenrelio.smart;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Locale;

/**
 * The SDK's location: a WGS84 position with accuracy, altitude, bearing and time as in
 * android.location.Location, plus the building and floor of an indoor fix. Fixes from the
 * positioning guide have the provider "Fenrelio"; the platform's keep "gps", "network" or
 * "passive". Latitude and longitude are NaN until set, and the location is valid only once both
 * are set.
 */
class FixLocation implements SteerLocation {

    /**
     * Set only by the constructors; isIndoor and toLocation both read it.
     */
    private String provider;
    /**
     * Starts as the provider; only setSource changes it, so provider and source can differ
     * afterwards.
     */
    private String source;
    private double latitude = Double.NaN;
    private double longitude = Double.NaN;
    private double altitude = 0.0;
    private float accuracy = 0.0f;
    /**
     * Set by setAccuracy and cleared by removeAccuracy; it decides whether toLocation copies the
     * accuracy.
     */
    private boolean hasAccuracy = false;
    private float bearing = 0.0f;
    private boolean hasBearing = false;
    private float bearingAccuracy = 0.0f;
    private long time = 0L;
    /**
     * Stays "no-building" until setBuilding or a parcel gives a name.
     */
    private String building = "no-building";
    private int floor = 0;

    FixLocation(String provider) {
        this.provider = provider;
        this.source = provider;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding, removing or
     * reordering a field in one without the other shifts every later value. The two flags travel
     * as ints, where any nonzero value reads as true.
     */
    protected FixLocation(Parcel in) {
        provider = in.readString();
        source = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        altitude = in.readDouble();
        accuracy = in.readFloat();
        hasAccuracy = in.readInt() != 0;
        bearing = in.readFloat();
        hasBearing = in.readInt() != 0;
        bearingAccuracy = in.readFloat();
        time = in.readLong();
        building = in.readString();
        floor = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(provider);
        dest.writeString(source);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(altitude);
        dest.writeFloat(accuracy);
        dest.writeInt(hasAccuracy ? 1 : 0);
        dest.writeFloat(bearing);
        dest.writeInt(hasBearing ? 1 : 0);
        dest.writeFloat(bearingAccuracy);
        dest.writeLong(time);
        dest.writeString(building);
        dest.writeInt(floor);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable needs this public static CREATOR field to rebuild a FixLocation from a Parcel
     * through the Parcel constructor.
     */
    public static final Parcelable.Creator<FixLocation> CREATOR = new Parcelable.Creator<FixLocation>() {
        @Override
        public FixLocation createFromParcel(Parcel source) {
            return new FixLocation(source);
        }

        @Override
        public FixLocation[] newArray(int size) {
            return new FixLocation[size];
        }
    };

    @Override
    public boolean hasBearing() {
        return hasBearing;
    }

    @Override
    @Deprecated
    public void removeBearing() {
        // Clearing the flag as well as zeroing the value makes toLocation leave the bearing unset.
        bearing = 0.0f;
        hasBearing = false;
    }

    @Override
    public float getBearing() {
        return bearing;
    }

    @Override
    public void setBearing(float bearing) {
        this.bearing = bearing;
        this.hasBearing = true;
    }

    @Override
    public void setBearingAccuracyDegrees(float accuracyDegrees) {
        this.bearingAccuracy = accuracyDegrees;
    }

    float getBearingAccuracyDegrees() {
        return bearingAccuracy;
    }

    @Override
    public String getProvider() {
        return provider;
    }

    @Override
    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public String getBuilding() {
        return building;
    }

    @Override
    public void setBuilding(@NonNull String name) {
        this.building = name;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public float distanceTo(SteerLocation location) {
        float[] results = new float[1];
        // The one-element array receives the distance that SteerLocation.distanceBetween computes
        // from this fix to the other one.
        SteerLocation.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), results);
        return results[0];
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public void setTime(long newTime) {
        this.time = newTime;
    }

    @Override
    public boolean hasAccuracy() {
        return hasAccuracy;
    }

    @Override
    @Deprecated
    public void removeAccuracy() {
        accuracy = 0.0f;
        hasAccuracy = false;
    }

    @Override
    public float getAccuracy() {
        return accuracy;
    }

    @Override
    public void setAccuracy(float horizontalAccuracy) {
        this.accuracy = horizontalAccuracy;
        this.hasAccuracy = true;
    }

    @Override
    public int getFloor() {
        return floor;
    }

    @Override
    public void setFloor(int newFloor) {
        this.floor = newFloor;
    }

    @Override
    public double getAltitude() {
        return altitude;
    }

    @Override
    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    /**
     * True once latitude and longitude hold a position on the globe.
     */
    @Override
    public boolean isValid() {
        // For example latitude 91.0 or a NaN longitude gives false, while 0.0,0.0 passes.
        return !Double.isNaN(latitude) && !Double.isNaN(longitude)
                && Math.abs(latitude) <= 90.0 && Math.abs(longitude) <= 180.0;
    }

    /**
     * Fixes of the positioning guide (provider "Fenrelio", also its derived providers) are indoor.
     */
    @Override
    public boolean isIndoor() {
        // Matching by contains means any provider name with "Fenrelio" inside it counts as indoor;
        // a null provider counts as outdoor.
        return provider != null && provider.contains("Fenrelio");
    }

    /**
     * The same position as an android.location.Location of the same provider.
     */
    Location toLocation() {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setTime(time);
        // Only a flagged accuracy is copied, so the Location reports no accuracy when none was set
        // here.
        if (hasAccuracy) {
            location.setAccuracy(accuracy);
        }
        if (hasBearing) {
            location.setBearing(bearing);
        }
        return location;
    }

    @Override
    public String toString() {
        // Locale.US keeps the decimal point a dot on every device, giving for example
        // "FixLocation[gps 52.000000,13.000000 acc=5.0 floor=0 building=no-building time=0]".
        return String.format(Locale.US, "%s[%s %.6f,%.6f acc=%.1f floor=%d building=%s time=%d]",
                getClass().getSimpleName(), provider, latitude, longitude, accuracy, floor, building, time);
    }
}
