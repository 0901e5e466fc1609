package com.fenrelio.smart;

/**
 * One floor of a building: id "<building>-<level>", the level index used in the style's
 * layerIndex filters, and the name shown in the level picker.
 */
final class Floor {

    private final String id;
    private final int index;
    private final String name;

    Floor(String id, int index, String name) {
        this.id = id;
        this.index = index;
        this.name = name;
    }

    String getId() {
        return id;
    }

    int getIndex() {
        return index;
    }

    String getName() {
        return name;
    }

    @Override
    public String toString() {
        return id + " (" + name + ")";
    }
}
