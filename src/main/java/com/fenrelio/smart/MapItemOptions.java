/*
 * Holds an immutable, deprecated description of one map item: its drawing options, floor, id and
 * visibility. Instances come only from Builder. withOptions accepts just four option types and
 * throws for anything else, and build() throws unless some options were set. No builder method
 * sets the id, so it stays "". Floor and visibility default to 0 and false.
 */
package com.fenrelio.smart;

import com.mapbox.mapboxsdk.annotations.BaseMarkerOptions;
import com.mapbox.mapboxsdk.annotations.PolygonOptions;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;

/**
 * Options of an item drawn on the map.
 */
@Deprecated final class MapItemOptions {

    public int getFloor() {
        return floor;
    }

    public Object getOptions() {
        return options;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * The description shows id, floor and options but not visibility.
     */
    @Override public String toString() {
        return DescriptionFormatter.format(this,
            "id=" + id,
            "floor=" + floor,
            "opts=" + options
        );
    }

    public static class Builder {
        private Object options;
        private int floor;
        private int zIndex;
        private String id = "";
        /**
         * isVisible() returns false unless withVisible(true) was called.
         */
        private boolean visible;

        /**
         * @param options BaseMarkerOptions, PolylineOptions, PolygonOptions,
         *                or StyleLayerConfig
         */
        public Builder withOptions(Object options) {
            // Any other type, null included, fails this check and throws at once, so a bad value
            // never reaches build().
            if (options instanceof BaseMarkerOptions
                || options instanceof PolylineOptions
                || options instanceof PolygonOptions
                || options instanceof StyleLayerConfig
            ) {
                this.options = options;
            } else {
                throw new IllegalArgumentException("Options must be either BaseMarkerViewOptions" +
                    ", BaseMarkerOptions, PolylineOptions, PolygonOptions," +
                    " or StyleLayerConfig");
            }
            return this;
        }

        /**
         * The type check is skipped here because the parameter type is already narrow. Passing
         * null is accepted, but build() then throws.
         */
        public Builder withLayerOptions(StyleLayerConfig options) {
            this.options = options;
            return this;
        }

        public Builder withFloor(int floor) {
            this.floor = floor;
            return this;
        }

        public Builder withVisible(boolean isEnabled) {
            this.visible = isEnabled;
            return this;
        }

        public MapItemOptions build() {
            // Neither withOptions nor a non-null withLayerOptions was called, so there is nothing
            // to draw.
            if (options == null) {
                throw new IllegalArgumentException("Call to withOptions() is missing");
            }
            return new MapItemOptions(this);
        }
    }

    private final int floor;
    private final String id;
    private final Object options;
    private final boolean visible;

    private MapItemOptions(Builder builder) {
        options = builder.options;
        floor = builder.floor;
        int zIndex = builder.zIndex;
        id = builder.id;
        visible = builder.visible;
    }

}
