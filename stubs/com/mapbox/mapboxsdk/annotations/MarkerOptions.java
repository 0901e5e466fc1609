// Stand-in for the Mapbox Maps SDK class MarkerOptions: builds a Marker.
package com.mapbox.mapboxsdk.annotations;

public final class MarkerOptions extends BaseMarkerOptions<Marker, MarkerOptions> {

    @Override
    public MarkerOptions getThis() {
        return this;
    }

    @Override
    public Marker getMarker() {
        return new Marker(position, icon, title, snippet);
    }
}
