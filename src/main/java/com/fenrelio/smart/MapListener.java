package com.fenrelio.smart;

/**
 * Receives the map controller once the map view has set up its map.
 */
interface MapListener {
    void onReady(MapController controller);
}
