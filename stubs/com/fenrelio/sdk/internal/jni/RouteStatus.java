// Stands in for the maker's native library part RouteStatus: the states a route search reports.
package com.fenrelio.sdk.internal.jni;

public final class RouteStatus {
    /** The search needs a route tile: getNeededTileId names it. */
    public static final int TILE_NEEDED = 1;
    /** A leg was found: its destination and steps can be read. */
    public static final int LEG_FOUND = 2;
    /** Every leg was found. */
    public static final int SEARCH_DONE = 3;

    private RouteStatus() {
    }
}
