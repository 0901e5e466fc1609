/*
 * Holds the parts of one map style layer: a source, a line or symbol layer, a filter expression,
 * the feature property names to read and a name-to-drawable image map. Setters return this for
 * chaining, and getters hand back the stored references.
 */
package com.fenrelio.smart;

import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.HashMap;

/**
 * Internal data object for style layer configuration
 */
@Deprecated
final class StyleLayerConfig {

    /**
     * All three stay null until their setter runs.
     */
    private Source source = null;
    private Layer layer = null;
    private Expression filter = null;

    /**
     * Only LineLayer and SymbolLayer overloads exist, so only those layer types can be stored,
     * while getLayer returns the common Layer type.
     */
    public StyleLayerConfig setLayer(LineLayer layer) {
        this.layer = layer;
        return this;
    }

    public Expression getFilter() {
        return filter;
    }

    /**
     * Returns null until the first putImage call.
     */
    public HashMap<String, Integer> getImages() {
        return images;
    }

    /**
     * Starts as buildingRef and layerIndex, set by the constructor. setPropertyNames replaces the
     * whole array.
     */
    private String[] propertyNames = null;
    private HashMap<String, Integer> images = null;

    public Layer getLayer() {
        return layer;
    }

    public Source getSource() {
        return source;
    }

    public StyleLayerConfig withCollection(FeatureCollection coll) {
        return this;
    }

    public StyleLayerConfig() {
        this.propertyNames = new String[2];
        this.propertyNames[0] = "buildingRef";
        this.propertyNames[1] = "layerIndex";
    }

    @Override
    public String toString() {
        // Each getId call is guarded, so an unset source or layer prints as null.
        return ToStringHelper.describe(this, new String[] { "source=" + (this.source != null ? this.source.getId() : null), "layer=" + (this.layer != null ? this.layer.getId() : null)});
    }

    public StyleLayerConfig setLayer(SymbolLayer layer) {
        this.layer = layer;
        return this;
    }

    public StyleLayerConfig setFilter(Expression filter) {
        this.filter = filter;
        return this;
    }

    public StyleLayerConfig setSource(Source source) {
        this.source = source;
        return this;
    }

    /**
     * Stores the varargs array itself, and a call with no arguments leaves an empty array.
     */
    public StyleLayerConfig setPropertyNames(String ... names) {
        propertyNames = names;
        return this;
    }

    /**
     * Creates the map on first use. A repeated name overwrites its earlier drawable.
     */
    public StyleLayerConfig putImage(String name, int drawableRes) {
        if (images == null) {
            images = new HashMap<>();
        }
        images.put(name, drawableRes);
        return this;
    }

    public String[] getPropertyNames() {
        return propertyNames;
    }
}
