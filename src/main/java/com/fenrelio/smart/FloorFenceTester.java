package com.fenrelio.smart;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The venue's buildings, as SdkLoader loads them after start, kept for the floor fence checks.
 */
final class FloorFenceTester implements SdkListener {

    private final List<VenueFeature> buildings;

    FloorFenceTester(Context context, List<VenueFeature> buildings) {
        this.buildings = buildings != null ? buildings : new ArrayList<>();
    }
}
