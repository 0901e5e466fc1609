package com.fenrelio.smart;

/**
 * Handles a tap on a marker.
 *
 * @see MapController
 */
interface MarkerClickHandler {
    /**
     * @return true when the tap was handled
     */
    boolean handle(MarkerItem marker);
}
