package com.fenrelio.smart;

/**
 * Builder of the settings sheet opened by the map's settings button.
 */
final class ObjectInfoBuilder extends BaseBuilder<ObjectInfoBuilder> {

    private boolean snapToFloor = true;

    ObjectInfoBuilder setSnapToFloor(boolean snapToFloor) {
        this.snapToFloor = snapToFloor;
        return this;
    }

    boolean isSnapToFloor() {
        return snapToFloor;
    }

    @Override
    protected ObjectInfoBuilder self() {
        return this;
    }
}
