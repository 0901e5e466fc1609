// Stand-in for the Mapbox Maps SDK class SymbolLayer: icons and labels drawn from a source, with a filter.
package com.mapbox.mapboxsdk.style.layers;

public class SymbolLayer extends Layer {

    public SymbolLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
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
