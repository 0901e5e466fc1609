package com.fenrelio.smart;

import org.parceler.Parcel;

/**
 * A highlight request (a POI by localRef and buildingRef) stored by SmartMapFragment.
 */
@Parcel
class HighlightOptions extends BaseOptions {

    String localRef;
    String buildingRef;

    HighlightOptions() {
    }

    HighlightOptions localRef(String localRef) {
        this.localRef = localRef;
        return this;
    }

    HighlightOptions buildingRef(String buildingRef) {
        this.buildingRef = buildingRef;
        return this;
    }

    String getLocalRef() { return localRef; }

    String getBuildingRef() { return buildingRef; }
}
