// Stand-in for the Mapbox Maps SDK class SymbolLayer: icons and labels drawn from a source, with a filter.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

public class SymbolLayer extends Layer {

    public SymbolLayer(String layerId, String sourceId) {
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

    public SymbolLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }

    public PropertyValue<String> getIconImage() {
        return getPropertyValue("icon-image");
    }

    public PropertyValue<Boolean> getIconAllowOverlap() {
        return getPropertyValue("icon-allow-overlap");
    }
}
