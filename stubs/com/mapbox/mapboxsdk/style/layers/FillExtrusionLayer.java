// Stand-in for the Mapbox Maps SDK class FillExtrusionLayer: extruded polygons drawn from a source, with a filter.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

public class FillExtrusionLayer extends Layer {

    public FillExtrusionLayer(String layerId, String sourceId) {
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
