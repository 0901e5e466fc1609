package com.fenrelio.smart;

import android.location.Location;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Parcelable, so locations can travel in Intents and Bundles. PositioningManager runs its timeout
 * and floor notifications on locations whose getProvider() is "Fenrelio".
 */
interface SteerLocation extends Parcelable {

    /**
     * Checks if a given location has a {@link SteerLocation#getBearing() bearing}
     *
     * @return true or false on whether this location has a bearing
     */
    boolean hasBearing();

    /**
     * Removes the bearing information from a given location
     */
    @Deprecated
    void removeBearing();

    /**
     * Get the float bearing from a given location if it has one
     *
     * @return bearing or 0 if this location does not contain bearing
     */
    float getBearing();

    /**
     * Get the string representation of the provider this location comes from
     *
     * @return provider that this location object is from
     */
    String getProvider();

    /**
     * sets the source to be given to this location
     *
     * @param source to be associated with this location
     */
    void setSource(String source);

    /**
     * Get the string representation of the building that this location exists on
     *
     * @return {@link String} that represents the current building the location is representing
     */
    String getBuilding();

    /**
     * Sets the building of this location
     *
     * @param name of building this location is representing
     */
    void setBuilding(@NonNull String name);

    /**
     * Get the longitude of this location
     *
     * @return longitude value of this location
     */
    double getLongitude();

    /**
     * @param location object to measure the distance to
     * @return distance to the supplied location objects in meters
     */
    float distanceTo(SteerLocation location);

    /**
     * @return the timestamp of this location
     */
    long getTime();

    /**
     * Set the time to a new value
     *
     * @param newTime
     */
    void setTime(long newTime);

    /**
     * Checks if the Location has an horizontal accuracy radius
     *
     * @return true or false depending on the horizontal accuracy presence on the location
     */
    boolean hasAccuracy();

    /**
     * Removes the accuracy information from a given location
     */
    @Deprecated
    void removeAccuracy();

    /**
     * Gets the accuracy of this location in meters of it has it.
     *
     * @return accuracy of the location in meters if it has it, otherwise 0.0, should check
     * using the hasAccuracy on the object
     */
    float getAccuracy();

    /**
     * @see Location
     */
    static void distanceBetween(double startLatitude, double startLongitude,
                                double endLatitude, double endLongitude,
                                float[] results) {
        // Writes the distance in meters to results[0]. If the array is longer, results[1] and
        // results[2] get the initial and final bearings. A null or empty array throws
        // IllegalArgumentException.
        Location.distanceBetween(startLatitude, startLongitude, endLatitude, endLongitude, results);
    }

    /**
     * @return the latitude of this location
     */
    double getLatitude();

    /**
     * @return floor that this location represents
     */
    int getFloor();

    /**
     * @return whether the object is a valid location
     */
    boolean isValid();

    /**
     * Set the value of a new floor
     *
     * @param newFloor
     */
    void setFloor(int newFloor);

    /**
     * @return the altitude of the location
     */
    double getAltitude();

    /**
     * @see Location
     */
    void setAltitude(double altitude);

    /**
     * @return the source that is currently associated with this object
     */
    String getSource();

    /**
     * @see Location
     */
    void setLatitude(double latitude);

    /**
     * @see Location
     */
    void setLongitude(double longitude);

    /**
     * @see Location
     */
    void setAccuracy(float horizontalAccuracy);

    /**
     * @return true or false depending on if the location is indoor or outdoor
     */
    boolean isIndoor();

    /**
     * @see Location
     */
    void setBearing(float bearing);

    /**
     * @see Location
     */
    void setBearingAccuracyDegrees(float accuracyDegrees);
}
