// Stand-in for the Mapbox Maps SDK class LineLayer: lines drawn from a source, with a filter.
package com.mapbox.mapboxsdk.style.layers;

public class LineLayer extends Layer {

    public LineLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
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
