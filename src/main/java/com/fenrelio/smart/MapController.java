/*
 * Wraps a MapboxMap and ties it to SDK location updates, building and floor handling, GeoJSON
 * sources and the camera. Fixes arrive through locationCallback and pass handleLocation's checks.
 * They then go to the ControllerListener and, unless navigation is ongoing, are posted to the
 * BuildingFloorController; they may also recenter the camera. cameraMode, headingMode and the
 * fixed bearing are shared state: user gestures and floor selections reset them, and moveCameraTo
 * reads them to pick a bearing. After construction, every map access goes through mapSupplier,
 * which runs an integrity check first. Lifecycle calls pair attachLocation with detachLocation.
 */
package com.fenrelio.smart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

final class MapController {

    /**
     * Created without a looper argument, so it is bound to the looper of the thread that builds
     * this controller. Floor activations and floor location updates are posted to it.
     */
    private final Handler handler = new Handler();

    private final ControllerListener listener;
    private final MapViewOptions options;
    private final boolean debugCamera;

    private Context context;

    private BuildingFloorController buildingFloors;
    /**
     * True while location listening is enabled and attached. Resume and provider changes
     * re-attach only when this is set.
     */
    private boolean locationEnabled = false;
    /**
     * Replaced through setLocationRequest, where a null request falls back to the default.
     */
    private LocationRequest locationRequest = LocationRequest.createDefault();
    /**
     * Cleared the first time a fix arrives from a provider whose name contains "fake". Nothing in
     * this class sets it back.
     */
    private boolean useRealProvider = true;
    /**
     * Starts empty, so the first valid fix with a non-empty provider name always triggers
     * onProviderName.
     */
    private String lastProvider = "";
    private SdkConfig requestOptions;
    private SteerLocationListener locationCallback;
    private GeoJsonUpdater geoJsonUpdater;

    private MapSupplier mapSupplier;
    private MarkerFinder markerFinder;
    private final LiveObjects liveObjects = new LiveObjects();

    private MapboxMap.OnMapClickListener mapClickListener;
    /**
     * While this is null, map clicks skip the marker lookup entirely.
     */
    private List<MarkerClickHandler> markerClickHandlers = null;
    /**
     * Tried in insertion order, and only for clicks that the marker handlers did not take.
     */
    private List<MapboxMap.OnMapClickListener> mapClickListeners = new ArrayList<>();

    private MapController.CameraMode cameraMode = MapController.CameraMode.NORMAL;
    private MapController.HeadingMode headingMode = MapController.HeadingMode.NORMAL;
    /**
     * True only while heading mode is HEADING. In that mode moveCameraTo starts from fixedBearing
     * instead of the camera's current bearing.
     */
    private boolean useFixedBearing = false;
    private float fixedBearing = 0f;

    private int paddingLeft = 0;
    private int paddingTop = 0;
    private int paddingRight = 0;
    private int paddingBottom = 0;

    /**
     * Listening is dropped before a provider switch. After the switch it is re-attached only if
     * location listening was enabled, then the listener is told.
     */
    private BroadcastReceiver providerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered only for the two provider actions, so getAction() is one
            // of them.
            if (intent.getAction().equals("com.fenrelio.sdk.STATUS_LOCATION_PROVIDER_WILL_CHANGE")) {
                detachLocation();
            } else if (intent.getAction().equals("com.fenrelio.sdk.STATUS_LOCATION_PROVIDER_CHANGED")) {
                if (locationEnabled) {
                    attachLocation();
                }

                listener.onProviderChanged();
            }
        }
    };

    MapController(Context context, final MapboxMap map, MapViewOptions options, SdkConfig requestOptions,
                  final ControllerListener listener) {
        new RouteStyle();
        this.context = context;
        this.options = options;
        this.requestOptions = requestOptions;
        this.listener = listener;

        // Tilt gestures start disabled and maximum zoom starts at 21. setTiltEnabled and
        // setMaxZoom can change both later.
        map.getUiSettings().setTiltGesturesEnabled(false);
        map.setMaxZoomPreference(21);

        // Observe camera idle
        map.addOnCameraIdleListener(this::onCameraIdle);

        // Observe map moving
        map.addOnMoveListener(new MapboxMap.OnMoveListener() {

            @Override
            public void onMoveBegin(MoveGestureDetector detector) {
                // Any user drag leaves follow mode and heading mode, so later fixes no longer pull
                // the camera back while the user pans.
                if (cameraMode != CameraMode.NORMAL) {
                    setCameraMode(CameraMode.NORMAL);
                }

                setHeadingMode(HeadingMode.NORMAL);
                listener.onUserMove();
            }

            @Override
            public void onMove(MoveGestureDetector detector) {

            }

            @Override
            public void onMoveEnd(MoveGestureDetector detector) {

            }
        });
        // Later map access goes through requireMap, so each call reruns the integrity check and
        // throws if it fails.
        mapSupplier = () -> requireMap(map);
        markerFinder = new MarkerFinder(this);
        registerMapClick(map);
        locationCallback = createLocationCallback();
        buildingFloors = createBuildingFloors();
        geoJsonUpdater = new GeoJsonUpdater(createGeoJsonCallback());
        new SourceSync(createPlaceholderListener());
        registerProviderReceiver(context);
        debugCamera = StatusFlags.isCameraDebugEnabled(requestOptions.getStatusFlags());

        // The debug log listeners are added only when the status flags enable camera debugging.
        if (debugCamera) {
            map.addOnCameraMoveCancelListener(MapController::logCameraCanceled);
            map.addOnCameraIdleListener(MapController::logCameraIdle);
        }
    }

    private BuildingFloorController createBuildingFloors() {
        BuildingFloorController.FloorListener floorListener = new BuildingFloorController.FloorListener() {

            @Override
            public void onLevelActivated(final Floor floor, final boolean selected) {
                // Posting moves the camera and heading reset, the floor activation and
                // onBuildingState(true) onto the handler's thread, whichever thread the floor
                // controller reported from.
                handler.post(() -> notifyActivated(floor, selected));
            }

            private void notifyActivated(Floor floor, boolean selected) {
                activateFloor(floor, selected);
                listener.onBuildingState(true);
            }

            @Override
            public void onNoBuilding() {
                // Unlike level activation, this is not posted. The listener is called on the
                // reporting thread.
                listener.onBuildingState(false);
            }
        };

        // The filter manager, selector and POI store all receive this controller, so they reach
        // the map through it.
        BuildingFloorController floors = new BuildingFloorController(floorListener);
        floors.setLayerFilters(new LayerFilterManager(this));
        floors.setBuildingSelector(new BuildingSelector(this));
        floors.setPoiStore(new AnnotationLayerManager(this));
        return floors;
    }

    private SourceSync.Callback createPlaceholderListener() {
        return new SourceSync.Callback() {

        };
    }

    private GeoJsonUpdater.Callback createGeoJsonCallback() {
        return new GeoJsonUpdater.Callback() {

            @Override
            public boolean update(String id, String data) {
                // Returns false when the current style has no source with this id, and in that
                // case the data is not applied.
                if (hasSource(id)) {
                    ((GeoJsonSource) getSource(id)).setGeoJson(data);
                    return true;
                }

                return false;
            }

            @Override
            public void clear(String id) {
                // Clearing replaces the source's content with an empty FeatureCollection and keeps
                // the source itself. An id with no source is ignored.
                if (hasSource(id)) {
                    ((GeoJsonSource) getSource(id)).setGeoJson(FeatureCollection.fromFeatures(new ArrayList<>()));
                }
            }
        };
    }

    private SteerLocationListener createLocationCallback() {
        return new SteerLocationListener() {

            @Override
            public void onLocationChanged(SteerLocation location) {
                handleLocation(location);
            }

            @Override
            public void onIdle() {
                // On idle, the floor controller drops its location and follow mode ends, while
                // heading mode is kept.
                buildingFloors.clearLocation();
                setCameraMode(CameraMode.NORMAL);
            }

            @Override
            public void onProgress(float secondsSinceFix) {
                buildingFloors.setAccuracyOverride(secondsSinceFix);
            }

        };
    }

    private void onCameraIdle() {
        buildingFloors.restartBuildingPolling();
    }

    private static void logCameraCanceled() {
        Logger.warn("Camera animation was canceled!");
    }

    private static void logCameraIdle() {
        Logger.info("Camera is idle");
    }

    private void logAnimationCanceled() {
        if (debugCamera) {
            Logger.info("Camera animation canceled");
        }
    }

    private void logAnimationStarted() {
        if (debugCamera) {
            Logger.info("Camera animation started");
            Logger.logStackTrace();
        }
    }

    /**
     * Reverses attachLocation. It is called on pause, before a provider switch, when location
     * listening is turned off, and on release.
     */
    private void detachLocation() {
        // Each step mirrors one in attachLocation. The listener is removed both as an SDK listener
        // and as a building observer, because ControllerListener is both.
        SmartSdk.getDelegate().removeRequest(locationCallback);
        SmartSdk.removeListener(listener);
        removeBuildingObserver(listener);
    }

    private void attachLocation() {
        // The location request in force right now is used. A later setLocationRequest takes effect
        // only at the next attach.
        SmartSdk.getDelegate().request(locationRequest, locationCallback);
        SmartSdk.addListener(listener);
        addBuildingObserver(listener);
    }

    private void unregisterProviderReceiver() {
        try {
            // LocalBroadcastManager's unregisterReceiver drops every filter registered for this
            // receiver, so one call stops both provider actions.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(providerReceiver);
        } catch (Exception ignored) {
            // receiver may not be registered
        }
    }

    void onPause() {
        // Clearing here is undone in onResume only under the same condition that onStyleLoaded
        // checks.
        geoJsonUpdater.clear();
    }

    void onResume() {
        boolean isInitialLocationSet = options.getInitialLocation() != null;
        // Parsed as "initial location set" OR ("requestOptions non-null" AND "indoor enabled"). An
        // initial location alone is enough to restore the sources.
        if (isInitialLocationSet || requestOptions != null && requestOptions.isIndoorEnabled()) {
            geoJsonUpdater.restore();
        }
    }

    void applyMapUiMargins() {
        // Apply margins for attribution and compass
        int widgetMarginTop = context.getResources().getDimensionPixelSize(R.dimen.map_widget_margin_top);
        int widgetMarginBottom = context.getResources().getDimensionPixelSize(R.dimen.map_widget_margin_bottom);
        int widgetMarginLeft = context.getResources().getDimensionPixelSize(R.dimen.map_widget_margin_left);
        int widgetCompassMarginRight = context.getResources().getDimensionPixelSize(R.dimen.map_widget_compass_margin_right);
        MapboxMap map = mapSupplier.get();
        UiSettings ui = map.getUiSettings();
        ui.setAttributionMargins(widgetMarginLeft, 0, 0, widgetMarginBottom);
        ui.setCompassMargins(widgetMarginLeft, widgetMarginTop, widgetCompassMarginRight, 0);
        ui.setLogoEnabled(false);
        ui.setLogoEnabled(false);
    }

    void onResumeMap() {
        // Location is re-attached only if location listening was on before the pause. onPauseMap
        // detaches it unconditionally.
        if (locationEnabled) {
            attachLocation();
        }

        // Building polling is ensured whether or not location was re-attached.
        buildingFloors.ensureBuildingPolling();
    }

    void onPauseMap() {
        detachLocation();

        if (buildingFloors != null) {
            buildingFloors.stop();
        }
    }

    void refreshUserLocation() {
        // Uses the floor controller's last location. When there is none, no level is selected.
        SteerLocation location = buildingFloors.getLocation();
        if (location != null) {
            buildingFloors.selectLevel(location.getSource(), location.getFloor());
        }
    }

    /**
     * @throws UnauthorizedApiAccessRuntimeException if the integrity check fails
     */
    private static MapboxMap requireMap(MapboxMap map) {
        if (IntegrityChecks.isTampered()) {
            throw new UnauthorizedApiAccessRuntimeException();
        } else {
            return map;
        }
    }

    private void applyLocationEnabled(boolean enable) {
        // Without location access location listening is forced off. This keeps locationEnabled and the
        // user location from claiming a mode that cannot get fixes.
        if (!PermissionChecker.hasLocationAccess(context)) {
            enable = false;
        }

        if (enable) {
            attachLocation();
        } else {
            detachLocation();
        }

        // Stores the effective value after the permission check, not the requested one.
        // onResumeMap and the provider receiver re-attach based on this value.
        locationEnabled = enable;
        buildingFloors.setUserLocationEnabled(enable);
    }

    void resetBuildingFloors() {
        buildingFloors.stop();
    }

    void setPendingBuilding(String buildingRef) {
        buildingFloors.setPendingBuilding(buildingRef);
    }

    void setNavigationOngoing(boolean navigationOngoing) {
        buildingFloors.setNavigationOngoing(navigationOngoing);
    }

    public enum CameraMode {
        NORMAL,
        FOLLOW_USER
    }

    public enum HeadingMode {
        NORMAL,
        HEADING
    }

    interface BuildingObserver {
        void onBuildingChanged(Building building);

        default void onBuildingCleared() {}
    }

    public MapViewOptions getOptions() {
        return options;
    }

    public boolean isCompassEnabled() {
        return mapSupplier.get().getUiSettings().isCompassEnabled();
    }

    void attachUserLocation(UserLocationController location) {
        buildingFloors.setUserLocation(location);
        // The user location controller is also registered for every camera move.
        addCameraMoveListener(location);
    }

    void onLocationUpdate(SteerLocation fix) {
        // The floor update runs later on the handler's thread, while the recenter below runs
        // immediately on the calling thread.
        handler.post(() -> updateFloorLocation(fix));

        if (cameraMode == CameraMode.FOLLOW_USER) {
            centerOn(fix);
        }
    }

    public void setLocationEnabled(boolean enabled) {
        applyLocationEnabled(enabled);
    }

    public List<Layer> getLayers() {
        return mapSupplier.get().getStyle().getLayers();
    }

    public void setTiltEnabled(boolean enabled) {
        mapSupplier.get().getUiSettings().setTiltGesturesEnabled(enabled);
    }

    private void onFloorSelected(Floor floor) {
        activateFloor(floor, true);
    }

    public Building getBuilding() {
        return buildingFloors.getCurrentBuilding();
    }

    /**
     * A marker found at the click point is offered to every marker handler in turn, and handled
     * keeps the value returned by the final one. Only if that value is false are the plain map
     * click listeners tried, and the first one returning true ends the loop. The method returns
     * true only in that case.
     */
    private boolean handleMapClick(LatLng latLng) {
        boolean handled = false;

        if (markerClickHandlers != null) {
            MarkerItem markerItem = markerFinder.findMarkerAt(latLng);
            if (markerItem != null) {
                for (MarkerClickHandler handler : markerClickHandlers) {
                    handled = handler.handle(markerItem);
                }
            }
        }

        if (!handled) {
            for (MapboxMap.OnMapClickListener listener : mapClickListeners) {
                if (listener.onMapClick(latLng)) {
                    return true;
                }
            }
        }

        return false;
    }

    private void updateFloorLocation(SteerLocation location) {
        if (options.isShowFloorPicker()) {
            // The floor is refreshed from the fix only while the camera follows the user or
            // heading mode is on. With both modes NORMAL, the fix is passed with refreshFloor set
            // to false.
            boolean refreshFloor = cameraMode == CameraMode.FOLLOW_USER || headingMode == HeadingMode.HEADING;
            buildingFloors.updateLocation(location, refreshFloor);
        } else {
            // Without a floor picker, the location is only stored.
            buildingFloors.setLocation(location);
        }
    }

    void setLevelPicker(LevelPickerView levelPicker) {
        buildingFloors.setLevelPicker(levelPicker);
        // A level tapped in the picker counts as a user selection, so camera and heading modes
        // reset before the floor is applied.
        levelPicker.setOnLevelClickListener(this::onFloorSelected);
    }

    private void activateFloor(final Floor floor, final boolean selected) {
        if (selected) {
            setCameraMode(CameraMode.NORMAL);
            setHeadingMode(HeadingMode.NORMAL);
        }

        applyFloor(floor);
    }

    private void registerMapClick(MapboxMap map) {
        mapClickListener = this::handleMapClick;
        map.addOnMapClickListener(mapClickListener);
    }

    public void setMinZoom(double zoom) {
        mapSupplier.get().setMinZoomPreference(zoom);
    }

    public boolean hasSource(String id) {
        return NavigationMapHelper.hasSource(this, id);
    }

    MapboxMap getMapboxMap() {
        return mapSupplier.get();
    }

    public void setCompassEnabled(boolean enabled) {
        mapSupplier.get().getUiSettings().setCompassEnabled(enabled);
    }

    void release() {
        // The receiver is removed first, so a provider broadcast arriving afterwards can no longer
        // re-attach location.
        unregisterProviderReceiver();
        detachLocation();
    }

    public void removeBuildingObserver(BuildingObserver listener) {
        buildingFloors.removeListener(listener);
    }

    public void handleLocation(SteerLocation location) {
        // Invalid fixes are dropped before any listener call or provider-name handling.
        if (!location.isValid()) {
            return;
        }

        listener.onLocationChanged(location);

        // For example, fixes from provider A, A and then B call onProviderName twice: once for A
        // and once for B.
        if (!lastProvider.equals(location.getProvider())) {
            lastProvider = location.getProvider();
            listener.onProviderName(lastProvider);
        }

        // During navigation the fix still reaches the listener, but it triggers neither the floor
        // update nor the camera follow.
        if (!buildingFloors.isNavigationOngoing()) {
            onLocationUpdate(location);
        }

        if (location.getProvider().contains("fake") && useRealProvider) {
            useRealProvider = false;
        }
    }

    public void refreshLocation() {
        SteerLocation location = buildingFloors.getLocation();
        if (location != null) {
            centerOn(location);
        }
    }

    private void registerProviderReceiver(Context context) {
        // The same receiver is registered once for each of the two actions.
        LocalBroadcastManager.getInstance(context).registerReceiver(providerReceiver,
                new IntentFilter("com.fenrelio.sdk.STATUS_LOCATION_PROVIDER_WILL_CHANGE"));
        LocalBroadcastManager.getInstance(context).registerReceiver(providerReceiver,
                new IntentFilter("com.fenrelio.sdk.STATUS_LOCATION_PROVIDER_CHANGED"));
    }

    public void applySourceUpdate(SourceUpdate update) {
        geoJsonUpdater.apply(update);
    }

    public void updateSource(String id, String tag, String geoJson) {
        geoJsonUpdater.update(id, tag, geoJson);
    }

    /**
     * Padding is applied in setCameraPosition and in the place card's move (SearchItemSheet). The
     * other camera methods pass the update through unchanged.
     */
    CameraPosition withPadding(CameraPosition position) {
        return new CameraPosition.Builder(position)
                .padding(paddingLeft, paddingTop, paddingRight, paddingBottom)
                .build();
    }

    void setStyleUrl(String styleUrl, JSONObject json) {
        // The style loads asynchronously. onStyleLoaded runs in the style callback with the JSON
        // captured here.
        getMapboxMap().setStyle(new Style.Builder().fromUrl(styleUrl),
                style -> onStyleLoaded(json, style));
    }

    /**
     * Config is applied before ensureBuildingPolling. Sources are restored before onStyleLoaded fires, so
     * listeners see the restored data.
     */
    private void onStyleLoaded(JSONObject json, Style style) {
        buildingFloors.applyConfig(json);

        buildingFloors.ensureBuildingPolling();

        boolean isInitialLocationSet = options.getInitialLocation() != null;
        if (isInitialLocationSet || requestOptions != null && requestOptions.isIndoorEnabled()) {
            geoJsonUpdater.restore();
        }

        listener.onStyleLoaded();
    }

    public void moveCamera(CameraUpdate update) {
        logAnimationStarted();
        // The level picker refresh runs right after the camera call is issued, not when any
        // animation finishes.
        mapSupplier.get().moveCamera(update, wrapCallback(null));
        buildingFloors.refreshLevelPicker();
    }

    public void easeFor(CameraUpdate update, int durationInMs) {
        logAnimationStarted();
        mapSupplier.get().easeCamera(update, durationInMs, wrapCallback(null));
        buildingFloors.refreshLevelPicker();
    }

    void setPickerVisible(boolean visible) {
        buildingFloors.setPickerVisible(visible);
    }

    void applyFloor(Floor floor) {
        buildingFloors.activateLevel(floor, options.isDebugMode());
    }

    public void setCameraMode(MapController.CameraMode mode) {
        // Setting the current mode again does nothing, so onCameraModeChanged fires only on a real
        // change.
        if (cameraMode == mode) {
            return;
        }

        cameraMode = mode;

        if (cameraMode == CameraMode.FOLLOW_USER) {
            // Entering follow mode centres the camera on the last known fix at once, if there is
            // one.
            refreshLocation();
        }

        listener.onCameraModeChanged(cameraMode);
    }

    public void setMaxZoom(double zoom) {
        mapSupplier.get().setMaxZoomPreference(zoom);
    }

    public Source getSource(String id) {
        return mapSupplier.get().getStyle().getSource(id);
    }

    public void setGesturesEnabled(boolean enabled) {
        mapSupplier.get().getUiSettings().setAllGesturesEnabled(enabled);
    }

    void setCompassOffset(int marginLeft, int marginTop, int marginRight, int marginBottom) {
        MapboxMap map = mapSupplier.get();
        int widgetMarginTop = context.getResources().getDimensionPixelSize(R.dimen.map_widget_margin_top);
        int widgetMarginBottom = context.getResources().getDimensionPixelSize(R.dimen.map_widget_margin_bottom);
        int widgetMarginLeft = context.getResources().getDimensionPixelSize(R.dimen.map_widget_margin_left);
        int widgetCompassMarginRight = context.getResources().getDimensionPixelSize(R.dimen.map_widget_compass_margin_right);
        UiSettings ui = map.getUiSettings();
        // Caller margins are added to the base widget margins. For example, if
        // map_widget_margin_top resolves to 16 px and marginTop is 40, the compass top margin
        // becomes 56 px.
        ui.setCompassMargins(widgetMarginLeft + marginLeft, widgetMarginTop + marginTop, widgetCompassMarginRight + marginRight,
                widgetMarginBottom + marginBottom);
    }

    public void setHeadingMode(MapController.HeadingMode mode) {
        if (headingMode == mode) {
            return;
        }

        // On a device without support, asking for HEADING keeps the current mode and sends no
        // callback.
        if (mode == HeadingMode.HEADING && !NorthUpHelper.isSupported(context)) {
            return;
        }

        headingMode = mode;
        // Any mode change clears the fixed bearing first. Only the HEADING branch below turns it
        // back on.
        useFixedBearing = false;

        if (headingMode == HeadingMode.HEADING) {
            useFixedBearing = true;
            refreshLocation();
        }

        listener.onHeadingModeChanged(headingMode);
    }

    @Deprecated
    public void setPois(List<AbstractTask> pois) {
        buildingFloors.setPois(pois);
    }

    void removePois(List<AbstractTask> pois) {
        buildingFloors.removePois(pois);
    }

    public void centerOn(SteerLocation location) {
        // For example, a current zoom of 16 becomes 18, while 19.5 is kept, so centring never
        // zooms out.
        double zoom = Math.max(18, mapSupplier.get().getCameraPosition().zoom);
        moveCameraTo(location, 1000, zoom, null);
    }

    void zoomToFix(double zoom) {
        SteerLocation location = buildingFloors.getLocation();
        if (location != null) {
            moveCameraTo(location, 1000, zoom, null);
        }
    }

    void animateToFix(double zoom, int duration, MapboxMap.CancelableCallback callback) {
        SteerLocation location = buildingFloors.getLocation();
        if (location != null) {
            moveCameraTo(location, duration, zoom, callback);
        }
    }

    private void moveCameraTo(SteerLocation location, int animationMs, double zoom,
                              MapboxMap.CancelableCallback callback) {
        String source = location.getSource();
        int floor = location.getFloor();
        CameraPosition cameraPosition = mapSupplier.get().getCameraPosition();
        double bearing = cameraPosition.bearing;
        // Bearing precedence from lowest to highest: the camera's bearing, then fixedBearing in
        // heading mode, then the fix's own bearing when it has one.
        if (useFixedBearing) {
            bearing = fixedBearing;
        }
        double tilt = cameraPosition.tilt;

        if (location.hasBearing()) {
            bearing = location.getBearing();
        }

        // Projected coordinates are cached on the location, and an empty array means none are
        // stored yet. The fix is projected from its longitude and latitude once and the result is
        // kept.
        if (MapProjection.getInstance().getProjected(location).length == 0) {
            double[] utm = MapProjection.getInstance().project(location.getLongitude(), location.getLatitude());
            MapProjection.getInstance().setProjected(location, utm);
        }

        SteerLocation tmp = LocationFactory.create("Camera");
        tmp.setLatitude(cameraPosition.target.getLatitude());
        tmp.setLongitude(cameraPosition.target.getLongitude());
        double distance = tmp.distanceTo(location);
        // Bearings are compared after truncation to int. For example, 10.2 against 10.9 counts as
        // unchanged, while 10.9 against 11.0 counts as changed.
        boolean directionChanged = (int) cameraPosition.bearing != (int) bearing;

        // Move only when the target moved far enough or the bearing changed
        if (distance >= 0.25 || directionChanged) {
            // Index 0 is used as longitude and index 1 as latitude, matching the argument order
            // given to project.
            double[] coords = MapProjection.getInstance().unproject(MapProjection.getInstance().getProjected(location));
            CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(new LatLng(coords[1], coords[0]))
                    .zoom(zoom)
                    .bearing(bearing)
                    .tilt(tilt)
                    .build());
            animateCamera(update, animationMs, callback);
        }

        // The fix's level is selected even when the camera did not move.
        this.buildingFloors.selectLevel(source, floor);
    }

    void setFixedBearing(float fixedBearing) {
        this.fixedBearing = fixedBearing;
    }

    public void setLocationRequest(LocationRequest request) {
        locationRequest = request;
        if (locationRequest == null) {
            locationRequest = LocationRequest.createDefault();
        }
    }

    public void addBuildingObserver(BuildingObserver listener) {
        buildingFloors.addListener(listener);
    }

    public void selectLevel(String building, int floor) {
        buildingFloors.selectLevel(building, floor);
    }

    public void setCameraPosition(CameraPosition position) {
        logAnimationStarted();
        // Unlike the other camera entry points, this one applies the stored padding.
        mapSupplier.get().setCameraPosition(withPadding(position));
        buildingFloors.refreshLevelPicker();
    }

    public void moveCamera(CameraUpdate update, MapboxMap.CancelableCallback callback) {
        logAnimationStarted();
        mapSupplier.get().moveCamera(update, wrapCallback(callback));
        buildingFloors.refreshLevelPicker();
    }

    private MapboxMap.CancelableCallback wrapCallback(final MapboxMap.CancelableCallback callback) {
        // Logs cancellations when camera debugging is on and forwards both events. A null callback
        // is allowed, and only the logging then happens.
        return new MapboxMap.CancelableCallback() {
            @Override
            public void onCancel() {
                logAnimationCanceled();

                if (callback != null) {
                    callback.onCancel();
                }
            }

            @Override
            public void onFinish() {

                if (callback != null) {
                    callback.onFinish();
                }
            }
        };
    }

    public void animateCamera(CameraUpdate update, int duration) {
        logAnimationStarted();
        mapSupplier.get().animateCamera(update, duration, wrapCallback(null));
        buildingFloors.refreshLevelPicker();
    }

    public void animateCamera(CameraUpdate update, int duration, MapboxMap.CancelableCallback callback) {
        logAnimationStarted();
        mapSupplier.get().animateCamera(update, duration, wrapCallback(callback));
        buildingFloors.refreshLevelPicker();
    }

    public void easeTo(CameraUpdate update) {
        logAnimationStarted();
        mapSupplier.get().easeCamera(update, wrapCallback(null));
        buildingFloors.refreshLevelPicker();
    }

    public void addSource(Source source) {
        mapSupplier.get().getStyle().addSource(source);
    }

    public void addImage(String name, Drawable drawable) {
        mapSupplier.get().getStyle().addImage(name, drawable);
    }

    public Bitmap getImage(String id) {
        return mapSupplier.get().getStyle().getImage(id);
    }

    public void setCameraBounds(LatLngBounds bounds) {
        mapSupplier.get().setLatLngBoundsForCameraTarget(bounds);
    }

    public void addCameraMoveListener(MapboxMap.OnCameraMoveListener listener) {
        mapSupplier.get().addOnCameraMoveListener(listener);
    }

    public void addMapClickListener(MapboxMap.OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    public List<VenueFeature> findMarkers(LatLng latLng) {
        return NavigationMapHelper.findFeaturesAt(this, latLng);
    }

    public void highlight(String localRef, String buildingRef) {
        buildingFloors.highlight(localRef, buildingRef);
    }

    public void clearHighlights() {
        buildingFloors.clearHighlights();
    }

    void setPadding(int left, int top, int right, int bottom) {
        // Padding is only stored here. It is read through withPadding by setCameraPosition and by
        // the place card's camera move.
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    List<AbstractTask> createRouteAnnotations(RouteLeg leg, NavigationMode mode, HashMap<Waypoint, MapIconProvider> iconMap, MapIconProvider destinationIcon) {
        return createAnnotations(AnnotationFactory.build(context, leg, mode, iconMap, destinationIcon));
    }

    @Deprecated
    public List<AbstractTask> createAnnotations(List<MapItemOptions> options) {
        List<AbstractTask> annotations = new ArrayList<>();

        for (MapItemOptions option : options) {
            // Options that do not carry a StyleLayerConfig are silently skipped here, whereas
            // createAnnotation throws for them.
            if (option.getOptions() instanceof StyleLayerConfig) {
                annotations.add(createAnnotation(option));
            }
        }

        return annotations;
    }

    @Deprecated
    public EmptyAnnotation createAnnotation(MapItemOptions options) {
        if (!(options.getOptions() instanceof StyleLayerConfig)) {
            throw new IllegalArgumentException(MapItemOptions.class.getSimpleName() + " must be instantiated with "
                    + StyleLayerConfig.class.getSimpleName());
        }

        // The result of createPoi is cast to EmptyAnnotation.
        return (EmptyAnnotation) buildingFloors.createPoi(options);
    }

    /**
     * Starts the floor handling: the building selector polls for buildings and floors are
     * activated from now on.
     */
    void start() {
        buildingFloors.start();
    }

    /**
     * Called when the SDK is ready (again) after a start: restarts the floor handling that
     * onPauseMap stopped, and re-attaches location as onResumeMap does.
     */
    void enableLocation() {
        // Floor handling starts first, and then onResumeMap re-attaches location if it was enabled
        // and ensures building polling.
        start();
        onResumeMap();
    }

    /**
     * Turns the camera back to north up and flat, keeping target and zoom.
     */
    void resetCamera() {
        // Goes through setCameraPosition, so the stored padding is applied as well.
        setCameraPosition(new CameraPosition.Builder(mapSupplier.get().getCameraPosition())
                .bearing(0)
                .tilt(0)
                .build());
    }

    void setAttributionVisible(boolean visible) {
        mapSupplier.get().getUiSettings().setAttributionEnabled(visible);
    }

    void setCompassVisible(boolean visible) {
        mapSupplier.get().getUiSettings().setCompassEnabled(visible);
    }

    public void setScrollEnabled(boolean enabled) {
        mapSupplier.get().getUiSettings().setScrollGesturesEnabled(enabled);
    }

    /**
     * Moves the camera to the configured initial location at the given zoom.
     */
    public void setCameraLocation(LatLng location, double zoom) {
        // Also goes through setCameraPosition, so padding applies, and the bearing and tilt come
        // from the builder's defaults.
        setCameraPosition(new CameraPosition.Builder()
                .target(location)
                .zoom(zoom)
                .build());
    }

    /**
     * Live objects of the live feed are reported to the callback; null stops the reports.
     */
    public void setLiveObjectsCallback(LiveObjectsCallback callback) {
        // The callback is passed straight to the LiveObjects instance this controller owns.
        liveObjects.setCallback(callback);
    }

    public void updateLiveObject(String id, String name, String status) {
        liveObjects.update(id, name, status);
    }

    private interface MapSupplier {
        MapboxMap get();
    }

    /**
     * Because it extends BuildingObserver, attachLocation registers this same listener for
     * building changes too.
     */
    interface ControllerListener extends FloorListener, BuildingObserver {

        void onUserMove();

        void onHeadingModeChanged(HeadingMode mode);

        void onCameraModeChanged(CameraMode mode);

        void onProviderName(String name);

        void onBuildingState(boolean state);

        void onStyleLoaded();

        void onProviderChanged();

        void onLocationChanged(SteerLocation location);
    }

}
