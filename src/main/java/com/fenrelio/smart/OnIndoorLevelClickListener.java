package com.fenrelio.smart;

/**
 * Receives the floor tapped in the level picker.
 */
interface OnIndoorLevelClickListener {
    void onFloorClick(Floor floor);
}
