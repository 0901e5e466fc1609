package com.fenrelio.smart;

/**
 * Builder of the settings sheet opened by the map's settings button.
 */
final class ObjectInfoBuilder extends BaseBuilder<ObjectInfoBuilder> {

    private MapViewOptions options = new MapViewOptions();

    /** The map view's options, whose snap-to-floor the sheet's switch shows and sets. */
    ObjectInfoBuilder setOptions(MapViewOptions options) {
        this.options = options;
        return this;
    }

    ObjectInfoBuilder setSnapToFloor(boolean snapToFloor) {
        options.setSnapToFloor(snapToFloor);
        return this;
    }

    boolean isSnapToFloor() {
        return options.isSnapToFloor();
    }

    @Override
    protected ObjectInfoBuilder self() {
        return this;
    }
}
