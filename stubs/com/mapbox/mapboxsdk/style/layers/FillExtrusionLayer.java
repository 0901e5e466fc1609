// Stand-in for the Mapbox Maps SDK class FillExtrusionLayer: extruded polygons drawn from a source, with a filter.
package com.mapbox.mapboxsdk.style.layers;

public class FillExtrusionLayer extends Layer {

    public FillExtrusionLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
