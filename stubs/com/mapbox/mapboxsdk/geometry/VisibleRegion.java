// Stand-in for the Mapbox Maps SDK class VisibleRegion: the four corners of the map view and their bounds.
package com.mapbox.mapboxsdk.geometry;

public class VisibleRegion {

    /** Top left, top right, bottom left and bottom right corners of the view. */
    public final LatLng farLeft;
    public final LatLng farRight;
    public final LatLng nearLeft;
    public final LatLng nearRight;
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLng farLeft, LatLng farRight, LatLng nearLeft, LatLng nearRight,
                         LatLngBounds latLngBounds) {
        this.farLeft = farLeft;
        this.farRight = farRight;
        this.nearLeft = nearLeft;
        this.nearRight = nearRight;
        this.latLngBounds = latLngBounds;
    }

    @Override
    public String toString() {
        return "[farLeft [" + farLeft + "], farRight [" + farRight + "], nearLeft [" + nearLeft
                + "], nearRight [" + nearRight + "], latLngBounds [" + latLngBounds + "]]";
    }
}
