// Stand-in for the Mapbox Maps SDK class Style: the loaded style's JSON, sources, layers and images.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the style JSON, fetching it and any geojson data URLs synchronously in the constructor,
 * whereas the SDK loads a style asynchronously and reports it through OnStyleLoaded. Sources are
 * kept by id in insertion order, layers are kept in a list in drawing order, and images are kept
 * by name. The fully loaded flag changes only when setFullyLoaded or clear is called from
 * elsewhere in the package.
 */
public class Style {

    private static final String TAG = "Mbgl-Style";

    private final Builder builder;
    private final String json;
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Bitmap> images = new HashMap<>();
    private boolean fullyLoaded;

    /**
     * Reads the style JSON (fetched from the builder's URL when it gave no JSON) and creates its
     * sources, with the GeoJSON of geojson sources (inline or fetched; a source whose data can't be
     * fetched stays empty), and its layers.
     */
    Style(Builder builder, StyleFetcher fetcher) throws IOException {
        this.builder = builder;
        this.json = builder.json != null ? builder.json : fetcher.fetch(builder.url, null);
        JsonObject style = JsonParser.parseString(json).getAsJsonObject();
        if (style.has("sources")) {
            for (Map.Entry<String, JsonElement> entry : style.getAsJsonObject("sources").entrySet()) {
                JsonObject source = entry.getValue().getAsJsonObject();
                if (!"geojson".equals(optString(source, "type"))) {
                    sources.put(entry.getKey(), new Source(entry.getKey()) { });
                    continue;
                }
                GeoJsonSource geoJsonSource = new GeoJsonSource(entry.getKey());
                JsonElement data = source.get("data");
                if (data != null && data.isJsonObject()) {
                    geoJsonSource.setGeoJson(data.toString());
                } else if (data != null && data.isJsonPrimitive()) {
                    try {
                        geoJsonSource.setGeoJson(fetcher.fetch(data.getAsString(), builder.url));
                    } catch (IOException | RuntimeException e) {
                        Log.w(TAG, "Could not load the data of source " + entry.getKey(), e);
                    }
                }
                sources.put(entry.getKey(), geoJsonSource);
            }
        }
        if (style.has("layers")) {
            for (JsonElement element : style.getAsJsonArray("layers")) {
                layers.add(createLayer(element.getAsJsonObject()));
            }
        }
    }

    private static Layer createLayer(JsonObject json) {
        String id = json.get("id").getAsString();
        String source = optString(json, "source");
        Expression filter = json.has("filter") ? Expression.raw(json.get("filter").toString()) : null;
        Layer layer;
        switch (String.valueOf(optString(json, "type"))) {
            case "fill":
                layer = new FillLayer(id, source);
                ((FillLayer) layer).setFilter(filter);
                break;
            case "line":
                layer = new LineLayer(id, source);
                ((LineLayer) layer).setFilter(filter);
                break;
            case "symbol":
                layer = new SymbolLayer(id, source);
                ((SymbolLayer) layer).setFilter(filter);
                break;
            case "circle":
                layer = new CircleLayer(id, source);
                ((CircleLayer) layer).setFilter(filter);
                break;
            case "fill-extrusion":
                layer = new FillExtrusionLayer(id, source);
                ((FillExtrusionLayer) layer).setFilter(filter);
                break;
            default:
                // Types such as background, raster, heatmap and hillshade fall through to a plain
                // Layer here, while the SDK has its own layer classes for them.
                layer = new Layer(id, source) { };
        }
        for (String group : new String[] {"layout", "paint"}) {
            if (json.has(group)) {
                for (Map.Entry<String, JsonElement> property : json.getAsJsonObject(group).entrySet()) {
                    JsonElement value = property.getValue();
                    layer.setProperties(new PropertyValue<>(property.getKey(),
                            value.isJsonArray() ? Expression.raw(value.toString())
                                    : value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean() ? value.getAsBoolean()
                                    : value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber() ? value.getAsFloat()
                                    : value.isJsonPrimitive() ? value.getAsString() : value.toString()));
                }
            }
        }
        if (json.has("minzoom")) {
            layer.setMinZoom(json.get("minzoom").getAsFloat());
        }
        if (json.has("maxzoom")) {
            layer.setMaxZoom(json.get("maxzoom").getAsFloat());
        }
        return layer;
    }

    private static String optString(JsonObject json, String key) {
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : null;
    }

    void setFullyLoaded() {
        fullyLoaded = true;
    }

    /** Once the map gets another style, this one is no longer valid. */
    void clear() {
        fullyLoaded = false;
    }

    public boolean isFullyLoaded() {
        return fullyLoaded;
    }

    public String getUri() {
        return builder.url != null ? builder.url : "";
    }

    public String getJson() {
        return json;
    }

    public List<Source> getSources() {
        return new ArrayList<>(sources.values());
    }

    public Source getSource(String id) {
        return sources.get(id);
    }

    @SuppressWarnings("unchecked")
    /** Like the SDK, a source whose id is already taken is refused with an exception. */
    public void addSource(Source source) {
        if (sources.containsKey(source.getId())) {
            throw new RuntimeException("Source " + source.getId() + " already exists");
        }
        sources.put(source.getId(), source);
    }

    /** Like the SDK, a source still used by a layer stays. */
    public boolean removeSource(Source source) {
        for (Layer layer : layers) {
            if (source.getId().equals(MapboxMap.sourceIdOf(layer))) {
                Log.w(TAG, "Source " + source.getId() + " is in use by layer " + layer.getId());
                return false;
            }
        }
        return sources.remove(source.getId()) != null;
    }

    /** In drawing order, the last on top. */
    public List<Layer> getLayers() {
        return new ArrayList<>(layers);
    }

    public Layer getLayer(String id) {
        for (Layer layer : layers) {
            if (layer.getId().equals(id)) {
                return layer;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Layer> T getLayerAs(String id) {
        return (T) getLayer(id);
    }

    /** Adds the layer on top; a layer whose id is already taken is not added. */
    public void addLayer(Layer layer) {
        // A duplicate layer id is only logged and the layer is dropped in this stub, whereas the
        // SDK throws CannotAddLayerException.
        if (getLayer(layer.getId()) != null) {
            Log.w(TAG, "Layer " + layer.getId() + " already exists");
            return;
        }
        layers.add(layer);
    }

    public boolean removeLayer(Layer layer) {
        return layers.remove(layer);
    }

    public void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    /** Drawn into a bitmap of the drawable's intrinsic size (at least 1x1). */
    public void addImage(String name, Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            addImage(name, ((BitmapDrawable) drawable).getBitmap());
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        addImage(name, bitmap);
    }

    public Bitmap getImage(String id) {
        return images.get(id);
    }

    /** Reads the text at a URL (http(s), file, jar or asset://), resolved against a base URL. */
    interface StyleFetcher {
        String fetch(String url, String baseUrl) throws IOException;
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {
        private String url;
        private String json;

        /** @deprecated as in the SDK: use {@link #fromUri(String)}. */
        @Deprecated
        public Builder fromUrl(String url) {
            return fromUri(url);
        }

        public Builder fromUri(String uri) {
            this.url = uri;
            return this;
        }

        public Builder fromJson(String styleJson) {
            this.json = styleJson;
            return this;
        }

        public String getUri() {
            return url;
        }

        public String getJson() {
            return json;
        }
    }
}
