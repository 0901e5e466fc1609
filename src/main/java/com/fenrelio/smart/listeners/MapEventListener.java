package com.fenrelio.smart.listeners;

import com.fenrelio.smart.SmartMapObject;

import java.util.List;

/**
 * Every method has a default that does nothing or returns false, so an implementation overrides
 * only the callbacks it cares about.
 */
public interface MapEventListener {
    default void onMapLoaded() {
    }

    /**
     * Called when user selects one of the objects in search results
     * @param smartMapObject selected object
     * @return True if the default 'move-to-item' behaviour is overridden and shouldn't be executed
     */
    default boolean onSearchResultSelected(SmartMapObject smartMapObject) { return false; }

    /**
     * Called when some objects gets selected and app could display some information about these
     * @param smartMapObjects midpoints of polygons (normally only one item)
     * @return True if the default 'move-to-item' behaviour is overridden and shouldn't be executed
     */
    default boolean onMapClick(List<SmartMapObject> smartMapObjects) {
        // Returning false by default means listeners that don't override this keep the built-in
        // move-to-item behaviour after a map click.
        return false;
    }

    /**
     * Called when the current showing floor number changes
     * @param floorId ID of the floor
     * @param floorNumber number of the floor
     */
    default void onVisibleFloorChanged(int floorId, String floorNumber) { };

    /**
     * Called when user changes floors
     * @param floorId ID of the floor
     * @param floorCode Code of the floor user selected
     */
    default void onUserFloorChanged(int floorId, String floorCode) {  };
}
