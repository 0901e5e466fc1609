package com.fenrelio.smart;

/**
 * Told when the user's fix changes building or floor. Outdoor fixes report floor 0 and a null
 * building.
 */
interface FloorListener {
    void onLevelChanged(int level, String building);
}
