package com.fenrelio.smart;

import java.util.HashMap;
import java.util.Map;

/**
 * A building with its floors by level index, the default level and the level shown now.
 */
final class Building {

    private final String id;
    private final int defaultIndex;
    private final Map<Integer, Floor> floors = new HashMap<>();
    private int activeIndex;

    Building(String id, int defaultIndex) {
        this.id = id;
        this.defaultIndex = defaultIndex;
        this.activeIndex = defaultIndex;
    }

    String getId() {
        return id;
    }

    void addFloor(Floor floor) {
        floors.put(floor.getIndex(), floor);
    }

    Map<Integer, Floor> getFloors() {
        return floors;
    }

    boolean hasFloorIndex(int index) {
        return floors.containsKey(index);
    }

    void setActiveIndex(int index) {
        this.activeIndex = index;
    }

    int getActiveIndex() {
        return activeIndex;
    }

    int getDefaultIndex() {
        return defaultIndex;
    }

    /**
     * Null when the active index is not one of the building's floors.
     */
    Floor getActiveFloor() {
        return floors.get(activeIndex);
    }

    Floor getDefaultFloor() {
        return floors.get(defaultIndex);
    }

    @Override
    public String toString() {
        return id + " floors=" + floors.keySet() + " active=" + activeIndex;
    }
}
