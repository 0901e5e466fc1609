// Stand-in for the Mapbox Maps SDK class FillLayer: filled polygons drawn from a source, with a filter.
package com.mapbox.mapboxsdk.style.layers;

public class FillLayer extends Layer {

    public FillLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
