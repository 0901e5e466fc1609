/*
 * Describes one metadata query of a given type, built through its Builder and then read back by
 * getters. The Builder starts with null location fields, maxResults -1 and verbose true, and its
 * setters change keyword, filter, names, parser and the name field; build copies every field into
 * a new query. The query's name or, without one, the type's string value serves as its id.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.net.Uri;

final class MetaQuery extends SdkOptions implements Query {

    private final QueryType type;

    private final Double latitude;
    private final Double longitude;
    private final Double radius;
    private final double[] coordinates;
    private final String[] categories;
    private final String[] typeTags;
    private final String[] names;

    private final String keyword;
    private final String filter;
    private final Boolean openNow;
    private final Integer limit;
    /**
     * -1 means no limit; hasMaxResults tests for it.
     */
    private final int maxResults;
    private final FeatureParser parser;
    private final Uri uri;
    private boolean verbose;
    private final String name;


    public String[] getTags() {
        return typeTags;
    }

    public String[] getNames() {
        return names;
    }

    public String[] getCategories() {
        return categories;
    }

    public double[] getCoordinates() {
        return coordinates;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getTypeName() {
        // The string value of the type, such as pois for POINTS_OF_INTEREST.
        return type.getValue();
    }

    public QueryType getType() {
        return type;
    }

    public Integer getLimit() {
        return limit;
    }

    public Double getLatitude() {
        return latitude;
    }

    public String getSortKey() {
        // Returns the value given to setFilter.
        return filter;
    }

    public Double getLongitude() {
        return longitude;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public FeatureParser getParser() {
        return parser;
    }

    public Double getRadius() {
        return radius;
    }

    public String getApiKey() {
        // Delegates to getAppKey, which the SdkOptions base holds.
        return getAppKey();
    }

    /**
     * The name given by setPath or setCacheKey, or null; it names the query in logs.
     */
    public String getName() {
        return name;
    }

    public String getId() {
        // Without a name, the id is the type's value: a BUILDINGS query with no path or cache key
        // has id buildings.
        return name != null ? name : getTypeName();
    }

    @Override
    public String toString() {
        // The name is included only when set, so unnamed queries print just their type.
        String name = getName();
        if (name != null) {
            return ToStringHelper.formatWithName("MetaQuery", this,
                    "type=" + type, "name=" + name);
        }
        return ToStringHelper.formatWithName("MetaQuery", this,
                "type=" + type);
    }

    public Uri getUri() {
        return uri;
    }

    public Boolean getOpenNow() {
        return openNow;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public boolean hasMaxResults() {
        return maxResults != -1;
    }

    public enum QueryType {

        POINTS_OF_INTEREST("pois"),
        BUILDINGS("buildings"),
        BEACONS("assets");

        private final String value;

        QueryType(String q) {
            this.value = q;
        }

        String getValue() {
            return value;
        }
    }

    /**
     * Arrays are stored as the builder holds them, so the builder, the query and callers of the
     * array getters share the same arrays.
     */
    private MetaQuery(final Builder options) {
        super(options);

        this.type = options.type;
        this.latitude = options.latitude;
        this.longitude = options.longitude;
        this.radius = options.radius;
        this.coordinates = options.coordinates;
        this.categories = options.categories;
        this.typeTags = options.typeTags;
        this.names = options.names;
        this.keyword = options.keyword;
        this.filter = options.filter;
        this.openNow = options.openNow;
        this.limit = options.limit;
        this.maxResults = options.maxResults;
        this.parser = options.parser;
        this.uri = options.uri;
        this.verbose = options.verbose;
        this.name = options.name;
    }

    /**
     * Extends SdkOptions.Builder with itself as the type parameter, so inherited setters return
     * this Builder for chaining.
     */
    public static class Builder extends SdkOptions.Builder<Builder> {

        private final QueryType type;
        private Double latitude = null;
        private Double longitude = null;
        private Double radius = null;
        private double[] coordinates = null;
        private String[] categories = null;
        private String[] typeTags;
        private String[] names;
        private String keyword = null;
        private String filter = null;
        private Boolean openNow = null;
        private Integer limit;
        // -1 means no limit on the number of results
        private int maxResults = -1;
        private FeatureParser parser = null;
        private Uri uri = null;
        /**
         * Verbose starts true.
         */
        private boolean verbose = true;
        private String name = null;

        public Builder(final Context ctx, final QueryType type) {
            super(ctx);
            // Every query builder starts with the title request, set through the inherited setter.
            setTitle("request");
            this.type = type;
        }

        @Override
        protected Builder self() {
            return this;
        }

        public MetaQuery build() {
            return new MetaQuery(this);
        }

        public Builder setKeyword(String keyword) {
            this.keyword = keyword;
            return this;
        }

        public Builder setFilter(String query) {
            filter = query;
            return this;
        }

        /**
         * Varargs, so setNames() with no arguments stores an empty array rather than null.
         */
        public Builder setNames(String... names) {
            this.names = names;
            return this;
        }

        public Builder setParser(FeatureParser parser) {
            this.parser = parser;
            return this;
        }

        public Builder setPath(String path) {
            // setPath and setCacheKey write the same field, so whichever is called last decides
            // the name.
            this.name = path;
            return this;
        }

        public Builder setCacheKey(String cacheKey) {
            this.name = cacheKey;
            return this;
        }
    }
}
