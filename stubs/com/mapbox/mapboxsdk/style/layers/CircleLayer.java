// Stand-in for the Mapbox Maps SDK class CircleLayer: circles drawn from a source, with a filter.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

public class CircleLayer extends Layer {

    public CircleLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }

    public String getSourceId() {
        return sourceId();
    }

    public void setFilter(Expression filter) {
        filter(filter);
    }

    public Expression getFilter() {
        return filter();
    }
}
