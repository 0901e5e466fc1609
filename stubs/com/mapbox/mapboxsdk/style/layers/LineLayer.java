// Stand-in for the Mapbox Maps SDK class LineLayer: lines drawn from a source, with a filter.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

public class LineLayer extends Layer {

    public LineLayer(String layerId, String sourceId) {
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

    public LineLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }

    public PropertyValue<String> getLineCap() {
        return getPropertyValue("line-cap");
    }

    public PropertyValue<String> getLineJoin() {
        return getPropertyValue("line-join");
    }

    public PropertyValue<Float> getLineWidth() {
        return getPropertyValue("line-width");
    }

    public PropertyValue<String> getLineColor() {
        return getPropertyValue("line-color");
    }
}
