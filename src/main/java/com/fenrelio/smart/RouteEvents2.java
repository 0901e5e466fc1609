package com.fenrelio.smart;

/**
 * Adds no members beyond those it extends.
 */
interface RouteEvents2 extends Geofence {
}
