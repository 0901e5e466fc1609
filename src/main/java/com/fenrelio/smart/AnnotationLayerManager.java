/*
 * Keeps map items for an indoor map in two lists and puts them on the Mapbox map. Style layer
 * items get their images, source and layer added to the style, and markers are added through the
 * map. addAnnotation registers a new item or returns the one already tracked for the same layer
 * id, while remove and removeAnnotations take items out of both the lists and the map.
 * setBuildingFilter is the floor switch: it records the current floor in layerIndex, takes floor
 * markers off, re-adds those on the new floor and rewrites each floor layer's filter through
 * applyFilter, which also reads the building from the map controller. Adding and removing style
 * parts is skipped while getStyle returns null.
 */
package com.fenrelio.smart;

import android.content.Context;

import com.mapbox.mapboxsdk.annotations.BaseMarkerOptions;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * floorItems hold floor-bound items and visibleItems hold items added as visible. Only
 * StyleLayerConfig items can be added; any other kind makes addAnnotation throw.
 */
@Deprecated
final class AnnotationLayerManager {
    /**
     * Gives access to the Mapbox map and to the current building that applyFilter reads.
     */
    private final MapController map;

    /**
     * Current floor, put into every layerIndex filter clause; Integer.MAX_VALUE is the starting
     * value and the one setBuildingFilter sets when there is no building.
     */
    private int layerIndex = Integer.MAX_VALUE;
    private final Vector<AbstractTask> floorItems = new Vector<>();
    private final Vector<AbstractTask> visibleItems = new Vector<>();

    AnnotationLayerManager(MapController mapController) {
        this.map = mapController;
    }

    /**
     * Skips a null layer and a layer whose id is already in the style, so registering the same
     * config twice adds one layer; nothing is added while the style is not loaded.
     */
    private void addLayer(StyleLayerConfig options) {
        if (options.getLayer() != null && !NavigationMapHelper.hasLayer(this.map,
                options.getLayer().getId())) {
            Style style = map.getMapboxMap().getStyle();
            if (style != null) {
                style.addLayer(options.getLayer());
            }
        }
    }

    /**
     * Same rule as addLayer, keyed on the source id.
     */
    private void addSource(StyleLayerConfig options) {
        if (options.getSource() != null && !NavigationMapHelper.hasSource(this.map,
                options.getSource().getId())) {
            Style style = map.getMapboxMap().getStyle();
            if (style != null) {
                style.addSource(options.getSource());
            }
        }
    }

    /**
     * Returns a tracked task only when the config's layer id is already in the style. A config
     * without a layer, or whose layer is in the style but held in neither list, gives null.
     */
    private AbstractTask findExisting(StyleLayerConfig options) {
        if (options.getLayer() != null) {
            if (NavigationMapHelper.hasLayer(this.map, options.getLayer().getId())) {
                return findById(options.getLayer().getId());
            }
        }
        return null;
    }

    /**
     * Returns null for a null desc and throws for options that are not a StyleLayerConfig. A
     * second call for a layer id that is already in the style and tracked returns the first task,
     * so a layer gets one task.
     */
    AbstractTask addAnnotation(Context context, MapItemOptions desc) {
        if (desc != null) {
            EmptyAnnotation annotation = null;
            Object options = desc.getOptions();

            boolean style = options instanceof StyleLayerConfig;
            if (style) {
                AbstractTask existing = findExisting((StyleLayerConfig) options);
                if (existing != null) {
                    return existing;
                }
                annotation = new EmptyAnnotation(desc);
            }

            if (annotation == null) {
                throw new UnsupportedOperationException("Not supported: " + desc);
            }

            // Visible items go into visibleItems and are registered at once. Others join
            // floorItems and are registered and filtered for the current floor.
            if (desc.isVisible()) {
                visibleItems.add(annotation);
                registerAnnotation(context, annotation);

            } else {
                floorItems.add(annotation);
                // Floor-bound layers are added at once and then filtered to the current floor and
                // building; style layers stay in the style across floor changes and only their
                // filter changes.
                if (style) {
                    registerAnnotation(context, annotation);
                    applyFilter((StyleLayerConfig) options);

                } else {
                    if (layerIndex == desc.getFloor()) {
                        registerAnnotation(context, annotation);
                    }
                }
            }
            return annotation;
        }
        return null;
    }

    /**
     * Puts one task's map object on the map. A marker option becomes a Marker that is handed back
     * to the task through accept. A style config adds its images, then its source, then its layer,
     * so the layer goes in after the source and icons it names. Other option types are ignored.
     */
    private void registerAnnotation(Context context, AbstractTask annotation) {
        MapItemOptions desc = annotation.getOwner();
        Object options = desc.getOptions();
        if (options instanceof BaseMarkerOptions) {
            Marker marker = map.getMapboxMap().addMarker((BaseMarkerOptions) options);
            annotation.accept(marker);

        } else if (options instanceof StyleLayerConfig) {
            StyleLayerConfig layerOption = (StyleLayerConfig) options;
            addImages(context, layerOption);
            addSource(layerOption);
            addLayer(layerOption);
        }
    }

    private void addImages(Context context, StyleLayerConfig options) {
        if (options.getImages() != null) {
            HashMap<String, Integer> images = options.getImages();
            for (String key : images.keySet()) {
                Style style = map.getMapboxMap().getStyle();
                // An image name already in the style is kept, so the first bitmap added under a
                // key wins; the style is fetched again for each key.
                if (style != null && style.getImage(key) == null) {
                    style.addImage(key, TintedDrawableBuilder.loadBitmap(
                            context.getResources(), images.get(key)));
                }
            }
        }
    }

    /**
     * Takes over tasks built elsewhere: any not yet held joins floorItems, and style layers get
     * the current floor filter.
     */
    void addAll(List<AbstractTask> annotations) {
        // Tasks already held in either list are not added twice, but every layer-backed task gets
        // its filter rewritten on each call.
        for (AbstractTask annotation : annotations) {
            if (!floorItems.contains(annotation) && !visibleItems.contains(annotation)) {
                floorItems.add(annotation);
            }

            if (annotation.getOwner().getOptions() instanceof StyleLayerConfig) {
                applyFilter((StyleLayerConfig) annotation.getOwner().getOptions());
            }
        }
    }

    void removeAnnotations(List<AbstractTask> annotations) {
        for (AbstractTask annotation : annotations) {
            // Each task goes through remove, so tasks held in neither list are skipped.
            remove(annotation);
        }
    }

    /**
     * floorItems is searched first. An item found in neither list is ignored.
     */
    void remove(AbstractTask annotation) {
        if (!this.removeFrom(this.floorItems, annotation)) {
            this.removeFrom(this.visibleItems, annotation);
        }
    }

    /**
     * Removes the first item equal to annotation from items and its map object from the map. The
     * return right after the removal stops the for-each before it advances over the changed
     * Vector, which would fail.
     */
    private boolean removeFrom(Vector<AbstractTask> items, AbstractTask annotation) {
        for (AbstractTask item : items) {
            if (item.equals(annotation)) {
                if (item.getOwner().getOptions() instanceof
                        StyleLayerConfig) {
                    Style style = map.getMapboxMap().getStyle();
                    StyleLayerConfig options = (StyleLayerConfig) item.getOwner()
                            .getOptions();
                    // Layer and source are each removed only if set and the style is loaded; the
                    // item leaves the list either way.
                    if (options.getLayer() != null && style != null) {
                        style.removeLayer(options.getLayer());
                    }
                    if (options.getSource() != null && style != null) {
                        style.removeSource(options.getSource());
                    }
                    items.remove(item);

                } else {
                    items.remove(item);
                    // Markers are taken off by the id the task reports through getVersion.
                    map.getMapboxMap().removeAnnotation(item.getVersion());
                }
                return true;
            }
        }
        return false;
    }

    /**
     * A null buildingId or "no-building" clears the floor; otherwise layerIndex picks the floor.
     * Markers are reloaded only when the floor changes, while layer filters are rewritten on every
     * call, so a new building on the same floor still updates the buildingRef clauses.
     */
    void setBuildingFilter(String buildingId, int layerIndex) {
        if (buildingId == null || buildingId.equals("no-building")) {
            // remove floor
            this.layerIndex = Integer.MAX_VALUE;
            removeAll();

            // set styles visible
            for (AbstractTask anno : floorItems) {
                if (anno.getOwner().getOptions() instanceof StyleLayerConfig) {
                    StyleLayerConfig options = (StyleLayerConfig) anno.getOwner().getOptions();
                    // Keeps only features whose layerIndex equals Integer.MAX_VALUE; building and
                    // custom clauses are dropped in this case.
                    setLayerFilter(options.getLayer(), Expression.all(Expression.eq(
                            Expression.get("layerIndex"), this.layerIndex)));
                }
            }

        } else {
            // select different layer
            if (this.layerIndex != layerIndex) {
                // remove old floor
                this.layerIndex = layerIndex;
                // removeAll runs before addFloorMarkers, or the old floor's markers would stay on
                // the map next to the new ones.
                removeAll();
                // add new floor
                addFloorMarkers(floorItems, layerIndex);
            }

            // Runs even when the floor is unchanged; layers already filtered in addFloorMarkers
            // get the same filter again.
            for (AbstractTask annotation : floorItems) {
                // set styles
                if (annotation.getOwner().getOptions() instanceof StyleLayerConfig) {
                    applyFilter((StyleLayerConfig) annotation.getOwner().getOptions());
                }
            }
        }
    }

    /**
     * Adds one floor's markers in a single addMarkers call. Layer configs are set aside and
     * filtered after the markers are in; marker options count only when their floor equals
     * layerIndex, and every other item is skipped.
     */
    private void addFloorMarkers(Vector<AbstractTask> annotations, int layerIndex) {
        if (!annotations.isEmpty()) {
            List<AbstractTask> markerTasks = new ArrayList<>();
            List<BaseMarkerOptions> markerOptions = new ArrayList<>();
            List<StyleLayerConfig> layersToFilter = new ArrayList<>();

            // collect all markers
            for (AbstractTask item : annotations) {
                MapItemOptions desc = item.getOwner();
                Object options = desc.getOptions();
                if (options instanceof StyleLayerConfig) {
                    // should filter these once the potential styles are added
                    layersToFilter.add((StyleLayerConfig) options);
                    continue;
                }

                // With layerIndex 2, an item on floor 3 stays in the list but gets no marker.
                if (desc.getFloor() == layerIndex && options instanceof BaseMarkerOptions) {
                    markerTasks.add(item);
                    markerOptions.add((BaseMarkerOptions) options);
                }
            }

            // add all markers in one API call
            List<Marker> markers = map.getMapboxMap().addMarkers(markerOptions);
            // markerTasks and markerOptions are filled together, so the i-th marker returned goes
            // to the i-th collected task; this relies on addMarkers keeping the order of its
            // options.
            for (int i = 0; i < markers.size(); i++) {
                AbstractTask anoToUpdate = markerTasks.get(i);
                anoToUpdate.accept(markers.get(i));
            }

            // filter style layers
            for (StyleLayerConfig options : layersToFilter) {
                applyFilter(options);
            }
        }
    }

    /**
     * Takes markers off the map but leaves the tasks in floorItems so that they can be re-added
     * for another floor. Versions of -1 have no marker and are skipped.
     */
    private void removeAll() {
        // clean markers from map
        for (AbstractTask task : this.floorItems) {
            long annotationId = task.getVersion();
            if (annotationId != -1L) {
                map.getMapboxMap().removeAnnotation(annotationId);
            }
            // execute is called on every task, with or without a marker.
            task.execute();
        }
    }

    /**
     * With a building on the map controller, only the property names the config lists get clauses.
     * With names layerIndex and buildingRef, floor 2 and building b1, the filter is all(layerIndex
     * == 2, buildingRef == b1), plus the config's own filter if set. Names other than those two
     * add nothing. Without a building, the layerIndex clause is always added, plus the own filter.
     */
    void applyFilter(StyleLayerConfig options) {
        if (map != null) {
            if (map.getBuilding() != null) {
                String buildingId = map.getBuilding().getId();
                List<Expression> filters = new ArrayList<>();
                for (String required : options.getPropertyNames()) {
                    if (required.equals("layerIndex")) {
                        filters.add(Expression.eq(Expression.get("layerIndex"), layerIndex));

                    } else if (required.equals("buildingRef")) {
                        filters.add(Expression.eq(Expression.get("buildingRef"), buildingId));
                    }
                }
                if (options.getFilter() != null) {
                    filters.add(options.getFilter());
                }
                // With no listed names and no own filter, this is all() with no clauses.
                setLayerFilter(options.getLayer(), Expression.all(filters.toArray(new Expression[0])));

            } else if (options.getFilter() != null) {
                setLayerFilter(options.getLayer(), Expression.all(
                        Expression.eq(Expression.get("layerIndex"), layerIndex), options.getFilter()));

            } else {
                setLayerFilter(options.getLayer(), Expression.all(Expression.eq(Expression.get("layerIndex"), layerIndex)));
            }
        }
    }


    /**
     * Only circle, fill, line, symbol and fill-extrusion layers get the filter; any other layer,
     * and a null layer, are left unchanged.
     */
    static void setLayerFilter(Layer layer, Expression filter) {
        if (layer instanceof CircleLayer) {
            ((CircleLayer) layer).setFilter(filter);

        } else if (layer instanceof FillLayer) {
            ((FillLayer) layer).setFilter(filter);

        } else if (layer instanceof LineLayer) {
            ((LineLayer) layer).setFilter(filter);

        } else if (layer instanceof SymbolLayer) {
            ((SymbolLayer) layer).setFilter(filter);

        } else if (layer instanceof FillExtrusionLayer) {
            ((FillExtrusionLayer) layer).setFilter(filter);
        }
    }

    /**
     * floorItems is searched before visibleItems, so if both hold the id, the floor item is
     * returned.
     */
    private AbstractTask findById(String id) {
        AbstractTask annotation = findLayerById(this.floorItems, id);
        if (annotation != null) {
            return annotation;
        } else {
            return findLayerById(visibleItems, id);
        }
    }

    /**
     * Matches on layer id only; items that are not layers, or have no layer, are skipped.
     */
    private static AbstractTask findLayerById(List<AbstractTask> items, String id) {
        for (AbstractTask desc : items) {
            if ((desc.getOwner().getOptions() instanceof StyleLayerConfig) &&
                    ((StyleLayerConfig) desc.getOwner().getOptions()).getLayer() != null &&
                    ((StyleLayerConfig) desc.getOwner().getOptions()).getLayer()
                            .getId().compareTo(id) == 0) {
                return desc;
            }
        }
        return null;
    }

}
