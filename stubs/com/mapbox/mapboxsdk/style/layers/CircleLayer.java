// Stand-in for the Mapbox Maps SDK class CircleLayer: circles drawn from a source, with a filter.
package com.mapbox.mapboxsdk.style.layers;

public class CircleLayer extends Layer {

    public CircleLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
