/*
 * Keeps a list of style layers read from a style JSON and rewrites their filters when the
 * building, floor or highlighted marker changes. parseLayers fills the list from the style's
 * layers array and keeps only layers whose filter tests both buildingRef and layerIndex. Until it
 * has run, the list is empty and the other calls change no layer. applyFloorFilters stores the
 * building, floor and visible flag, then rewrites each listed layer on the map: plain layers
 * through FilterExpressions.forBuildingAndFloor on their live filter, highlight_ layers from their
 * stored JSON filter. updateHighlight and resetHighlight edit the stored highlight filters and
 * then repeat the last applyFloorFilters call, which does nothing until a building has been set.
 */
package com.fenrelio.smart;

import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LayerFilterManager {

    /**
     * One parsed style layer: its id, type and filter JSON. For highlight_ layers the filter is
     * the stored form that updateHighlight and resetHighlight edit.
     */
    private static class LayerEntry {
        private String id;
        private String type;
        private JSONArray filter;

        /**
         * Positions of the buildingRef and layerIndex clauses in the top-level filter, or -1 if
         * not found; highlight_ entries keep -1.
         */
        private int buildingIndex = -1;
        private int floorIndex = -1;

        public LayerEntry(String id, String type, JSONArray filter) {
            this.id = id;
            this.type = type;
            this.filter = filter;
        }

        @Override
        public String toString() {
            return DescriptionFormatter.format(this, "id=" + id,
                    "type=" + type, "buildingJson=" + buildingIndex,
                    "floorJson=" + floorIndex, "json=" + filter.toString());
        }
    }

    private final MapController owner;
    /**
     * parseLayers appends to this list and nothing shown clears it.
     */
    private List<LayerEntry> layerEntries = new ArrayList<>();
    private List<Layer> mapLayers = new ArrayList<>();

    /**
     * Last building given to applyFloorFilters. It is null until that call, and while it is null
     * reapplyFilters does nothing.
     */
    private String buildingId = null;
    private int floorIndex;
    private boolean visible;

    LayerFilterManager(MapController mapController) {
        this.owner = mapController;
    }

    /**
     * Returns the index of the first top-level element that is an array holding the string
     * buildingRef among its direct elements, or -1. For ["all", ["==","buildingRef","b"],
     * ["==","layerIndex",1]] it returns 1. Arrays nested deeper are not searched, and an element
     * that cannot be read is logged and skipped.
     */
    private static int findBuildingRefIndex(JSONArray filter) {
        for (int i = 0; i < filter.length(); i++) {
            try {
                Object obj = filter.get(i);
                if (obj instanceof JSONArray) {
                    JSONArray array = (JSONArray) obj;
                    for (int j = 0; j < array.length(); j++) {
                        Object val = array.get(j);
                        if (val instanceof String) {
                            if (val.equals("buildingRef")) {
                                return i;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
        return -1;
    }

    /**
     * Same search as findBuildingRefIndex for the string layerIndex; on the example there it
     * returns 2.
     */
    private static int findLayerIndexRef(JSONArray filter) {
        for (int i = 0; i < filter.length(); i++) {
            try {
                Object obj = filter.get(i);
                if (obj instanceof JSONArray) {
                    JSONArray array = (JSONArray) obj;
                    for (int j = 0; j < array.length(); j++) {
                        Object val = array.get(j);
                        if (val instanceof String) {
                            if (val.equals("layerIndex")) {
                                return i;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
        return -1;
    }

    /**
     * Symbol and fill layers get their current filter rewritten for the stored building and floor.
     * A layer without a filter is logged and left as it is, and other layer types are logged as
     * errors.
     */
    private void applyToLayers() {
        for (Layer layer : mapLayers) {
            if (layer instanceof SymbolLayer) {
                SymbolLayer symbolLayer = (SymbolLayer) layer;
                if (symbolLayer.getFilter() != null) {
                    symbolLayer.setFilter(FilterExpressions.forBuildingAndFloor(
                            symbolLayer.getFilter().toString(), buildingId, floorIndex));
                } else {
                    Logger.warn("failed to set map filter: id="
                            + symbolLayer.getId() + ", source="
                            + symbolLayer.getSourceId());
                }

            } else if (layer instanceof  FillLayer) {
                FillLayer fillLayer = (FillLayer) layer;
                if (fillLayer.getFilter() != null) {
                    fillLayer.setFilter(FilterExpressions.forBuildingAndFloor(
                            fillLayer.getFilter().toString(), buildingId, floorIndex)
                    );
                } else {
                    Logger.warn("failed to set map filter: id="
                            + fillLayer.getId() + ", source="
                            + fillLayer.getSourceId());
                }

            } else {
                Logger.error("Unsupported Layer type: " + layer);

            }
        }
    }

    /**
     * Keeps each layer that has a type and whose filter names both buildingRef and layerIndex, as
     * checked by hasRef. Any JSON error, such as a missing id or layers array, is logged and ends
     * the loop, so the layers after it are not read while earlier entries stay.
     */
    void parseLayers(JSONObject style) {
        try {
            JSONArray layers = style.getJSONArray("layers");
            for (int i = 0; i < layers.length(); i++) {
                JSONObject obj = layers.getJSONObject(i);
                JSONArray filterObj = obj.optJSONArray("filter");
                if (filterObj != null && hasRef(filterObj, "buildingRef")
                        && hasRef(filterObj, "layerIndex") && obj.has("type")) {
                    LayerEntry entry = new LayerEntry(
                            obj.getString("id"),
                            obj.getString("type"),
                            filterObj);

                    // highlight_ layers get no clause positions, since applyHighlightFilter builds
                    // their filter instead.
                    if (!entry.id.startsWith("highlight_")) {
                        entry.buildingIndex = findBuildingRefIndex(entry.filter);
                        entry.floorIndex = findLayerIndexRef(entry.filter);
                    }

                    layerEntries.add(entry);
                }
            }
        } catch (JSONException e) {
            Logger.logException(e);
        }
    }

    /**
     * Stores its arguments so that reapplyFilters can repeat the call later. Every non-highlight
     * entry's live style layer gets its current filter rewritten for this building and floor;
     * highlight entries get their edited filter.
     */
    void applyFloorFilters(String buildingId, int layerIndex, boolean visible) {
        if (layerEntries == null) {
            return;
        }

        this.buildingId = buildingId;
        this.floorIndex = layerIndex;
        this.visible = visible;

        // Each entry's live layer is looked up by id in the current style and cast by the type
        // from the JSON; a layer missing from the style is logged and skipped.
        for (LayerEntry layer : layerEntries) {
            if (!layer.id.startsWith("highlight_")) {
                switch (layer.type) {
                    case "fill":
                        FillLayer fillLayer = (FillLayer) this.owner.getMapboxMap().getStyle()
                                .getLayerAs(layer.id);
                        if (fillLayer != null) {
                            fillLayer.setFilter(FilterExpressions.forBuildingAndFloor(
                                    fillLayer.getFilter().toString(), this.buildingId, this.floorIndex));

                        } else {
                            Logger.warn("failed to set map filter: " + layer.id);
                        }

                        break;
                    case "line":
                        LineLayer lineLayer = (LineLayer) this.owner.getMapboxMap().getStyle().getLayerAs(layer.id);
                        if (lineLayer != null) {
                            lineLayer.setFilter(FilterExpressions.forBuildingAndFloor(
                                    lineLayer.getFilter().toString(), this.buildingId, this.floorIndex));
                        } else {
                            Logger.warn("failed to set map filter: " + layer.id);
                        }

                        break;
                    case "symbol":
                        SymbolLayer symbolLayer = (SymbolLayer) this.owner.getMapboxMap()
                                .getStyle().getLayerAs(layer.id);
                        if (symbolLayer != null) {
                            symbolLayer.setFilter(FilterExpressions.forBuildingAndFloor(
                                    symbolLayer.getFilter().toString(), this.buildingId, this.floorIndex));

                        } else {
                            Logger.warn("failed to set map filter: " + layer.id);
                        }

                        break;
                    case "circle":
                        CircleLayer circleLayer = (CircleLayer) this.owner.getMapboxMap()
                                .getStyle().getLayerAs(layer.id);
                        if (circleLayer != null) {
                            circleLayer.setFilter(FilterExpressions.forBuildingAndFloor(
                                    circleLayer.getFilter().toString(), this.buildingId, this.floorIndex));

                        } else {
                            Logger.warn("failed to set map filter: " + layer.id);
                        }

                        break;
                    case "fill-extrusion":
                        FillExtrusionLayer fillExtrusionLayer = (FillExtrusionLayer) this.owner.getMapboxMap()
                                .getStyle().getLayerAs(layer.id);
                        if (fillExtrusionLayer != null) {
                            fillExtrusionLayer.setFilter(FilterExpressions.forBuildingAndFloor(
                                    fillExtrusionLayer.getFilter().toString(), this.buildingId, this.floorIndex));

                        } else {
                            Logger.warn("failed to set map filter: " + layer.id);
                        }
                        break;
                    default:
                        // Types other than fill, line, symbol, circle and fill-extrusion are only
                        // logged.
                        Logger.warn("unsupported layer type: " + layer.type);
                        break;
                }
            } else {
                applyHighlightFilter(layer);
            }
        }

        applyToLayers();
    }

    /**
     * A failure on one entry is logged and the other entries still update.
     */
    void updateHighlight(String markerRef, String buildingId) {
        // Adds markerRef as one more highlight clause to every highlight_ entry and keeps the
        // earlier clauses, so several markers stay highlighted until resetHighlight.
        for (LayerEntry entry : layerEntries) {
            if (entry.id.startsWith("highlight_")) {
                try {
                    entry.filter = buildHighlightFilter(entry.filter, markerRef, buildingId);
                } catch (JSONException e) {
                    Logger.warn("failed to update Filter: " + e);
                }
            }
        }

        // The edited filters reach the map only through reapplyFilters; before any building is set
        // they stay stored and are used by the next applyFloorFilters call.
        reapplyFilters();
    }

    /**
     * A highlight layer gets its edited filter: the building and floor go into the clauses before
     * the highlight clauses (element 2), which are kept as they are.
     */
    private void applyHighlightFilter(LayerEntry entry) {
        Layer layer = this.owner.getMapboxMap().getStyle().getLayerAs(entry.id);
        if (layer == null) {
            Logger.warn("failed to set map filter: " + entry.id);
            return;
        }

        try {
            // The filter is copied through its JSON text, so withBuildingAndFloor works on the
            // copy and entry.filter keeps its stored form for later calls.
            JSONArray filter = new JSONArray(entry.filter.toString());
            // Filters that are not in the three-element form are set as stored, without a building
            // or floor.
            if (filter.length() == 3 && filter.get(1) instanceof JSONArray) {
                FilterExpressions.withBuildingAndFloor(filter.getJSONArray(1), this.buildingId, this.floorIndex);
            }
            AnnotationLayerManager.setLayerFilter(layer, Expression.raw(filter.toString()));
        } catch (JSONException e) {
            Logger.warn("failed to update Filter: " + e);
        }
    }

    /**
     * Method to apply new filter to map layers with current buildingId and levelIndex
     */
    private void reapplyFilters() {
        if (buildingId == null) {
            return;
        }
        // floorIndex and visible are reused as they were stored along with the building.
        applyFloorFilters(buildingId, floorIndex, visible);
    }

    /**
     * Edits filter in place and returns it, acting only on three-element filters whose element 2
     * holds the highlight clauses as ["any", ...]. With markerRef m1 and building b1, ["all", F,
     * ["any"]] becomes ["all", F, ["any", ["all", ["==","buildingRef","b1"],
     * ["==","localRef","m1"]]]]. With no building, the new clause is ["==","localRef","m1"]. A
     * non-array element 2 or old clause throws JSONException.
     */
    private static JSONArray buildHighlightFilter(JSONArray filter, String markerRef, String buildingId) throws JSONException {
        if (filter.length() == 3) {
            JSONArray orFilter = new JSONArray();
            orFilter.put("any");

            // collect existing highlight elements if any
            JSONArray oldOrFilter = filter.getJSONArray(2);
            if (oldOrFilter.length() > 0) {
                // Starts at 1 to skip the "any" operator of the old array.
                for (int i = 1; i < oldOrFilter.length(); i++) {
                    orFilter.put(oldOrFilter.getJSONArray(i));
                }
            }

            if (buildingId != null) {
                JSONArray andFilterJSON = new JSONArray();
                andFilterJSON.put("all");

                JSONArray buildingRefFilter = new JSONArray();
                buildingRefFilter.put("==");
                buildingRefFilter.put("buildingRef");
                buildingRefFilter.put(buildingId);
                andFilterJSON.put(buildingRefFilter);

                JSONArray localRefFilter = new JSONArray();
                localRefFilter.put("==");
                localRefFilter.put("localRef");
                localRefFilter.put(markerRef);
                andFilterJSON.put(localRefFilter);

                orFilter.put(andFilterJSON);
                filter.put(2, orFilter);

            } else {
                JSONArray displayFilterJSON = new JSONArray();
                displayFilterJSON.put("==");
                displayFilterJSON.put("localRef");
                displayFilterJSON.put(markerRef);
                orFilter.put(displayFilterJSON);

                filter.put(2, orFilter);
            }
        }
        return filter;
    }

    /**
     * Empties the highlight clause list of every highlight_ entry, then reapplies the filters; an
     * entry that fails is logged and the rest are still reset.
     */
    void resetHighlight() {
        for (LayerEntry entry : layerEntries) {
            if (entry.id.startsWith("highlight_")) {
                try {
                    entry.filter = resetFilter(entry.filter);

                } catch (JSONException e) {
                    Logger.warn("failed to update Filter: " + entry.filter);
                    Logger.logException(e);
                }
            }
        }

        reapplyFilters();
    }

    /**
     * Replaces element 2 of a three-element filter with ["any"] and keeps elements 0 and 1;
     * filters of other lengths are returned unchanged.
     */
    private static JSONArray resetFilter(JSONArray filter) throws JSONException {
        if (filter.length() == 3) {
            JSONArray orFilter = new JSONArray();
            orFilter.put("any");
            filter.put(2, orFilter);
        }
        return filter;
    }

    /**
     * Recursive test: an all or any array holds the key if any sub-filter does, and an == array
     * holds it if its element 1 is the key string. Arrays shorter than 2 and other operators give
     * false, and a non-array operand inside all or any throws JSONException. For ["all",
     * ["==","buildingRef","b"], ["any", ["==","layerIndex",0]]], both keys are found.
     */
    private boolean hasRef(JSONArray filter, String key) throws JSONException {
        if (filter == null) {
            return false;
        }

        if (filter.length() < 2) {
            return false;
        }

        if (filter.getString(0).equals("all") || filter.getString(0).equals("any")) {
            for (int i = 1; i < filter.length(); i++) {
                if (hasRef(filter.getJSONArray(i), key)) {
                    return true;
                }
            }
        } else if (filter.getString(0).equals("==")) {
            if (filter.getString(1).equals(key)) {
                return true;
            }
        }

        return false;
    }
}
