// Stand-in for the Mapbox Maps SDK class MapboxMap: camera, style, annotations, listeners and feature queries of a MapView.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.GeometryCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.MultiPoint;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.annotations.Annotation;
import com.mapbox.mapboxsdk.annotations.BaseMarkerOptions;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps all map state in Java fields and draws nothing. Eased and animated cameras do not move
 * frame by frame as in the SDK: getCameraPosition keeps the old value, and onCameraMove runs once,
 * when the camera jumps to the target at the end of the duration. Styles are read through
 * java.net.URL or the app's assets on a background thread rather than by the native engine.
 * Rendered-feature queries see only GeoJsonSource data. Listeners cannot be removed, because the
 * SDK's remove methods are not offered.
 */
public final class MapboxMap {

    private static final String TAG = "Mbgl-MapboxMap";
    /** Duration of easeCamera without one, as in the SDK. */
    private static final int ANIMATION_DURATION = 300;
    /** How far from a point or line, in dp, a rendered-feature query still hits it. */
    private static final float QUERY_TOLERANCE = 16;

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings;
    private final Projection projection;
    private final List<OnCameraMoveListener> cameraMoveListeners = new CopyOnWriteArrayList<>();
    private final List<OnCameraIdleListener> cameraIdleListeners = new CopyOnWriteArrayList<>();
    private final List<OnCameraMoveCanceledListener> cameraMoveCanceledListeners = new CopyOnWriteArrayList<>();
    private final List<OnMoveListener> moveListeners = new CopyOnWriteArrayList<>();
    private final List<OnMapClickListener> mapClickListeners = new CopyOnWriteArrayList<>();
    private final Map<Long, Annotation> annotations = new LinkedHashMap<>();
    private long nextAnnotationId;
    private CameraPosition camera = CameraPosition.DEFAULT;
    private double minZoom = 0;
    private double maxZoom = 25.5;
    private LatLngBounds targetBounds;
    private Style style;
    private int styleRequest;
    private Runnable pendingTransition;
    private CancelableCallback pendingCallback;
    private boolean destroyed;

    MapboxMap(MapView mapView, View compassView) {
        this.mapView = mapView;
        this.uiSettings = new UiSettings(compassView);
        this.projection = new Projection(this, mapView);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    // Style

    /**
     * Loads the style off the main thread and makes it the map's style on the main looper, then
     * calls back. Until then getStyle() gives null; a newer setStyle wins over an older one.
     */
    public void setStyle(Style.Builder builder, final Style.OnStyleLoaded callback) {
        if (style != null) {
            style.clear();
        }
        style = null;
        final int request = ++styleRequest;
        Thread loader = new Thread(() -> {
            try {
                final Style loaded = new Style(builder, this::fetch);
                handler.post(() -> {
                    if (request == styleRequest && !destroyed) {
                        style = loaded;
                        loaded.setFullyLoaded();
                        if (callback != null) {
                            callback.onStyleLoaded(loaded);
                        }
                    }
                });
            } catch (IOException | RuntimeException e) {
                // A load that throws is only logged: the callback never runs and getStyle stays
                // null. The SDK instead reports the failure to its OnDidFailLoadingMapListener.
                Log.e(TAG, "Failed to load style " + builder.getUri(), e);
            }
        }, "mapbox-style-loader");
        loader.setDaemon(true);
        loader.start();
    }

    public Style getStyle() {
        return style != null && style.isFullyLoaded() ? style : null;
    }

    /** Nothing is drawn here, so there is nothing to repaint. */
    public void triggerRepaint() {
    }

    private String fetch(String url, String baseUrl) throws IOException {
        InputStream in;
        if (url.startsWith("asset://")) {
            in = mapView.getContext().getAssets().open(url.substring("asset://".length()));
        } else {
            in = (baseUrl != null && !url.contains("://") ? new URL(new URL(baseUrl), url) : new URL(url)).openStream();
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    // Camera

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setCameraPosition(CameraPosition cameraPosition) {
        moveCamera(map -> cameraPosition, null);
    }

    public void moveCamera(CameraUpdate update) {
        moveCamera(update, null);
    }

    /** Jumps at once and calls back before returning. */
    public void moveCamera(CameraUpdate update, CancelableCallback callback) {
        CameraPosition target = update.getCameraPosition(this);
        cancelTransitions();
        jumpTo(target);
        notifyCameraIdle();
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void easeCamera(CameraUpdate update, CancelableCallback callback) {
        easeCamera(update, ANIMATION_DURATION, callback);
    }

    public void easeCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        transition(update, durationMs, callback);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        transition(update, durationMs, callback);
    }

    /**
     * The camera arrives at the end of the duration (on the main looper): then the move and idle
     * listeners and the callback's onFinish run. A camera change before that cancels it.
     */
    private void transition(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        final CameraPosition target = update.getCameraPosition(this);
        cancelTransitions();
        pendingCallback = callback;
        pendingTransition = () -> {
            pendingTransition = null;
            pendingCallback = null;
            jumpTo(target);
            notifyCameraIdle();
            if (callback != null) {
                callback.onFinish();
            }
        };
        handler.postDelayed(pendingTransition, Math.max(0, durationMs));
    }

    /** Stops a running camera animation: its callback gets onCancel and the cancel listeners are told. */
    public void cancelTransitions() {
        if (pendingTransition != null) {
            handler.removeCallbacks(pendingTransition);
            CancelableCallback callback = pendingCallback;
            pendingTransition = null;
            pendingCallback = null;
            for (OnCameraMoveCanceledListener listener : cameraMoveCanceledListeners) {
                listener.onCameraMoveCanceled();
            }
            if (callback != null) {
                callback.onCancel();
            }
        }
    }

    // Fields the position leaves unset (null, -1) keep their value; zoom and target stay in their limits.
    private void jumpTo(CameraPosition position) {
        LatLng target = position.target != null ? position.target : camera.target;
        if (targetBounds != null) {
            target = new LatLng(
                    Math.max(targetBounds.getLatSouth(), Math.min(targetBounds.getLatNorth(), target.getLatitude())),
                    Math.max(targetBounds.getLonWest(), Math.min(targetBounds.getLonEast(), target.getLongitude())));
        }
        double zoom = position.zoom != -1 ? position.zoom : camera.zoom;
        camera = new CameraPosition(target, Math.max(minZoom, Math.min(maxZoom, zoom)),
                position.tilt != -1 ? position.tilt : camera.tilt,
                position.bearing != -1 ? position.bearing : camera.bearing,
                position.padding != null ? position.padding : camera.padding);
        for (OnCameraMoveListener listener : cameraMoveListeners) {
            listener.onCameraMove();
        }
    }

    private void notifyCameraIdle() {
        for (OnCameraIdleListener listener : cameraIdleListeners) {
            listener.onCameraIdle();
        }
    }

    /**
     * The camera that shows the bounds within the view less the padding (which the camera keeps),
     * centred in Web Mercator. A view without size keeps the zoom.
     */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding, double bearing, double tilt) {
        double width = mapView.getWidth() - padding[0] - padding[2];
        double height = mapView.getHeight() - padding[1] - padding[3];
        double x1 = Projection.mercatorX(bounds.getLonWest());
        double x2 = Projection.mercatorX(bounds.getLonEast());
        double y1 = Projection.mercatorY(bounds.getLatNorth());
        double y2 = Projection.mercatorY(bounds.getLatSouth());
        double world = projection.worldSize(0);
        double scale = Math.min(width / ((x2 - x1) * world), height / ((y2 - y1) * world));
        double zoom = width > 0 && height > 0 && !Double.isInfinite(scale)
                ? Math.log(scale) / Math.log(2) : camera.zoom;
        double my = (y1 + y2) / 2;
        LatLng center = new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my)))),
                (x1 + x2) / 2 * 360 - 180);
        return new CameraPosition(center, Math.max(minZoom, Math.min(maxZoom, zoom)), tilt, bearing,
                new double[] {padding[0], padding[1], padding[2], padding[3]});
    }

    public void setMinZoomPreference(double minZoom) {
        this.minZoom = minZoom;
        camera = new CameraPosition(camera.target, Math.max(minZoom, camera.zoom), camera.tilt, camera.bearing, camera.padding);
    }

    public void setMaxZoomPreference(double maxZoom) {
        this.maxZoom = maxZoom;
        camera = new CameraPosition(camera.target, Math.min(maxZoom, camera.zoom), camera.tilt, camera.bearing, camera.padding);
    }

    public double getMinZoomLevel() {
        return minZoom;
    }

    public double getMaxZoomLevel() {
        return maxZoom;
    }

    /** Keeps the camera target within the bounds (null lifts the limit). */
    public void setLatLngBoundsForCameraTarget(LatLngBounds latLngBounds) {
        targetBounds = latLngBounds;
        if (latLngBounds != null) {
            jumpTo(new CameraPosition.Builder().build());
        }
    }

    // Listeners

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListeners.add(listener);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListeners.add(listener);
    }

    public void addOnCameraMoveCancelListener(OnCameraMoveCanceledListener listener) {
        cameraMoveCanceledListeners.add(listener);
    }

    public void addOnMoveListener(OnMoveListener listener) {
        moveListeners.add(listener);
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    /** A tap on the view: the click listeners in order, until one handles it. */
    void onTap(PointF point) {
        // Markers are not hit-tested here. In the SDK, a tap on a marker goes to its marker click
        // handling and info window before the map click listeners are asked.
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapClickListener listener : mapClickListeners) {
            if (listener.onMapClick(latLng)) {
                return;
            }
        }
    }

    /** A drag on the view; false when scroll gestures are off. */
    boolean onMoveBegin(MoveGestureDetector detector) {
        if (!uiSettings.isScrollGesturesEnabled()) {
            return false;
        }
        cancelTransitions();
        for (OnMoveListener listener : moveListeners) {
            listener.onMoveBegin(detector);
        }
        return true;
    }

    /** Pans the map with the finger: the distances are those the focal point moved back. */
    void onMove(MoveGestureDetector detector, float distanceX, float distanceY) {
        PointF center = projection.toScreenLocation(camera.target);
        jumpTo(new CameraPosition.Builder()
                .target(projection.fromScreenLocation(new PointF(center.x + distanceX, center.y + distanceY)))
                .build());
        for (OnMoveListener listener : moveListeners) {
            listener.onMove(detector);
        }
    }

    void onMoveEnd(MoveGestureDetector detector) {
        for (OnMoveListener listener : moveListeners) {
            listener.onMoveEnd(detector);
        }
        notifyCameraIdle();
    }

    void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        pendingTransition = null;
        pendingCallback = null;
    }

    // Annotations

    public Marker addMarker(BaseMarkerOptions markerOptions) {
        Marker marker = markerOptions.getMarker();
        add(marker);
        return marker;
    }

    /** The markers come back in the order of the options. */
    public List<Marker> addMarkers(List<? extends BaseMarkerOptions> markerOptionsList) {
        List<Marker> markers = new ArrayList<>();
        for (BaseMarkerOptions options : markerOptionsList) {
            markers.add(addMarker(options));
        }
        return markers;
    }

    private void add(Annotation annotation) {
        annotation.setId(nextAnnotationId++);
        annotations.put(annotation.getId(), annotation);
    }

    public void removeAnnotation(long id) {
        annotations.remove(id);
    }

    public List<Annotation> getAnnotations() {
        return new ArrayList<>(annotations.values());
    }

    public List<Marker> getMarkers() {
        List<Marker> markers = new ArrayList<>();
        for (Annotation annotation : annotations.values()) {
            if (annotation instanceof Marker) {
                markers.add((Marker) annotation);
            }
        }
        return markers;
    }

    // Rendered features

    /** The features of the named layers (all layers without names) drawn at the point, topmost first. */
    public List<Feature> queryRenderedFeatures(PointF coordinates, String... layerIds) {
        return queryRenderedFeatures(new RectF(coordinates.x, coordinates.y, coordinates.x, coordinates.y), layerIds);
    }

    /**
     * The features of the named, visible layers whose source is a GeoJsonSource, that pass the layer's
     * filter and are drawn in the box: points and lines near it, polygons containing its centre or
     * with a corner in it. Topmost layer first.
     */
    public List<Feature> queryRenderedFeatures(RectF coordinates, String... layerIds) {
        List<Feature> features = new ArrayList<>();
        Style current = getStyle();
        if (current == null) {
            return features;
        }
        List<String> wanted = layerIds != null && layerIds.length > 0 ? Arrays.asList(layerIds) : null;
        List<Layer> layers = current.getLayers();
        // The SDK tests the query against the shapes as drawn, using line width, circle radius and
        // icon box, not a fixed margin. Hits near a feature's edge can therefore differ from the
        // SDK's.
        float tolerance = QUERY_TOLERANCE * projection.getPixelRatio();
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            if ((wanted != null && !wanted.contains(layer.getId()))
                    || "none".equals(layer.getVisibility().getValue())
                    || camera.zoom < layer.getMinZoom() || camera.zoom >= layer.getMaxZoom()) {
                continue;
            }
            Source source = current.getSource(sourceIdOf(layer));
            // Layers over any other source, such as vector tile sources, give no features here,
            // although the SDK's rendered query returns them.
            if (source instanceof GeoJsonSource) {
                for (Feature feature : ((GeoJsonSource) source).querySourceFeatures(filterOf(layer))) {
                    if (hits(feature.geometry(), coordinates, tolerance)) {
                        features.add(feature);
                    }
                }
            }
        }
        return features;
    }

    static String sourceIdOf(Layer layer) {
        return layer instanceof SymbolLayer ? ((SymbolLayer) layer).getSourceId()
                : layer instanceof FillLayer ? ((FillLayer) layer).getSourceId()
                : layer instanceof LineLayer ? ((LineLayer) layer).getSourceId()
                : layer instanceof CircleLayer ? ((CircleLayer) layer).getSourceId()
                : layer instanceof FillExtrusionLayer ? ((FillExtrusionLayer) layer).getSourceId()
                : null;
    }

    private static Expression filterOf(Layer layer) {
        return layer instanceof SymbolLayer ? ((SymbolLayer) layer).getFilter()
                : layer instanceof FillLayer ? ((FillLayer) layer).getFilter()
                : layer instanceof LineLayer ? ((LineLayer) layer).getFilter()
                : layer instanceof CircleLayer ? ((CircleLayer) layer).getFilter()
                : layer instanceof FillExtrusionLayer ? ((FillExtrusionLayer) layer).getFilter()
                : null;
    }

    private boolean hits(Geometry geometry, RectF box, float tolerance) {
        if (geometry instanceof Point) {
            return inside(screen((Point) geometry), box, tolerance);
        } else if (geometry instanceof MultiPoint) {
            for (Point point : ((MultiPoint) geometry).coordinates()) {
                if (inside(screen(point), box, tolerance)) {
                    return true;
                }
            }
        } else if (geometry instanceof LineString) {
            return lineHits(((LineString) geometry).coordinates(), box, tolerance);
        } else if (geometry instanceof MultiLineString) {
            for (List<Point> line : ((MultiLineString) geometry).coordinates()) {
                if (lineHits(line, box, tolerance)) {
                    return true;
                }
            }
        } else if (geometry instanceof Polygon) {
            return polygonHits(((Polygon) geometry).coordinates(), box);
        } else if (geometry instanceof MultiPolygon) {
            for (List<List<Point>> polygon : ((MultiPolygon) geometry).coordinates()) {
                if (polygonHits(polygon, box)) {
                    return true;
                }
            }
        } else if (geometry instanceof GeometryCollection) {
            for (Geometry part : ((GeometryCollection) geometry).geometries()) {
                if (hits(part, box, tolerance)) {
                    return true;
                }
            }
        }
        return false;
    }

    private PointF screen(Point point) {
        return projection.toScreenLocation(new LatLng(point.latitude(), point.longitude()));
    }

    private static boolean inside(PointF point, RectF box, float tolerance) {
        return point.x >= box.left - tolerance && point.x <= box.right + tolerance
                && point.y >= box.top - tolerance && point.y <= box.bottom + tolerance;
    }

    // A vertex in the box, or a segment passing near the box's centre.
    private boolean lineHits(List<Point> line, RectF box, float tolerance) {
        float reach = tolerance + Math.max(box.width(), box.height()) / 2;
        PointF previous = null;
        for (Point point : line) {
            PointF current = screen(point);
            if (inside(current, box, 0)) {
                return true;
            }
            // A line that crosses the box farther than reach from its centre, with no vertex
            // inside, misses here. The SDK returns any feature the box overlaps.
            if (previous != null && segmentDistance(box.centerX(), box.centerY(), previous, current) <= reach) {
                return true;
            }
            previous = current;
        }
        return false;
    }

    private static double segmentDistance(float x, float y, PointF a, PointF b) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double lengthSquared = dx * dx + dy * dy;
        double t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.x) * dx + (y - a.y) * dy) / lengthSquared));
        return Math.hypot(x - (a.x + t * dx), y - (a.y + t * dy));
    }

    // The box's centre inside the outer ring and outside the holes, or an outer vertex in the box.
    private boolean polygonHits(List<List<Point>> rings, RectF box) {
        if (rings.isEmpty()) {
            return false;
        }
        List<PointF> outer = new ArrayList<>();
        for (Point point : rings.get(0)) {
            PointF current = screen(point);
            if (box.width() > 0 && box.height() > 0 && inside(current, box, 0)) {
                return true;
            }
            outer.add(current);
        }
        // A box that only crosses an edge misses here when no outer vertex lies in the box and its
        // centre is outside. The SDK's box query returns any polygon the box overlaps.
        if (!contains(outer, box.centerX(), box.centerY())) {
            return false;
        }
        for (int i = 1; i < rings.size(); i++) {
            List<PointF> hole = new ArrayList<>();
            for (Point point : rings.get(i)) {
                hole.add(screen(point));
            }
            if (contains(hole, box.centerX(), box.centerY())) {
                return false;
            }
        }
        return true;
    }

    private static boolean contains(List<PointF> ring, float x, float y) {
        boolean inside = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            PointF a = ring.get(i);
            PointF b = ring.get(j);
            if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnMoveListener {
        void onMoveBegin(MoveGestureDetector detector);

        void onMove(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }
}
