package com.fenrelio.smart;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcel;

/**
 * Object describing an option to create a marker.
 */
@Parcel
class MarkerOptions {

    /**
     * A default name of ordinary marker image (without category icon)
     */
    static final String DEFAULT_IMAGE_NAME = "category_marker";

    /**
     * A default source id of ordinary marker
     */
    static final String DEFAULT_MARKER_SOURCE = "marker";

    /* Required */
    private double lat;
    private double lon;
    private String buildingRef;
    private int floorIndex;

    /* Optional */
    private String localRef;
    private String id;
    private String title;
    private String imageName;
    private int drawableRes;
    private String sourceId;
    private Bundle extras;

    /**
     * Creates new instance from {@link VenueFeature} object.
     *
     * @param feature feature to use
     * @return new instance
     */
    public static MarkerOptions from(VenueFeature feature) {
        // build() throws IllegalArgumentException if the feature gives NaN coordinates, a null
        // buildingRef, a floor index of Integer.MIN_VALUE, or a null id or title. The image name,
        // drawable, source and extras keep the builder defaults.
        return new MarkerOptions.Builder()
                .setCoordinates(
                        feature.getLatitude(),
                        feature.getLongitude())
                .setTitle(feature.getTitle())
                .setId(feature.getId())
                .setLocalRef(feature.getLocalRef())
                .setBuildingRef(feature.getBuildingRef())
                .setFloorIndex(feature.getFloorIndex())
                .build();
    }

    public String getBuildingRef()       { return this.buildingRef; }
    public int    getDrawableRes()       { return this.drawableRes; }
    public Bundle getExtras()            { return this.extras; }
    public int    getFloorIndex()        { return this.floorIndex; }
    public String getId()                { return this.id; }
    public String getImageName()         { return this.imageName; }
    public double getLatitude()          { return this.lat; }
    public String getLocalRef()          { return this.localRef; }
    public double getLongitude()         { return this.lon; }
    public String getSourceId()          { return this.sourceId; }
    public String getTitle()             { return this.title; }

    @Override
    public String toString() {
        return ToStringHelper.toStringOf(this,
                "localRef=" + localRef,
                "buildingRef=" + buildingRef,
                "floorIndex=" + floorIndex,
                "source=" + sourceId);
    }

    /**
     * Constructor for parceler only.
     */
    @SuppressWarnings("unused")
    MarkerOptions() {
        // Parceler starts from this constructor, so all fields begin at Java defaults (0, 0.0,
        // null) and none of the build() checks run on this path.
        ;
    }

    /**
     * Constructor using builder.
     *
     * @param builder {@link Builder} object
     */
    private MarkerOptions(Builder builder) {
        // Values are copied one to one from the builder. The extras Bundle reference is assigned
        // as is.
        this.lat = builder.latitude;
        this.lon = builder.longitude;
        this.buildingRef = builder.buildingRef;
        this.floorIndex = builder.floorIndex;
        this.localRef = builder.localRef;
        this.id = builder.id;
        this.title = builder.title;
        this.imageName = builder.imageName;
        this.drawableRes = builder.drawableRes;
        this.sourceId = builder.sourceId;
        this.extras = builder.extras;
    }

    /**
     * Creates list of new instances from {@link VenueFeature} objects.
     *
     * @param features input objects
     * @return list of output objects
     */
    public static List<MarkerOptions> from(List<VenueFeature> features) {
        // An empty input gives an empty list. If one feature fails to build, the exception
        // propagates and no list is returned.
        List<MarkerOptions> options = new ArrayList<>();

        for (VenueFeature feature : features) {
            options.add(MarkerOptions.from(feature));
        }

        return options;
    }

    /**
     * A builder for MarkerOptions object.
     *
     * <p>
     * Fill the builder with attributes from a required list and compile a
     * {@link MarkerOptions} by calling {@link #build()}.
     * </p>
     */
    public static class Builder {

        /* Required */
        private double latitude = Double.NaN;
        /**
         * NaN, null and Integer.MIN_VALUE mark required values that were never set, and build()
         * rejects them. So a real floor index of Integer.MIN_VALUE cannot be used.
         */
        private double longitude = Double.NaN;
        private String buildingRef = null;
        private int floorIndex = Integer.MIN_VALUE;

        /* Optional */
        private String localRef;
        /**
         * Empty defaults let build() pass when id or title are never set. Passing null to their
         * setters makes build() throw. localRef has no default and may stay null.
         */
        private String id = "";
        private String title = "";
        /**
         * This builder has no setters for image name, drawable, source or extras, so built
         * instances always carry these defaults.
         */
        private String imageName = DEFAULT_IMAGE_NAME;
        private int drawableRes = 0;
        private String sourceId = DEFAULT_MARKER_SOURCE;
        private Bundle extras = null;

        /**
         * Sets the marker coordinates.
         *
         * @param latitude coordinate value
         * @param longitude coordinate value
         * @return this
         */
        public Builder setCoordinates(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;

            return this;
        }

        /**
         * Sets the marker identifier.
         *
         * @param id the marker id
         * @return this
         */
        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        /**
         * Sets the marker meta reference.
         *
         * @param localRef the ref
         * @return this
         */
        public Builder setLocalRef(String localRef) {
            this.localRef = localRef;
            return this;
        }

        /**
         * Sets the marker title.
         *
         * @param title title
         * @return this
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Sets the location reference.
         *
         * @param buildingRef location ref
         * @return this
         */
        public Builder setBuildingRef(String buildingRef) {
            this.buildingRef = buildingRef;
            return this;
        }

        /**
         * Sets the floor index.
         *
         * @param floorIndex a floor number
         * @return this
         */
        public Builder setFloorIndex(int floorIndex) {
            this.floorIndex = floorIndex;
            return this;
        }

        /**
         * Compiles a MarkerOptions object.
         *
         * @return new instance
         * @throws IllegalArgumentException if some required attribute is
         * missing
         */
        public MarkerOptions build() {
            // The checks run in this order, so only the first missing value is reported.
            if (Double.isNaN(this.latitude) || Double.isNaN(this.longitude)) {
                throw new IllegalArgumentException("Invalid coordinates");
            }

            if (this.buildingRef == null) {
                throw new IllegalArgumentException("Invalid buildingRef");
            }

            if (this.floorIndex == Integer.MIN_VALUE) {
                throw new IllegalArgumentException("Invalid floorIndex");
            }

            if (this.imageName == null) {
                throw new IllegalArgumentException("Invalid image name");
            }

            if (this.id == null) {
                throw new IllegalArgumentException("Invalid id");
            }

            if (this.title == null) {
                throw new IllegalArgumentException("Invalid title");
            }

            return new MarkerOptions(this);
        }
    }
}
