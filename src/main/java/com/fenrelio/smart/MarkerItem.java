package com.fenrelio.smart;

/**
 * A marker known to the map, found again by MarkerFinder from a tap.
 */
interface MarkerItem {
    MarkerOptions getMapObject();
}
