/*
 * Hosts a FenrelioMapView and turns each public request (markers, icons, highlights, padding,
 * camera moves, map modes, user tasks, GeoJSON updates) into state stored in the fragment's
 * arguments Bundle. A request is applied at once when the map controller exists; otherwise
 * setupMap replays every stored entry in a fixed order once the map view hands the controller
 * over. Map modes are small MapModeSwitch objects whose exit and enter toggle default click
 * handling, gestures or the search sheet. User tasks run through a UserTaskController: starting
 * one suspends the current mode, and a terminal response delivered back to this fragment resumes
 * the mode that was saved. Camera requests that name a building or POI first run an asynchronous
 * MetaQuery and only then move the camera, reporting through one-shot callbacks that are matched
 * by hash code.
 */
package com.fenrelio.smart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.AnyThread;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.fenrelio.smart.listeners.FenceEventListener;
import com.fenrelio.smart.listeners.LiveObjectListener;
import com.fenrelio.smart.listeners.MapEventListener;
import com.fenrelio.smart.listeners.MapObjectCallback;
import com.fenrelio.smart.listeners.MapResponseCallback;
import com.fenrelio.smart.listeners.NavigationEventListener;
import com.fenrelio.smart.listeners.UserTaskListener;
import com.fenrelio.smart.listeners.ViewStatusListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

/**
 * Fragment wrapping a {@link FenrelioMapView}.
 */
public final class SmartMapFragment extends Fragment implements UserTaskListener {

    /**
     * Null until setupMap runs and set back to null in onDestroyView; every "WhenPossible" method
     * tests it to decide between applying a request now and only storing it for replay.
     */
    private MapController map;
    /**
     * Created in onCreateView from the map options in the arguments; lifecycle callbacks below
     * forward to it, so it must exist before onViewCreated and the later lifecycle methods run.
     */
    private FenrelioMapView mapView;

    /**
     * Listener fields are filled by onAttach from the host context and then the parent fragment,
     * or by the setters below; each use reads the field at call time and skips the call when it is
     * null.
     */
    @Nullable
    private MapEventListener mapEventListener = null;
    @Nullable
    private NavigationEventListener navigationListener = null;
    @Nullable
    private FenceEventListener fenceEventListener = null;
    @Nullable
    private UserTaskListener externalUserTaskListener = null;
    @Nullable
    private ViewStatusListener viewStatusListener = null;
    @Nullable
    private LiveObjectListener liveObjectListener = null;

    /**
     * Keys into the fragment arguments: each holds the latest requested state of one kind, which
     * setupMap reads back when a map becomes available and which survives view recreation along
     * with the arguments.
     */
    static final String ARGUMENT_CAMERA_OPTIONS = "ARGUMENT_CAMERA_OPTIONS";
    static final String ARGUMENT_ICON_IMAGE_OPTIONS = "ARGUMENT_ICON_IMAGE_OPTIONS";
    static final String ARGUMENT_MARKER_OPTIONS = "ARGUMENT_MARKER_OPTIONS";
    static final String ARGUMENT_HIGHLIGHT_OPTIONS = "ARGUMENT_HIGHLIGHT_OPTIONS";
    static final String ARGUMENT_MAP_PADDING = "ARGUMENT_MAP_PADDING";
    /**
     * The current and next mode keys together describe a pending or suspended mode change; after
     * suspendCurrentMapMode, current holds the task's mode and next the mode to resume.
     */
    private static final String ARGUMENT_CURRENT_MAP_MODE = "ARGUMENT_CURRENT_MAP_MODE";
    private static final String ARGUMENT_NEXT_MAP_MODE = "ARGUMENT_NEXT_MAP_MODE";
    static final String ARGUMENT_NAVIGATION_TASK = "ARGUMENT_NAVIGATION_TASK";
    static final String ARGUMENT_POI_TASK = "ARGUMENT_POI_TASK";
    static final String ARGUMENT_SELECTION_OPTIONS = "ARGUMENT_SELECTION_OPTIONS";
    private static final String ARGUMENT_SEARCH_BOTTOM_SHEET_STATE = "ARGUMENT_SEARCH_BOTTOM_SHEET_STATE";
    static final String ARGUMENT_SET_GEOJSON_OPTIONS = "ARGUMENT_SET_GEOJSON_OPTIONS";

    static final String ARGUMENT_NAVIGATION_MODE = "ARGUMENT_NAVIGATION_MODE";
    static final int EXTRA_NAVIGATION_MODE_PREVIEW = 0;
    static final int EXTRA_NAVIGATION_MODE_DIRECTIONS = 1;

    /**
     * Callbacks waiting for a single response; CameraOptions and SetGeoJsonOptions carry only the
     * callback's hashCode, and findMapResponseCallback maps it back to the first registered
     * callback with that hash.
     */
    private List<MapResponseCallback> completionCallbacks = new ArrayList<>();
    /**
     * Holds the running user task; isBusy gates new tasks, mode switches and selections, and
     * onMapClick lets the task consume taps first.
     */
    private UserTaskController userTaskController = new UserTaskController();
    /**
     * Created on the thread that constructs the fragment; posts deferred work for getMapObject,
     * getMapObjectByProperties and selectMapObject, all of which onDestroyView drops through
     * removeCallbacksAndMessages.
     */
    private Handler handler = new Handler();
    /**
     * Id of the GeoJSON source that updateMarkerLayer rewrites with the stored marker list.
     */
    private static final String SOURCE_ID_MARKER = "marker";
    /**
     * Written by the MapModeSwitch classes; when false, a click no listener intercepted does not
     * start the default selection task.
     */
    private boolean handleDefaultOnMapClicks = true;
    /**
     * Set only when BluetoothController reports availability during setupMap, which is why
     * onDestroyView checks it for null before unregistering.
     */
    private FloorListener blueDotListener;

    /**
     * Creates an instance of SmartMapFragment
     *
     * @return a new SmartMapFragment starting in search map mode
     */
    public static SmartMapFragment newInstance() {
        // Both mode keys start as SEARCH, so setupMap's replay calls switchMapMode("SEARCH",
        // "SEARCH"): exit hides the search sheet and enter shows it again, leaving default clicks
        // enabled.
        SmartMapFragment fragment = new SmartMapFragment();

        Bundle args = new Bundle();
        // onCreateView reads these options back under the same literal key, so a fragment built
        // without this factory must supply them itself.
        args.putParcelable("fenrelio-map-options", new MapViewOptions());
        args.putParcelable(ARGUMENT_CURRENT_MAP_MODE, Parcels.wrap("SEARCH"));
        args.putParcelable(ARGUMENT_NEXT_MAP_MODE, Parcels.wrap("SEARCH"));

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Registered in onViewCreated for live login and logout; it only reruns the live configuration
     * once a map exists, because that task calls into the map controller in both of its branches.
     */
    private BroadcastReceiver configurationChangedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (map != null) {
                runSetLiveConfigurationTask();
            }
        }
    };

    /**
     * Handles bottom-sheet events only while the fragment is started, as registered in onStart and
     * removed in onStop. Events without a sheet type, or arriving when no listener is set, are
     * dropped. A payload is passed only when it is a VenueFeature; otherwise the listener receives
     * null.
     */
    private BroadcastReceiver sheetAttachedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.hasExtra("com.fenrelio.sdk.BOTTOMSHEET_TYPE") || viewStatusListener == null) {
                return;
            }

            // The -1 default is used only when the extra holds no int; toViewStatus has no case
            // for it and returns INVALID.
            int sheetId = intent.getIntExtra("com.fenrelio.sdk.BOTTOMSHEET_TYPE", -1);
            SmartMapObject payload = null;
            if (intent.hasExtra("com.fenrelio.sdk.BOTTOMSHEET_PAYLOAD")) {
                Object item = intent.getParcelableExtra("com.fenrelio.sdk.BOTTOMSHEET_PAYLOAD");
                if (item instanceof VenueFeature) {
                    payload = SmartMapObject.from((VenueFeature)item, "STATIC");
                }
            }

            viewStatusListener.onViewStatusChanged(toViewStatus(sheetId), payload);
        }
    };

    /**
     * Called once the map view delivers its controller; it applies fixed settings and then replays
     * stored requests in order: padding, icon images before markers so marker icon names resolve,
     * highlights, view limits, then either the stored camera request or the configured start view,
     * the mode pair, tasks, selection and GeoJSON, and finally live configuration and onMapLoaded.
     */
    private void setupMap(MapController map) {
        this.map = map;
        configurePositioning();
        mapView.setStatusIconsEnabled(true);
        this.map.setScrollEnabled(true);
        this.map.setCompassEnabled(true);
        // Clicks only reach handleMapClick from here on, so taps before setup run no default
        // selection.
        this.map.addMapClickListener(createOnMapClickListener());
        listenSelectedBuildingChanges();
        listenBottomSheetEvents();

        // blue dot
        if (BluetoothController.isAvailable(mapView.getContext())) {
            listenBlueDotChanges();
        }

        if (getArguments().getParcelable(ARGUMENT_MAP_PADDING) != null) {
            // noinspection unchecked
            runSetPaddingTask((List<Integer>)
                    Parcels.unwrap(getArguments().getParcelable(ARGUMENT_MAP_PADDING)));
        }

        if (getArguments().getParcelable(ARGUMENT_ICON_IMAGE_OPTIONS) != null) {
            // noinspection unchecked
            runAddIconImageTask((HashMap<String, Integer>) Parcels.unwrap(
                    getArguments().getParcelable(ARGUMENT_ICON_IMAGE_OPTIONS)));
        }

        // noinspection unchecked
        ArrayList<MapMarkerOptions> markers = (ArrayList<MapMarkerOptions>)
                Parcels.unwrap(getArguments().getParcelable(ARGUMENT_MARKER_OPTIONS));
        // Only the presence of markers is checked here; updateMarkerLayer rereads the list from
        // the arguments itself.
        if (markers != null && !markers.isEmpty()) {
            updateMarkerLayer();
        }

        // noinspection unchecked
        ArrayList<HighlightOptions> highlights = (ArrayList<HighlightOptions>)
                Parcels.unwrap(getArguments().getParcelable(ARGUMENT_HIGHLIGHT_OPTIONS));
        if (highlights != null && !highlights.isEmpty()) {
            updateHighlightLayer();
        }

        // Camera bounds and the zoom range are set before any camera move in this method, so the
        // first move happens with limits in place.
        setViewLimits();

        // A stored camera request replaces the SdkConfig initial location and bounds entirely;
        // only one of the two branches runs per setup.
        if (getArguments().getParcelable(ARGUMENT_CAMERA_OPTIONS) != null) {
            final CameraOptions options = Parcels.unwrap(
                    getArguments().getParcelable(ARGUMENT_CAMERA_OPTIONS));
            runCameraTask(options);
        } else {
            setCameraPositionByViewProperties();
        }

        // Replaying the pair switches from the stored current mode to the stored next one and then
        // writes next into both keys; a stored navigation or POI task below suspends that mode
        // again.
        if (getArguments().getParcelable(ARGUMENT_CURRENT_MAP_MODE) != null
                && getArguments().getParcelable(ARGUMENT_NEXT_MAP_MODE) != null) {
            switchMapMode(
                    Parcels.unwrap(getArguments().getParcelable(ARGUMENT_CURRENT_MAP_MODE)),
                    Parcels.unwrap(getArguments().getParcelable(ARGUMENT_NEXT_MAP_MODE)));
        }

        if (getArguments().getParcelable(ARGUMENT_NAVIGATION_TASK) != null) {
            runNavigationTask(Parcels.unwrap(
                    getArguments().getParcelable(ARGUMENT_NAVIGATION_TASK)));
        }

        if (getArguments().getParcelable(ARGUMENT_POI_TASK) != null) {
            runPoiSelectionTask(Parcels.unwrap(
                    getArguments().getParcelable(ARGUMENT_POI_TASK)));
        }

        // runSelectionTask starts with removeSelectionIfAny, which removes this same stored
        // selection and its marker before the marker is added again.
        if (getArguments().getParcelable(ARGUMENT_SELECTION_OPTIONS) != null) {
            SmartMapObject object = Parcels.unwrap(
                    getArguments().getParcelable(ARGUMENT_SELECTION_OPTIONS));
            runSelectionTask(object);
        }

        if (getArguments().getParcelable(ARGUMENT_SET_GEOJSON_OPTIONS) != null) {
            runSetGeoJsonTask(Parcels.unwrap(
                    getArguments().getParcelable(ARGUMENT_SET_GEOJSON_OPTIONS)));
        }

        // Runs on every setup so the live-object callback matches LiveManager's state for the
        // newly created controller.
        runSetLiveConfigurationTask();

        NavigationMapHelper.refreshSource(map, SOURCE_ID_MARKER, true);


        // The geofence listener is registered only here, so one assigned through
        // setFenceEventListener after setup is not registered by this method.
        if (fenceEventListener != null) {
            SmartGeofenceManager.addListener(fenceEventListener);
        }

        // Called last so the listener sees a map on which every stored request has already been
        // replayed.
        if (mapEventListener != null) {
            mapEventListener.onMapLoaded();
        }

    }

    /**
     * Uses the bearing of the first building returned (deliverCameraResult guarantees at least
     * one) and then continues to a bounding-box zoom, which queries buildings again, or to the POI
     * or fixed-coordinate move; for animateCameraToBuildingRef that means two building queries
     * before the camera moves.
     */
    private void applyNaturalOrientation(final CameraOptions options, final List<VenueFeature> buildings) {
        options.bearing(buildings.get(0).getBearing());

        if (options.isZoomToBoundingBox() && options.getBuildingRef() != null) {
            loadAndExecute(MetaQuery.QueryType.BUILDINGS, options, createZoomToBoundingBoxAction());
        } else {
            // branch to alternate camera positioning methods based on mode
            moveCameraToPoiOrFixedCoordinates(options);
        }
    }

    /**
     * Fits the first building's geometry with 50 pixels of padding on each side; when the bounds
     * cannot be derived the callback gets OBJECT_NOT_FOUND and the camera stays put.
     */
    private void zoomToBounds(final CameraOptions options, List<VenueFeature> buildings) {
        final LatLngBounds bounds = NavigationMapHelper.toLatLngBounds(buildings.get(0).getGeometry());
        if (bounds == null) {
            invokeMapResponseCallback(options, "OBJECT_NOT_FOUND");
        } else {
            if (Double.isNaN(options.getBearing())) {
                CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, 50);
                setOrAnimateCamera(options, update);
            } else {
                // the bearing is applied in a second camera update once the bounds update has finished
                CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, 50);
                MapboxMap.CancelableCallback callback = new MapboxMap.CancelableCallback() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onFinish() {
                        CameraPosition.Builder builder = new CameraPosition.Builder();
                        builder.bearing(options.getBearing());
                        map.setCameraPosition(builder.build());
                    }
                };

                if (options.isAnimate()) {
                    // Same 1500 ms duration as setOrAnimateCamera; the callback's onFinish then
                    // applies the requested bearing.
                    map.animateCamera(update, 1500, callback);
                } else {
                    map.moveCamera(update, callback);
                }
            }

            // SUCCESS is reported as soon as the update has been started, not when the animation
            // or the bearing step has finished.
            invokeMapResponseCallback(options, "SUCCESS");
        }
    }

    /**
     * Integer.MIN_VALUE in CameraOptions is treated as no floor requested; a level is selected
     * only when a building ref and a real floor index are both present.
     */
    private void changeLevelOnCameraUpdate(CameraOptions options) {
        // building, then level needs to be set
        if (options.getBuildingRef() != null && options.getFloorIndex() != Integer.MIN_VALUE) {
            map.selectLevel(options.getBuildingRef(), options.getFloorIndex());
        }
    }

    /**
     * Four cases: Bluetooth with GPS enables location with a GPS request; Bluetooth alone enables
     * location without a request; GPS alone logs an error and behaves like both; neither turns
     * location off.
     */
    private void configurePositioning() {
        final boolean bluetooth = SdkConfig.getInstance().isBluetoothEnabled();
        final boolean gps = SdkConfig.getInstance().isGpsEnabled();

        if (bluetooth) {
            if (gps) {
                map.setLocationRequest(createLocationRequestWithGpsEnabled());
                map.setLocationEnabled(true);
            }
            else {
                map.setLocationEnabled(true);
            }
        }
        else {
            if (gps) {
                Logger.error("Option for having GPS enabled and Bluetooth disabled is not implemented. Both are enabled.");
                map.setLocationRequest(createLocationRequestWithGpsEnabled());
                map.setLocationEnabled(true);
            }
            else {
                map.setLocationEnabled(false);
            }
        }
    }

    /**
     * The returned lambda calls notifyUserFloorChanged, which reads mapEventListener on every
     * event, so a listener set later still receives floor changes.
     */
    private FloorListener createBlueDotListener() {
        return (floor, building) -> notifyUserFloorChanged(floor, building);
    }

    /**
     * NaN marks an unset option and only set fields reach the builder; the target needs both
     * coordinates, so latitude 52.5 with a NaN longitude sets no target while zoom, bearing and
     * tilt still apply.
     */
    private static CameraPosition.Builder createCameraPositionBuilder(CameraOptions options) {
        CameraPosition.Builder builder = new CameraPosition.Builder();

        if (!Double.isNaN(options.getLatitude()) && !Double.isNaN(options.getLongitude())) {
            builder.target(new LatLng(options.getLatitude(), options.getLongitude()));
        }

        if (!Double.isNaN(options.getZoomLevel())) {
            builder.zoom(options.getZoomLevel());
        }

        if (!Double.isNaN(options.getBearing())) {
            builder.bearing(options.getBearing());
        }

        if (!Double.isNaN(options.getPitch())) {
            builder.tilt(options.getPitch());
        }

        return builder;
    }

    private static LocationRequest createLocationRequestWithGpsEnabled() {
        LocationRequest request = new LocationRequest().setPriority(100);
        request.setNumUpdates(SdkConfig.getInstance().getNumUpdates());
        return request;
    }

    /**
     * Maps a mode name to a fresh switch object; any other string, including one passed to
     * setMapMode, throws IllegalArgumentException, and a null name throws NullPointerException
     * from the equals call.
     */
    private MapModeSwitch createMapModeSwitch(String mapMode) {
        if (mapMode.equals("SEARCH")) {
            return new SearchMapMode(this);
        } else if (mapMode.equals("STATIC")) {
            return new StaticMapMode(this);
        } else if (mapMode.equals("MAP_ONLY")) {
            return new MapOnlyMode(this);
        } else if (mapMode.equals("USER_TASK")) {
            return new UserTaskMapMode(this);
        }

        throw new IllegalArgumentException("Unknown MapMode: " + mapMode);
    }

    /**
     * These factories bind the step that runs once a MetaQuery returns a non-empty feature list;
     * see deliverCameraResult.
     */
    private CameraAction createMoveCameraToPoiAction() {
        return (options, points) -> moveCameraToFirstPoi(options, points);
    }

    private CameraAction createNaturalOrientationAction() {
        return (options, buildings) -> applyNaturalOrientation(options, buildings);
    }

    private MapboxMap.OnMapClickListener createOnMapClickListener() {
        return latLng -> handleMapClick(latLng);
    }

    private QueryBuilder createSearchBottomSheetOptions() {
        return new QueryBuilder()
                .setListener(info -> handleSearchResultSelected(info));
    }

    private CameraAction createZoomToBoundingBoxAction() {
        return (options, buildings) -> zoomToBounds(options, buildings);
    }

    /**
     * Markers are the same when both localRef and buildingRef match; a null on either side never
     * matches, and a's refs are dereferenced, so a's localRef and buildingRef must be non-null.
     */
    private static boolean equals(@Nullable SmartMapObject a, @Nullable SmartMapObject b) {
        return a != null && b != null
                && a.getLocalRef().equals(b.getLocalRef())
                && a.getBuildingRef().equals(b.getBuildingRef());
    }

    /**
     * Matches by hash code alone; when two registered callbacks share a hash, the one registered
     * first is returned.
     */
    @Nullable
    private MapResponseCallback findMapResponseCallback(BaseOptions options) {
        for (MapResponseCallback responseCallback : completionCallbacks) {
            if (responseCallback.hashCode() == options.getCompletionCallbackHashcode()) {
                return responseCallback;
            }
        }

        return null;
    }

    /**
     * Returns the first feature for which every entry of the map equals the feature's "properties"
     * value of the same key; values are compared by their Java type (String, Double, Boolean,
     * Integer), and an entry of any other type never counts, so such a map never matches.
     */
    @Nullable
    private VenueFeature getMetaFeatureByProperties(HashMap<String, Object> map, List<VenueFeature> features) {
        for(VenueFeature feature : features) {
            int matches = 0;
            try {
                JSONObject propsObject = feature.getFeatureJson().getJSONObject("properties");
                for (Map.Entry<String, Object> item : map.entrySet()) {
                    // A missing key leaves the count short, so for {"category": "shop", "floor":
                    // 2} a feature lacking "floor" reaches only 1 of 2 and is skipped.
                    if (propsObject.has(item.getKey())) {
                        Object val = item.getValue();
                        if (val instanceof String) {
                            String metaVal = propsObject.getString(item.getKey());
                            if (metaVal.equals(val)) {
                                matches++;
                            }
                        } else if (val instanceof Double) {
                            double metaVal = propsObject.getDouble(item.getKey());
                            // Doubles are compared exactly; 2.0 in the map matches a stored 2 but
                            // not 2.0000001.
                            if (metaVal == (Double) val) {
                                matches++;
                            }
                        } else if (val instanceof Boolean) {
                            boolean metaVal = propsObject.getBoolean(item.getKey());
                            if (metaVal == (Boolean) val) {
                                matches++;
                            }
                        } else if (val instanceof Integer) {
                            int metaVal = propsObject.getInt(item.getKey());
                            if (metaVal == (Integer) val) {
                                matches++;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // With an empty map the first feature is returned; with no features the result is
            // null.
            if (matches == map.size()) {
                return feature;
            }
        }

        return null;
    }

    /**
     * Converts the features under the tap, treating an empty object type as STATIC, and orders
     * those with a localRef before those without, keeping the order within each group: [A(no ref),
     * B(ref), C(no ref)] becomes [B, A, C].
     */
    List<SmartMapObject> getRenderedSmartMapObjects(@NonNull LatLng latLng) {
        List<VenueFeature> rendered = map.findMarkers(latLng);
        List<SmartMapObject> unnamed = new ArrayList<>();
        List<SmartMapObject> named = new ArrayList<>();

        for (VenueFeature item : rendered) {
            String type = item.getObjectType();
            if (type.isEmpty()) type = "STATIC";

            SmartMapObject converted = SmartMapObject.from(item, type);
            if (converted.getLocalRef().isEmpty()) {
                unnamed.add(converted);
            } else {
                named.add(converted);
            }
        }

        if (unnamed.size() > 0) {
            named.addAll(unnamed);
        }

        return named;
    }

    /**
     * The running task gets the tap first, and a consumed tap returns false; otherwise the
     * listener sees the rendered objects (possibly an empty list) and may intercept, and only an
     * unintercepted tap in a mode that allows it runs the default selection.
     */
    private boolean handleMapClick(@NonNull LatLng latLng) {
        if (userTaskController.onMapClick(latLng)) {
            Logger.debug("[ SMART ]", "ignoring map click event due to: " + userTaskController.getTask());
            return false;
        }

        List<SmartMapObject> rendered = getRenderedSmartMapObjects(latLng);
        boolean intercepted = mapEventListener != null && mapEventListener.onMapClick(rendered);
        if (!intercepted && handleDefaultOnMapClicks) {
            runDefaultMapClick(rendered);
        }

        // Returned to Mapbox as whether the click was consumed; every tap the task did not take
        // reports true, even when nothing was under it.
        return true;
    }

    private void highlightObject(String localRef, String buildingRef) {
        HighlightOptions options = new HighlightOptions()
                .localRef(localRef)
                .buildingRef(buildingRef);

        runHighlightTaskWhenPossible(options);
    }

    /**
     * Callbacks fire at most once: the MIN_VALUE check skips options that never had one, and the
     * callback is removed after its response, so a later response for the same options finds
     * nothing.
     */
    private void invokeMapResponseCallback(BaseOptions options, String response) {
        if (options.getCompletionCallbackHashcode() == Integer.MIN_VALUE) return;

        MapResponseCallback callback = findMapResponseCallback(options);
        if (callback == null) return;
        callback.onResponse(response);
        removeMapResponseCallback(callback);
    }

    private void listenBlueDotChanges() {
        blueDotListener = createBlueDotListener();
        SmartSdk.addListener(blueDotListener);
    }

    /**
     * The listener receives a fixed number per sheet event: 1 opened, 2 expanded, 3 collapsed, 0
     * hidden.
     */
    private void listenBottomSheetEvents() {
        mapView.setSheetListener(new BottomSheetListener() {
            @Override
            public void onOpened(BaseSheetView sheet) {
                if (viewStatusListener != null) {
                    viewStatusListener.onBottomSheetStateChanged(1);
                }
            }

            @Override
            public void onExpanded(BaseSheetView sheet) {
                if (viewStatusListener != null) {
                    viewStatusListener.onBottomSheetStateChanged(2);
                }
            }

            @Override
            public void onCollapsed(BaseSheetView sheet) {
                if (viewStatusListener != null) {
                    viewStatusListener.onBottomSheetStateChanged(3);
                }
            }

            @Override
            public void onHidden() {
                if (viewStatusListener != null) {
                    viewStatusListener.onBottomSheetStateChanged(0);
                }
            }


        });
    }

    /**
     * Each of the three callbacks forwards one call per live object to liveObjectListener, read at
     * event time; updates pass the status through toLiveObjectStatus.
     */
    private void listenLiveUserStatusUpdates() {
        map.setLiveObjectsCallback(new LiveObjectsCallback() {
            @Override
            public void onObjectsDisappeared(List<LiveObject> liveObjects) {
                if (liveObjectListener != null) {
                    for (LiveObject liveObject : liveObjects) {
                        liveObjectListener.onLiveObjectDisappeared(liveObject.getId());
                    }
                }
            }

            @Override
            public void onObjectsUpdated(List<LiveObject> liveObjects) {
                if (liveObjectListener != null) {
                    for (LiveObject liveObject : liveObjects) {
                        liveObjectListener.onLiveObjectUpdated(liveObject.getId(),
                                liveObject.getName(), toLiveObjectStatus(liveObject.getStatus()));
                    }
                }
            }

            @Override
            public void onObjectsAppeared(List<LiveObject> liveObjects) {
                if (liveObjectListener != null) {
                    for (LiveObject liveObject : liveObjects) {
                        liveObjectListener.onLiveObjectAppeared(liveObject.getId());
                    }
                }
            }
        });
    }

    private void listenSelectedBuildingChanges() {
        map.addBuildingObserver(new MapController.BuildingObserver() {
            @Override
            public void onBuildingChanged(@Nullable Building building) {
                if (mapEventListener != null && building != null) {
                    mapEventListener.onVisibleFloorChanged(building.getActiveIndex(), building.getId());
                }
            }

            @Override
            public void onBuildingCleared() {
                // Floor 0 with a null building is reported only if the controller no longer has a
                // building when the clear event arrives.
                if (mapEventListener != null && map.getBuilding() == null) {
                    mapEventListener.onVisibleFloorChanged(0, null);
                }
            }
        });
    }

    /**
     * Building queries are keyed by buildingRef only, while POI queries are also filtered by
     * localRef; the response arrives asynchronously and goes to deliverCameraResult, which runs
     * the action or reports the failure.
     */
    private void loadAndExecute(
            @NonNull MetaQuery.QueryType queryType, CameraOptions options, CameraAction action) {

        Context context = getContext();
        MetaQuery.Builder builder = new MetaQuery.Builder(context, queryType);

        if (options.getLocalRef() != null && queryType != MetaQuery.QueryType.BUILDINGS) {
            builder.setFilter(options.getLocalRef());
        }

        if (options.getBuildingRef() != null) {
            builder.setKeyword(options.getBuildingRef());
        }

        MetaQueryCache.query(builder.build(), response -> deliverCameraResult(options, action, response));
    }

    private void moveCameraToFixedCoordinates(CameraOptions options) {
        CameraPosition.Builder builder = createCameraPositionBuilder(options);
        changeLevelOnCameraUpdate(options);
        setOrAnimateCamera(options, builder);
    }

    /**
     * A POI lookup needs both refs; with either one missing the camera uses the coordinates in the
     * options.
     */
    private void moveCameraToPoiOrFixedCoordinates(CameraOptions options) {
        if (options.getLocalRef() != null && options.getBuildingRef() != null) {
            loadAndExecute(MetaQuery.QueryType.POINTS_OF_INTEREST, options, createMoveCameraToPoiAction());
        } else {
            moveCameraToFixedCoordinates(options);
        }
    }

    private void notifyUserFloorChanged(int floorIndex, String buildingRef) {
        if (mapEventListener != null) {
            mapEventListener.onUserFloorChanged(floorIndex, buildingRef);
        }
    }

    /**
     * Status display is turned off before loading; setupMap, which runs once the map is available,
     * turns it on.
     */
    private void onMapViewReady() {
        // init
        mapView.setStatusIconsEnabled(false);
        // create Mapbox map
        mapView.setMapListener(this::setupMap);
    }

    /**
     * Stores the callback's hash in the options and keeps the callback until its response; a null
     * callback is neither stored nor hashed.
     */
    private void registerOnCompletionCallback(
            @NonNull BaseOptions options, @Nullable MapResponseCallback callback) {
        if (callback != null) {
            options.completionCallbackHashcode(callback.hashCode());
            completionCallbacks.add(callback);
        }
    }

    /**
     * Removes the first entry equal to the callback; the break ends the for-each right after the
     * removal, so the loop does not advance over the changed list.
     */
    private void removeMapResponseCallback(MapResponseCallback callback) {
        for (MapResponseCallback item : completionCallbacks) {
            if (item.equals(callback)) {
                completionCallbacks.remove(callback);
                break;
            }
        }
    }

    /**
     * Dropping the stored highlights as well keeps setupMap from replaying them on the next map.
     */
    private void removeObjectHighlights() {
        getArguments().remove(ARGUMENT_HIGHLIGHT_OPTIONS);
        map.clearHighlights();
    }

    /**
     * After a suspension, current holds the task's mode and next the mode to resume; both keys are
     * set to next before switching back. Example: navigation from SEARCH stored current MAP_ONLY
     * and next SEARCH, so on completion MAP_ONLY exits and SEARCH enters.
     */
    private void resumePreviousMapMode() {
        String current = Parcels.unwrap(getArguments().getParcelable(ARGUMENT_CURRENT_MAP_MODE));
        String next = Parcels.unwrap(getArguments().getParcelable(ARGUMENT_NEXT_MAP_MODE));
        getArguments().putParcelable(ARGUMENT_CURRENT_MAP_MODE, Parcels.wrap(next));
        getArguments().putParcelable(ARGUMENT_NEXT_MAP_MODE, Parcels.wrap(next));
        switchMapMode(current, next);
    }

    /**
     * Walks the whole stored icon map each time; a name the map already has only logs a warning,
     * so re-adding a name with another drawable does not replace the image on the current map.
     */
    private void runAddIconImageTask(HashMap<String, Integer> iconImageOptions) {
        for (Map.Entry<String, Integer> item : iconImageOptions.entrySet()) {
            String iconName = item.getKey();
            int drawableId = item.getValue();

            if (map.getImage(iconName) == null) {
                map.addImage(iconName, TintedDrawableBuilder.loadDrawable(getResources(), drawableId));
            } else {
                Logger.warn("iconName already added: " + iconName);
            }
        }
    }

    /**
     * Merges the new name into the stored map, where a repeated name replaces its drawable for
     * later replays, then applies the full map if a controller exists.
     */
    private void runAddIconImageTaskWhenPossible(@NonNull String iconName, @DrawableRes int drawableId) {
        // noinspection unchecked
        HashMap<String, Integer> options = (HashMap<String, Integer>)
                Parcels.unwrap(getArguments().getParcelable(ARGUMENT_ICON_IMAGE_OPTIONS));
        if (options == null) {
            options = new HashMap<>();
        }

        options.put(iconName, drawableId);

        getArguments().putParcelable(ARGUMENT_ICON_IMAGE_OPTIONS, Parcels.wrap(options));

        if (map != null) {
            runAddIconImageTask(options);
        }
    }

    /**
     * Chooses the first applicable path: a stored marker with the same refs gives the target and
     * floor directly, with SUCCESS right away; then natural orientation; then bounding-box zoom;
     * otherwise a POI lookup or fixed coordinates. Example: setCameraToObject("A12", "B1", 18, cb)
     * with a marker for A12/B1 moves straight to the marker and skips the bearing lookup.
     */
    private void runCameraTask(final CameraOptions options) {
        boolean usesMarkerInsteadOfPoi = false;
        // noinspection unchecked
        ArrayList<MapMarkerOptions> markerOptions = (ArrayList<MapMarkerOptions>)
                Parcels.unwrap(getArguments().getParcelable(ARGUMENT_MARKER_OPTIONS));
        if (markerOptions != null) {
            for (MapMarkerOptions markerOption : markerOptions) {
                SmartMapObject marker = markerOption.getMapObject();
                // With no localRef or buildingRef in the options the equals calls return false, so
                // plain coordinate requests never take the marker path.
                if (marker.getLocalRef().equals(options.getLocalRef())
                        && marker.getBuildingRef().equals(options.getBuildingRef())) {
                    usesMarkerInsteadOfPoi = true;
                    options.latitude(marker.getLatitude());
                    options.longitude(marker.getLongitude());
                    options.floorIndex(marker.getFloorIndex());
                    break;
                }
            }
        }

        if (usesMarkerInsteadOfPoi) {
            moveCameraToFixedCoordinates(options);
            invokeMapResponseCallback(options, "SUCCESS");
        } else if (options.isUpdateNaturalOrientation()) {
            loadAndExecute(MetaQuery.QueryType.BUILDINGS, options, createNaturalOrientationAction());
        } else if (options.isZoomToBoundingBox() && options.getBuildingRef() != null) {
            loadAndExecute(MetaQuery.QueryType.BUILDINGS, options, createZoomToBoundingBoxAction());
        } else {
            moveCameraToPoiOrFixedCoordinates(options);
        }
    }

    /**
     * Only the latest camera request is stored, replacing any earlier one; its callback hash
     * travels inside the options and is still found when setupMap replays it.
     */
    private void runCameraTaskWhenPossible(@NonNull final CameraOptions options) {
        getArguments().putParcelable(ARGUMENT_CAMERA_OPTIONS, Parcels.wrap(options));

        if (map != null) {
            runCameraTask(options);
        }
    }

    /**
     * Picks the first object with a non-empty localRef, which after getRenderedSmartMapObjects'
     * ordering is the first element whenever any named object was hit; with none it falls back to
     * the first unnamed one.
     */
    private void runDefaultMapClick(List<SmartMapObject> items) {
        if (items.isEmpty()) return;
        SmartMapObject chosen = null;
        for (SmartMapObject item : items) {
            if (item.getLocalRef() != null && !item.getLocalRef().isEmpty()) {
                chosen = item;
                break;
            }
        }
        if (chosen == null) {
            chosen = items.get(0);
            Logger.debug("Ambiguous selection. Choosing the first item: " + chosen);
        }
        runDefaultMapClickUserTask(chosen);
    }

    /**
     * Switches into USER_TASK mode, then hands the task to a runner that reports to the external
     * listener and to this fragment; onUserTaskResponse resumes the saved mode when the task ends.
     */
    private void runDefaultMapClickUserTask(InternalUserTask task) {
        suspendCurrentMapMode("USER_TASK");
        UserTaskNavigator navigator = new InternalTaskRunner(this, task, navigationListener);
        navigator.addListener(externalUserTaskListener);
        navigator.addListener(this);
        userTaskController.setTask(task, navigator);
    }

    /**
     * Fetches every POI without keyword or filter and matches the properties locally in
     * getMetaFeatureByProperties.
     */
    private void runGetMapObjectByPropertiesTask(
            @NonNull final HashMap<String, Object> map,
            @NonNull final MapObjectCallback callback) {
        Context context = getContext();
        MetaQuery metaQuery = new MetaQuery.Builder(context, MetaQuery.QueryType.POINTS_OF_INTEREST).build();
        MetaQueryCache.query(metaQuery, response -> deliverMetaFeatureByProperties(map, callback, response));
    }

    /**
     * STATIC objects are looked up with a POI query, while any other type, including null, is
     * searched only among the stored markers; a missing marker list and a list without a match
     * both answer OBJECT_NOT_FOUND.
     */
    private void runGetMapObjectTask(
            @NonNull String localRef, @NonNull String buildingRef,
            @NonNull String type, @NonNull final MapObjectCallback callback) {

        if ("STATIC".equals(type)) {
            Context context = getContext();
            MetaQuery metaQuery = new MetaQuery.Builder(context, MetaQuery.QueryType.POINTS_OF_INTEREST)
                    .setKeyword(buildingRef)
                    .setFilter(localRef)
                    .build();
            MetaQueryCache.query(metaQuery, response -> deliverMapObject(callback, type, response));
        } else {
            // noinspection unchecked
            ArrayList<MapMarkerOptions> markerOptions = (ArrayList<MapMarkerOptions>)
                    Parcels.unwrap(getArguments().getParcelable(ARGUMENT_MARKER_OPTIONS));
            if (markerOptions != null) {
                for (MapMarkerOptions markerOption : markerOptions) {
                    final SmartMapObject marker = markerOption.getMapObject();
                    if (marker.getBuildingRef().equals(buildingRef) && marker.getLocalRef().equals(localRef)) {
                        callback.onResponse(markerOption.getMapObject(), "SUCCESS");
                        return;
                    }
                }

                callback.onResponse(null, "OBJECT_NOT_FOUND");
            } else {
                callback.onResponse(null, "OBJECT_NOT_FOUND");
            }
        }
    }

    /**
     * Highlights accumulate without duplicate checks; updateHighlightLayer then re-highlights
     * every stored entry, not just the new one.
     */
    private void runHighlightTaskWhenPossible(@NonNull HighlightOptions options) {
        // noinspection unchecked
        ArrayList<HighlightOptions> highlightsOptions = (ArrayList<HighlightOptions>)
                Parcels.unwrap(getArguments().getParcelable(ARGUMENT_HIGHLIGHT_OPTIONS));
        if (highlightsOptions == null) {
            highlightsOptions = new ArrayList<>();
        }

        highlightsOptions.add(options);

        getArguments().putParcelable(ARGUMENT_HIGHLIGHT_OPTIONS, Parcels.wrap(highlightsOptions));

        if (map != null) {
            updateHighlightLayer();
        }
    }

    /**
     * The pair is always stored; while a task is busy nothing switches, and when the task ends
     * resumePreviousMapMode switches to the requested mode instead of the one saved before the
     * task.
     */
    private void runMapModeTaskWhenPossible(String current, String desired) {
        getArguments().putParcelable(ARGUMENT_CURRENT_MAP_MODE, Parcels.wrap(current));
        getArguments().putParcelable(ARGUMENT_NEXT_MAP_MODE, Parcels.wrap(desired));

        if (map != null && !userTaskController.isBusy()) {
            switchMapMode(current, desired);
        }
    }

    private void runMarkerTaskWhenPossible(@NonNull MapMarkerOptions markerOptions) {
        List<MapMarkerOptions> list = new ArrayList<>();
        list.add(markerOptions);
        runMarkerTaskWhenPossible(list);
    }

    /**
     * Marks each new marker as MARKER, removes any stored marker with the same refs and appends
     * the new one: stored [A, B] plus A' with A's refs becomes [B, A'].
     */
    private void runMarkerTaskWhenPossible(@NonNull List<MapMarkerOptions> markerOptions) {
        // noinspection unchecked
        ArrayList<MapMarkerOptions> markersOptions = (ArrayList<MapMarkerOptions>)
                Parcels.unwrap(getArguments().getParcelable(ARGUMENT_MARKER_OPTIONS));
        if (markersOptions == null) {
            markersOptions = new ArrayList<>();
        }

        for (MapMarkerOptions mapMarkerOptions : markerOptions) {
            //mark it from now on as marker
            mapMarkerOptions.getMapObject().setSource("MARKER");
            // find and remove duplicate
            Iterator<MapMarkerOptions> iterator = markersOptions.iterator();
            while (iterator.hasNext()) {
                MapMarkerOptions existent = iterator.next();
                if (equals(existent.getMapObject(), mapMarkerOptions.getMapObject())) {
                    Logger.debug("[ SMART ]", "replacing duplicate: " + mapMarkerOptions);
                    iterator.remove();
                }
            }

            markersOptions.add(mapMarkerOptions);
        }

        getArguments().putParcelable(ARGUMENT_MARKER_OPTIONS, Parcels.wrap(markersOptions));
        if (map != null) {
            updateMarkerLayer();
        }
    }

    /**
     * Navigation runs in MAP_ONLY mode, which turns off default clicks until the task ends.
     */
    private void runNavigationTask(@NonNull NavigationUserTask userTask) {
        suspendCurrentMapMode("MAP_ONLY");
        UserTaskNavigator navigator = new NavigationTaskRunner(this, userTask, navigationListener);
        navigator.addListener(externalUserTaskListener);
        navigator.addListener(this);
        userTaskController.setTask(userTask, navigator);
    }

    /**
     * The stored task lets setupMap start it on a map that does not exist yet.
     */
    private void runNavigationTaskWhenPossible(@NonNull final NavigationUserTask userTask) {
        getArguments().putParcelable(ARGUMENT_NAVIGATION_TASK, Parcels.wrap(userTask));
        if (map != null) {
            runNavigationTask(userTask);
        }
    }

    /**
     * Stores the task even when called from setupMap's replay, and only builds a runner once a
     * controller exists, so a request made before setup starts later.
     */
    private void runPoiSelectionTask(POISelectionUserTask userTask) {
        getArguments().putParcelable(ARGUMENT_POI_TASK, Parcels.wrap(userTask));

        if (map != null) {
            suspendCurrentMapMode("MAP_ONLY");
            UserTaskNavigator runner = new PoiTaskRunner(this, userTask);
            runner.addListener(externalUserTaskListener);
            runner.addListener(this);
            userTaskController.setTask(userTask, runner);
        }
    }

    /**
     * Looks up the POI synchronously through the data provider, treating a QueryException as no
     * result; the first feature becomes an InternalUserTask passed to startUserTask, which applies
     * the busy rules.
     */
    private void runSelectionTask(final @NonNull SmartMapObject object) {
        removeSelectionIfAny();
        addMarker(object);

        List<VenueFeature> features;
        try {
            Context context = getContext();
            features = GeoJsonStore.getDataProvider().findAll(
                    new MetaQuery.Builder(context, MetaQuery.QueryType.POINTS_OF_INTEREST)
                            .setKeyword(object.getBuildingRef())
                            .setFilter(object.getLocalRef())
                            .build()
            );
        } catch (QueryException e) {
            features = new ArrayList<>();
        }

        if (!features.isEmpty()) {
            VenueFeature feature = features.get(0);
            InternalUserTask userTask = new InternalUserTask(object, VenueMapper.convert(feature));
            startUserTask(userTask);
        } else {
            Logger.warn("Could not select " + object);
        }
    }

    private void runSelectionTaskWhenPossible(SmartMapObject object) {
        // The earlier selection's marker goes before the new object takes its place in the arguments.
        removeSelectionIfAny();
        getArguments().putParcelable(ARGUMENT_SELECTION_OPTIONS, Parcels.wrap(object));

        if (map != null) {
            runSelectionTask(object);
        }
    }

    /**
     * Three outcomes: the source exists and is GeoJSON (data replaced, source refreshed, SUCCESS);
     * it exists with another type (NOT_SUPPORTED); no source with that id (OBJECT_NOT_FOUND).
     */
    private void runSetGeoJsonTask(SetGeoJsonOptions options) {
        final String sourceId = options.getSourceId();
        if (map.hasSource(sourceId)) {
            Source source = map.getSource(sourceId);
            if (source instanceof GeoJsonSource) {
                ((GeoJsonSource) source).setGeoJson(options.getGeoJsonAsString());
                NavigationMapHelper.refreshSource(map, sourceId, true);
                invokeMapResponseCallback(options, "SUCCESS");
            } else {
                invokeMapResponseCallback(options, "NOT_SUPPORTED");
            }
        } else {
            invokeMapResponseCallback(options, "OBJECT_NOT_FOUND");
        }
    }

    private void runSetGeoJsonTaskWhenPossible(SetGeoJsonOptions options) {
        getArguments().putParcelable(ARGUMENT_SET_GEOJSON_OPTIONS, Parcels.wrap(options));

        if (map != null) {
            runSetGeoJsonTask(options);
        }
    }

    /**
     * The cast picks the LiveObjectsCallback overload for the null that clears the live-object
     * callback.
     */
    private void runSetLiveConfigurationTask() {
        if (LiveManager.getInstance().isEnabled()) {
            listenLiveUserStatusUpdates();
        } else {
            map.setLiveObjectsCallback((LiveObjectsCallback) null);
        }
    }

    private void runSetPaddingTask(@NonNull final List<Integer> paddingProperties) {
        mapView.setPaddingArray(ToStringHelper.toIntArray(paddingProperties));
    }

    /**
     * The stored flag defaults to false, so without a stored true the search sheet is hidden.
     */
    private void runSetSearchBottomSheetTask() {
        boolean shown = getArguments().getBoolean(ARGUMENT_SEARCH_BOTTOM_SHEET_STATE, false);
        if (shown) {
            mapView.setRequest(createSearchBottomSheetOptions());
        } else {
            mapView.setRequestVisible(false);
        }
    }

    /**
     * Both steps may run: the initial location is set first, and when bounds are configured the
     * bounds move afterwards decides the final view; only the first bound latitude is checked for
     * NaN.
     */
    private void setCameraPositionByViewProperties() {
        SdkConfig config = SdkConfig.getInstance();
        if (config.getInitialLocation() != null) {
            map.setCameraLocation(config.getInitialLocation(), config.getInitialZoom());
        }

        // check boundaries
        if (!Double.isNaN(config.getBoundsLat1())) {
            final LatLngBounds bounds = new LatLngBounds.Builder()
                    .include(new LatLng(config.getBoundsLat1(), config.getBoundsLng1()))
                    .include(new LatLng(config.getBoundsLat2(), config.getBoundsLng2()))
                    .build();

            // Padding uses the X value for left and right and the Y value for top and bottom.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,
                    config.getBoundsPaddingX(), config.getBoundsPaddingY(),
                    config.getBoundsPaddingX(), config.getBoundsPaddingY()));
        } else {
            Logger.warn("invalid view property boundaries");
        }
    }

    /**
     * Selects the requested floor before moving; animated moves take 1500 ms, and otherwise the
     * position is set directly.
     */
    private void setOrAnimateCamera(CameraOptions options, final CameraPosition.Builder builder) {
        changeLevelOnCameraUpdate(options);
        if (options.isAnimate()) {
            map.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()), 1500);
        } else {
            map.setCameraPosition(builder.build());
        }
    }

    /**
     * A disabled settings button is dimmed to 20% opacity and restored to full opacity when
     * enabled again.
     */
    private void setSettingsButtonEnabled(boolean enabled) {
        View root = getMapView();
        ImageView settingsButton = root.findViewById(R.id.settings_button);
        settingsButton.setEnabled(enabled);
        if (enabled) {
            settingsButton.setAlpha(1.0f);
        } else {
            settingsButton.setAlpha(0.2f);
        }
    }

    /**
     * Camera bounds need a non-NaN first latitude; the minimum and maximum zoom are checked and
     * applied independently of the bounds.
     */
    private void setViewLimits() {
        SdkConfig config = SdkConfig.getInstance();

        // check boundaries
        if (!Double.isNaN(config.getViewLimitLat1())) {
            final LatLngBounds bounds = new LatLngBounds.Builder()
                    .include(new LatLng(config.getViewLimitLat1(), config.getViewLimitLng1()))
                    .include(new LatLng(config.getViewLimitLat2(), config.getViewLimitLng2()))
                    .build();

            map.setCameraBounds(bounds);
        } else {
            Logger.error("invalid view limit boundaries");
        }

        if (!Double.isNaN(config.getMinZoom())) {
            map.setMinZoom(config.getMinZoom());
        }

        if (!Double.isNaN(config.getMaxZoom())) {
            map.setMaxZoom(config.getMaxZoom());
        }
    }

    private void showSearchBottomSheet(boolean visible) {
        getArguments().putBoolean(ARGUMENT_SEARCH_BOTTOM_SHEET_STATE, visible);

        if (map != null) {
            runSetSearchBottomSheetTask();
        }
    }

    /**
     * The previous mode is written to next only after switchMapMode, because that call writes the
     * new mode into both keys. Example: from SEARCH, suspend("USER_TASK") leaves current USER_TASK
     * and next SEARCH.
     */
    private void suspendCurrentMapMode(String nextMode) {
        String current = Parcels.unwrap(getArguments().getParcelable(ARGUMENT_CURRENT_MAP_MODE));
        getArguments().putParcelable(ARGUMENT_CURRENT_MAP_MODE, Parcels.wrap(nextMode));
        switchMapMode(current, nextMode);
        getArguments().putParcelable(ARGUMENT_NEXT_MAP_MODE, Parcels.wrap(current));
    }

    /**
     * Exit runs before enter so the entering mode's value of handleDefaultOnMapClicks wins; for
     * SEARCH to MAP_ONLY both steps set it to false, and for STATIC to SEARCH gestures come back
     * before the sheet is shown.
     */
    private void switchMapMode(String previous, String next) {
        Logger.debug("switch MapMode: " + previous + " --> " + next);
        createMapModeSwitch(previous).exit();
        createMapModeSwitch(next).enter();
        getArguments().putParcelable(ARGUMENT_CURRENT_MAP_MODE, Parcels.wrap(next));
        getArguments().putParcelable(ARGUMENT_NEXT_MAP_MODE, Parcels.wrap(next));
    }

    /**
     * Passes through forbidden, neutral and allowed and turns any other string into unknown;
     * compareTo == 0 is plain equality, and a null status throws NullPointerException.
     */
    private static String toLiveObjectStatus(final String status) {
        if (status.compareTo("forbidden") == 0) {
            return "forbidden";
        } else if (status.compareTo("neutral") == 0) {
            return "neutral";
        } else {
            return status.compareTo("allowed") == 0 ? "allowed" : "unknown";
        }
    }

    /**
     * Any exception from unregistering, such as for a receiver that was never registered, is
     * swallowed.
     */
    private void unregisterBroadcastReceivers() {
        try {
            LocalBroadcastManager.getInstance(getContext())
                    .unregisterReceiver(configurationChangedBroadcastReceiver);
        } catch (Exception e) {
            // Ignore not registered cases
        }
    }

    private void updateHighlightLayer() {
        // noinspection unchecked
        ArrayList<HighlightOptions> highlights = (ArrayList<HighlightOptions>)
                Parcels.unwrap(getArguments().getParcelable(ARGUMENT_HIGHLIGHT_OPTIONS));

        if (highlights != null && !highlights.isEmpty()) {
            for (HighlightOptions highlight : highlights) {
                map.highlight(highlight.getLocalRef(), highlight.getBuildingRef());
            }
        }
    }

    /**
     * Rewrites the whole marker source from the stored list, or with an empty collection when no
     * list is stored, as after removeAllMarkers.
     */
    private void updateMarkerLayer() {
        Source source = map.getSource(SOURCE_ID_MARKER);
        if (source instanceof GeoJsonSource) {
            GeoJsonSource geoJsonSource = (GeoJsonSource) source;
            // noinspection unchecked
            ArrayList<MapMarkerOptions> markers = (ArrayList<MapMarkerOptions>)
                    Parcels.unwrap(getArguments().getParcelable(ARGUMENT_MARKER_OPTIONS));
            if (markers != null) {
                geoJsonSource.setGeoJson(MarkerFeatures.toFeatureCollection(markers));
            } else {
                geoJsonSource.setGeoJson(MarkerFeatures.emptyFeatureCollection());
            }
        } else {
            Logger.warn("Marker source does not exist!");
        }
    }

    /**
     * Registers a drawable as a custom marker image. The name can be used as a marker's iconImage.
     *
     * @param iconName    use this value as iconImage when adding a marker
     * @param drawableRef drawable resource of the image
     */
    @AnyThread
    public void addIconImage(String iconName, @DrawableRes int drawableRef) {
        runAddIconImageTaskWhenPossible(iconName, drawableRef);
    }

    /**
     * Add a marker with default values.
     *
     * @see #addMarkers(List, String, String, String, String)
     */
    @AnyThread
    public void addMarker(final SmartMapObject marker) {
        // The marker wraps a new SmartMapObject built from the caller's object, and that new
        // object is the one runMarkerTaskWhenPossible tags with the MARKER source.
        runMarkerTaskWhenPossible(new MapMarkerOptions()
                .smartMapObject(new SmartMapObject(marker)));
    }

    /**
     * Add markers with default style.
     *
     * @see #addMarkers(List, String, String, String, String)
     */
    @AnyThread
    public void addMarkers(List<SmartMapObject> markers) {
        List<MapMarkerOptions> list = new ArrayList<>();
        for (SmartMapObject marker : markers) {
            list.add(new MapMarkerOptions().smartMapObject(new SmartMapObject(marker)));
        }

        runMarkerTaskWhenPossible(list);
    }

    /**
     * Move the camera to a position, with visible animation.
     */
    @AnyThread
    public void animateCamera(double latitude, double longitude, double zoomLevel) {
        runCameraTaskWhenPossible(new CameraOptions()
                .latitude(latitude)
                .longitude(longitude)
                .zoomLevel(zoomLevel)
                .animate(true));
    }

    /**
     * Move the camera to a building, with visible animation.
     *
     * @param buildingRef Object to move to.
     * @param callback    Optional listener where results will be delivered.
     */
    @AnyThread
    public void animateCameraToBuildingRef(@NonNull String buildingRef, @Nullable MapResponseCallback callback) {
        // Both flags are set: runCameraTask takes the natural-orientation path, which fetches the
        // building's bearing and then fits its bounds, animating to the bounds first and applying
        // the bearing once that finishes.
        CameraOptions options = new CameraOptions()
                .buildingRef(buildingRef)
                .updateNaturalOrientation(true)
                .zoomToBoundingBox(true)
                .animate(true);
        registerOnCompletionCallback(options, callback);
        runCameraTaskWhenPossible(options);
    }

    /**
     * Move the camera to a POI, with visible animation.
     *
     * @param localRef    Object to move to.
     * @param buildingRef Object to move to.
     * @param zoomLevel   Zoom level at the new position
     * @param callback    Optional listener where results will be delivered.
     */
    @AnyThread
    public void animateCameraToObject(@NonNull String localRef, @NonNull String buildingRef,
                                      double zoomLevel, @Nullable MapResponseCallback callback) {
        // The natural-orientation path first sets the building's bearing and then, since both refs
        // are given, looks up the POI and animates to it at this zoom, unless a stored marker with
        // the same refs short-circuits the lookups.
        CameraOptions options = new CameraOptions()
                .localRef(localRef)
                .buildingRef(buildingRef)
                .zoomLevel(zoomLevel)
                .animate(true)
                .updateNaturalOrientation(true);
        registerOnCompletionCallback(options, callback);
        runCameraTaskWhenPossible(options);
    }

    /**
     * Cancel current user task, if any.
     */
    @AnyThread
    public void cancelCurrentUserTask() {
        userTaskController.cancel();
    }

    /**
     * Dropping the stored selection keeps it from being replayed by setupMap; the object's marker
     * is removed as well.
     */
    void cleanupInternalUserTask(SmartMapObject object) {
        getArguments().remove(ARGUMENT_SELECTION_OPTIONS);
        removeMarker(object);
    }

    /**
     * Current running UserTask, if any.
     */
    @AnyThread
    public @Nullable
    UserTask getCurrentUserTask() {
        return userTaskController.getTask();
    }

    /**
     * Get a map object by its refs and type.
     */
    public void getMapObject(
            @NonNull final String localRef, @NonNull final String buildingRef,
            final String type, @NonNull final MapObjectCallback callback) {

        // The annotation is not enforced at run time, so a null callback is caught here and
        // results are dropped with a warning.
        if (callback == null) {
            Logger.warn("getMapObject() has no valid callback; nowhere to deliver results.");
            return;
        }

        if (getContext() != null) {
            runGetMapObjectTask(localRef, buildingRef, type, callback);
        } else {
            // Without a context the request is posted once to the handler; the posted call runs
            // the task directly without checking the context again.
            handler.post(() -> getMapObjectOnContext(localRef, buildingRef, type, callback));
        }
    }

    /**
     * Get a Map Object by custom parameters.
     */
    public void getMapObjectByProperties(
            @NonNull final HashMap<String, Object> map, @NonNull final MapObjectCallback callback) {

        if (callback == null) {
            Logger.warn("getMapObjectByProperties() has no valid callback; nowhere to deliver results.");
            return;
        }

        if (getContext() != null) {
            runGetMapObjectByPropertiesTask(map, callback);
        } else {
            handler.post(() -> getMapObjectByPropertiesOnContext(map, callback));
        }
    }

    @NonNull
    protected FenrelioMapView getMapView() {
        return mapView;
    }

    @AnyThread
    public int[] getWidgetPadding() {
        return mapView.getMapPadding();
    }

    /**
     * Listeners are taken from the host context first and the parent fragment second, so a parent
     * implementing an interface replaces the activity's one, and either replaces a listener
     * assigned earlier through a setter.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MapEventListener) {
            mapEventListener = (MapEventListener) context;
        }

        if (context instanceof NavigationEventListener) {
            navigationListener = (NavigationEventListener) context;
        }

        if (context instanceof FenceEventListener) {
            fenceEventListener = (FenceEventListener) context;
        }

        if (context instanceof UserTaskListener) {
            externalUserTaskListener = (UserTaskListener) context;
        }

        if (context instanceof ViewStatusListener) {
            viewStatusListener = (ViewStatusListener) context;
        }

        if (context instanceof LiveObjectListener) {
            liveObjectListener = (LiveObjectListener) context;
        }

        //Fragment can also implement the listeners
        if (getParentFragment() instanceof MapEventListener) {
            mapEventListener = (MapEventListener) getParentFragment();
        }

        if (getParentFragment() instanceof NavigationEventListener) {
            navigationListener = (NavigationEventListener) getParentFragment();
        }

        if (getParentFragment() instanceof FenceEventListener) {
            fenceEventListener = (FenceEventListener) getParentFragment();
        }

        if (getParentFragment() instanceof UserTaskListener) {
            externalUserTaskListener = (UserTaskListener) getParentFragment();
        }

        if (getParentFragment() instanceof ViewStatusListener) {
            viewStatusListener = (ViewStatusListener) getParentFragment();
        }

        if (getParentFragment() instanceof LiveObjectListener) {
            liveObjectListener = (LiveObjectListener) getParentFragment();
        }
    }

    /**
     * Passes a back press to the map view.
     *
     * @return the map view's result for the back press
     */
    public boolean onBackPressed() {
        return mapView.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mapbox is set up here, before onCreateView builds the map view.
        FenrelioClient.initMapbox(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        MapViewOptions mapViewOptions = getArguments().getParcelable("fenrelio-map-options");
        mapView = new FenrelioMapView(inflater.getContext(), mapViewOptions);
        return mapView;
    }

    /**
     * Clearing map makes later requests store-only, and removing handler work drops pending
     * deferred lookups and selections; the sheet receiver is handled separately in onStop.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mapView != null) {
            mapView.onDestroy();
        }

        unregisterBroadcastReceivers();
        handler.removeCallbacksAndMessages(null);

        if (fenceEventListener != null) {
            SmartGeofenceManager.removeListener(fenceEventListener);
        }

        if (blueDotListener != null) {
            SmartSdk.removeListener(blueDotListener);
        }

        // A new view creates a new controller, and setupMap replays the stored arguments onto it.
        map = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        // Sheet events are only delivered between onStart and onStop, matching the registration in
        // onStop.
        super.onStart();
        mapView.onStart();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(sheetAttachedReceiver,
                new IntentFilter("com.fenrelio.sdk.MAP_WIDGET_EVENT_BOTTOMSHEET_ATTACHED"));
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(sheetAttachedReceiver);
    }

    /**
     * The fragment is added as a listener to every task runner; a terminal response (CANCELLED,
     * COMPLETED, ERROR) re-enables the settings button, clears the task and resumes the saved
     * mode, and any other response keeps the button disabled while the task runs.
     */
    @Override
    public void onUserTaskResponse(UserTask userTask, String response) {
        if (response.equals("CANCELLED")
                || response.equals("COMPLETED")
                || response.equals("ERROR")) {
            setSettingsButtonEnabled(true);
            userTaskController.clearTask();
            resumePreviousMapMode();
        } else {
            setSettingsButtonEnabled(false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mapView.onCreate(savedInstanceState);

        // One receiver is registered under two filters; unregisterBroadcastReceivers removes it
        // with a single call, which removes both registrations.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(configurationChangedBroadcastReceiver,
                new IntentFilter("com.fenrelio.smart.BROADCAST_LIVE_LOGIN"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(configurationChangedBroadcastReceiver,
                new IntentFilter("com.fenrelio.smart.BROADCAST_LIVE_LOGOUT"));

        // Map loading starts last, after the receivers are in place; setupMap runs when the
        // controller arrives.
        onMapViewReady();
    }

    /**
     * Remove all programmatically added markers.
     *
     * @see #addMarker(SmartMapObject)
     * @see #addMarker(SmartMapObject, String, String, String, String)
     * @see #addMarkers(List)
     * @see #addMarkers(List, String, String, String, String)
     */
    @AnyThread
    public void removeAllMarkers() {
        // Removing the key also keeps setupMap from replaying any markers.
        getArguments().remove(ARGUMENT_MARKER_OPTIONS);
        if (map != null) {
            updateMarkerLayer();
        }
    }

    /**
     * Remove an added marker.
     */
    @AnyThread
    public void removeMarker(final SmartMapObject object) {
        List<SmartMapObject> list = new ArrayList<>();
        list.add(object);
        removeMarkers(list);
    }

    /**
     * Remove added markers.
     */
    @AnyThread
    public void removeMarkers(final List<SmartMapObject> objects) {
        // noinspection unchecked
        ArrayList<MapMarkerOptions> markersOptions = (ArrayList<MapMarkerOptions>)
                Parcels.unwrap(getArguments().getParcelable(ARGUMENT_MARKER_OPTIONS));
        if (markersOptions != null) {
            Iterator<MapMarkerOptions> iterator = markersOptions.iterator();
            while (iterator.hasNext()) {
                if (iterator.hasNext()) {
                    SmartMapObject object = iterator.next().getMapObject();
                    for (SmartMapObject item : objects) {
                        if (equals(object, item)) {
                            iterator.remove();
                            break;
                        }
                    }
                }
            }

            if (map != null) {
                updateMarkerLayer();
            }
        }
    }

    /**
     * Removes the selection's marker and the stored selection together, so the marker layer and
     * the replayed state stay in step.
     */
    void removeSelectionIfAny() {
        SmartMapObject selection = Parcels.unwrap(
                getArguments().getParcelable(ARGUMENT_SELECTION_OPTIONS));

        if (selection != null) {
            removeMarker(selection);
            getArguments().remove(ARGUMENT_SELECTION_OPTIONS);
        }
    }

    /**
     * Select a POI.
     */
    @AnyThread
    public void selectMapObject(final String localRef, final String buildingRef) {
        // The busy check happens when the call is made, not when the posted query runs; the query
        // method takes the building ref first.
        if (!userTaskController.isBusy()) {
            handler.post(() -> queryAndSelectMapObject(buildingRef, localRef));
        } else {
            Logger.debug("[ SMART ]", "selectMapObject() cannot interrupt current UserTask: "
                    + userTaskController.getTask());
        }

    }

    /**
     * Move the camera to a fixed position without an animation.
     *
     * @param lat       The center of the new camera position.
     * @param lng       The center of the new camera position
     * @param zoomLevel Zoom level at the new position
     */
    @AnyThread
    public void setCamera(double lat, double lng, double zoomLevel) {
        runCameraTaskWhenPossible(new CameraOptions().latitude(lat).longitude(lng).zoomLevel(zoomLevel));
    }

    /**
     * Move the camera to a building; without an animation.
     *
     * @param buildingRef Building ref.
     * @param callback    Optional listener where results will be delivered.
     */
    @AnyThread
    public void setCameraToBuildingRef(@NonNull String buildingRef, @Nullable MapResponseCallback callback) {
        CameraOptions options = new CameraOptions()
                .buildingRef(buildingRef)
                .updateNaturalOrientation(true)
                .zoomToBoundingBox(true);
        registerOnCompletionCallback(options, callback);
        runCameraTaskWhenPossible(options);
    }

    /**
     * Move the camera to a POI; without an animation.
     *
     * @param localRef    POI ref.
     * @param buildingRef Building ref.
     * @param zoomLevel   Zoom level at the new position
     * @param callback    Optional listener where results will be delivered.
     */
    @AnyThread
    public void setCameraToObject(@NonNull String localRef, @NonNull String buildingRef,
                                  double zoomLevel, @Nullable MapResponseCallback callback) {
        CameraOptions options = new CameraOptions()
                .localRef(localRef)
                .buildingRef(buildingRef)
                .zoomLevel(zoomLevel)
                .updateNaturalOrientation(true);
        registerOnCompletionCallback(options, callback);
        runCameraTaskWhenPossible(options);
    }

    /**
     * Event source for Geofence triggers.
     */
    @AnyThread
    public void setFenceEventListener(@Nullable FenceEventListener fenceEventListener) {
        this.fenceEventListener = fenceEventListener;
    }

    /**
     * Set GeoJson data to layers.
     */
    @AnyThread
    public void setGeoJson(@NonNull String sourceId, JSONObject geoJson,
                           @Nullable MapResponseCallback callback) {
        // A null source id is answered with NOT_SUPPORTED right away when a callback is given,
        // without storing any options.
        if (sourceId == null && callback != null) {
            callback.onResponse("NOT_SUPPORTED");
            return;
        }

        SetGeoJsonOptions options = new SetGeoJsonOptions(geoJson, sourceId);
        if (callback != null) {
            registerOnCompletionCallback(options, callback);
        }

        runSetGeoJsonTaskWhenPossible(options);
    }

    /**
     * Set information about live objects on map.
     */
    public void setLiveObjectInfo(final String id, final String name, final String status) {
        // Unlike most setters this request is not stored, so it is dropped when no map exists yet.
        if (map != null) {
            map.updateLiveObject(id, name, status);
        }
    }

    /**
     * Event source for live objects.
     */
    @AnyThread
    public void setLiveObjectListener(@Nullable LiveObjectListener liveObjectListener) {
        this.liveObjectListener = liveObjectListener;
    }

    /**
     * The events to know when map is ready, selected floor changed, user floor changed, point click.
     */
    @AnyThread
    public void setMapEventListener(@Nullable MapEventListener listener) {
        this.mapEventListener = listener;
    }

    /**
     * Switch map mode, can interfere with currently running tasks.
     */
    @AnyThread
    public void setMapMode(String desired) {
        // Reads the stored current mode; asking for the mode already current does nothing, and a
        // null desired mode throws NullPointerException.
        String current = Parcels.unwrap(getArguments().getParcelable(ARGUMENT_CURRENT_MAP_MODE));
        if (!desired.equals(current)) {
            runMapModeTaskWhenPossible(current, desired);
        }
    }

    /**
     * Event source for navigation events.
     */
    @AnyThread
    public void setNavigationEventListener(@Nullable NavigationEventListener listener) {
        this.navigationListener = listener;
    }

    /**
     * Listener for UserTask responses.
     */
    @AnyThread
    public void setUserTaskListener(@Nullable UserTaskListener smartMapViewListener) {
        this.externalUserTaskListener = smartMapViewListener;
    }

    /**
     * View events.
     */
    @AnyThread
    public void setViewStatusListener(@Nullable ViewStatusListener listener) {
        this.viewStatusListener = listener;
    }

    /**
     * Start a task like POI selection or navigation.
     * Can interfere with currently running UserTask.
     *
     * @see NavigationUserTask
     * @see POISelectionUserTask
     */
    @AnyThread
    public void startUserTask(@NonNull UserTask userTask) {
        // Navigation and POI tasks are refused with BUSY while any task runs; an internal
        // selection may replace a running internal task but not another kind; any other task type
        // gets UNSUPPORTED, and nothing is reported when no external listener is set.
        if (userTask instanceof NavigationUserTask) {
            NavigationUserTask navigationTask = (NavigationUserTask) userTask;
            if (!userTaskController.isBusy()) {
                runNavigationTaskWhenPossible(navigationTask);
            } else {
                if (externalUserTaskListener != null) {
                    externalUserTaskListener.onUserTaskResponse(userTask, "BUSY");
                }
            }
        } else if (userTask instanceof POISelectionUserTask) {
            POISelectionUserTask poiTask = (POISelectionUserTask) userTask;
            if (!userTaskController.isBusy()) {
                runPoiSelectionTask(poiTask);
            } else {
                if (externalUserTaskListener != null) {
                    externalUserTaskListener.onUserTaskResponse(userTask, "BUSY");
                }
            }
        } else if (userTask instanceof InternalUserTask) {
            InternalUserTask internalUserTask = (InternalUserTask) userTask;
            if (!userTaskController.isBusy()) {
                runDefaultMapClickUserTask(internalUserTask);
            } else if (userTaskController.getTask() instanceof InternalUserTask) {
                // Replacing keeps the current runner and mode, so a new tap-selection takes over
                // the running selection without leaving USER_TASK mode.
                userTaskController.replaceTask(userTask);
            } else {
                if (externalUserTaskListener != null) {
                    externalUserTaskListener.onUserTaskResponse(userTask, "BUSY");
                }
            }
        } else {
            Logger.warn("Unsupported UserTask: " + userTask);
            if (externalUserTaskListener != null) {
                externalUserTaskListener.onUserTaskResponse(userTask, "UNSUPPORTED");
            }
        }
    }

    /**
     * Swaps the stored selection and its marker for the new object in one step, removing the old
     * marker before storing and adding the new one.
     */
    void updateInternalTaskMarker(SmartMapObject selection) {
        removeSelectionIfAny();
        getArguments().putParcelable(ARGUMENT_SELECTION_OPTIONS, Parcels.wrap(selection));
        addMarker(selection);
    }

    /**
     * Add a marker with custom style.
     *
     * @param object        Contains required coordinates and floor data.
     * @param layout        marker layout
     * @param iconImage     key of iconImage
     * @param textColor     text color
     * @param textHaloColor text halo color
     */

    public void addMarker(final SmartMapObject object,
                          final String layout,
                          final String iconImage,
                          final String textColor,
                          final String textHaloColor) {
        // Same flow as the default addMarker, with the style values stored on the marker options
        // for the marker layer.
        runMarkerTaskWhenPossible(new MapMarkerOptions()
                .smartMapObject(new SmartMapObject(object))
                .layout(layout)
                .iconImage(iconImage)
                .textColor(textColor)
                .textHaloColor(textHaloColor));
    }

    private void highlightObject(SmartMapObject object) {
        HighlightOptions options = new HighlightOptions()
                .localRef(object.getLocalRef())
                .buildingRef(object.getBuildingRef());

        runHighlightTaskWhenPossible(options);
    }

    /**
     * Looks up the tapped object's POI synchronously and passes it to startUserTask, so a tap
     * during an internal selection replaces that selection and a tap during navigation is answered
     * with BUSY.
     */
    private void runDefaultMapClickUserTask(SmartMapObject object) {
        List<VenueFeature> pois;

        Context context = getContext();
        try {
            pois = GeoJsonStore.getDataProvider().findAll(
                    new MetaQuery.Builder(context, MetaQuery.QueryType.POINTS_OF_INTEREST)
                            .setKeyword(object.getBuildingRef())
                            .setFilter(object.getLocalRef())
                            .build()
            );
        } catch (QueryException e) {
            pois = new ArrayList<>();
        }

        if (!pois.isEmpty()) {
            VenueFeature poi = pois.get(0);
            startUserTask(new InternalUserTask(object, VenueMapper.convert(poi)));
        } else {
            Logger.warn("Could not select " + object);
        }
    }

    /**
     * Same 1500 ms duration and floor selection as the position-builder variant, but for a
     * prepared CameraUpdate.
     */
    private void setOrAnimateCamera(CameraOptions options, CameraUpdate update) {
        changeLevelOnCameraUpdate(options);
        if (options.isAnimate()) {
            map.animateCamera(update, 1500);
        } else {
            map.moveCamera(update);
        }
    }

    public void setCamera(double latitude, double longitude, double zoomLevel, double bearing, double pitch) {
        runCameraTaskWhenPossible(new CameraOptions()
                .latitude(latitude)
                .longitude(longitude)
                .zoomLevel(zoomLevel)
                .bearing(bearing)
                .pitch(pitch));
    }

    public void animateCamera(double latitude, double longitude, double zoomLevel, double bearing, double pitch) {
        runCameraTaskWhenPossible(new CameraOptions()
                .latitude(latitude)
                .longitude(longitude)
                .zoomLevel(zoomLevel)
                .bearing(bearing)
                .pitch(pitch)
                .animate(true));
    }

    /**
     * Values are stored in left, top, right, bottom order and replayed by setupMap when the map is
     * not ready yet.
     */
    public void setWidgetPadding(int left, int top, int right, int bottom) {
        List<Integer> ints = ToStringHelper.toList(new int[]{left, top, right, bottom}, Integer.class);
        getArguments().putParcelable(ARGUMENT_MAP_PADDING, Parcels.wrap(ints));

        if (map != null) {
            runSetPaddingTask(ints);
        }
    }

    public void setWidgetPadding(int[] paddingArray) {
        // Uses the first four entries only; a shorter array throws ArrayIndexOutOfBoundsException.
        setWidgetPadding(paddingArray[0], paddingArray[1], paddingArray[2], paddingArray[3]);
    }

    /**
     * Move the camera to a position on a building floor, with visible animation.
     */
    @AnyThread
    public void animateCamera(double latitude, double longitude, double zoomLevel,
                              double bearing, double pitch, int floorIndex, String buildingRef) {
        // With a building ref and floor index but no localRef, runCameraTask skips the POI lookup
        // and moves to the coordinates after selecting that building's level.
        runCameraTaskWhenPossible(new CameraOptions()
                .latitude(latitude)
                .longitude(longitude)
                .zoomLevel(zoomLevel)
                .bearing(bearing)
                .pitch(pitch)
                .floorIndex(floorIndex)
                .buildingRef(buildingRef)
                .animate(true));
    }

    public void setCamera(double latitude, double longitude, double zoomLevel,
                          double bearing, double pitch, int floorIndex, String buildingRef) {
        runCameraTaskWhenPossible(new CameraOptions()
                .latitude(latitude)
                .longitude(longitude)
                .zoomLevel(zoomLevel)
                .bearing(bearing)
                .pitch(pitch)
                .floorIndex(floorIndex)
                .buildingRef(buildingRef));
    }

    /**
     * Every marker in the list gets the same layout, icon and colors.
     */
    public void addMarkers(List<SmartMapObject> smartMapObjects, String layout, String iconImage,
                           String textColor, String textHaloColor) {
        List<MapMarkerOptions> list = new ArrayList<>();
        for (SmartMapObject marker : smartMapObjects) {
            list.add(new MapMarkerOptions()
                    .smartMapObject(new SmartMapObject(marker))
                    .layout(layout)
                    .iconImage(iconImage)
                    .textColor(textColor)
                    .textHaloColor(textHaloColor));
        }

        runMarkerTaskWhenPossible(list);
    }

    /**
     * Select a POI.
     */
    @AnyThread
    public void selectMapObject(final SmartMapObject object) {
        // No busy check here; the lookup inside runSelectionTask ends in startUserTask, which
        // applies the busy rules.
        runSelectionTaskWhenPossible(object);
    }

    /**
     * Separates a failed query (NETWORK_ERROR) from an empty result (OBJECT_NOT_FOUND), so a
     * CameraAction always receives at least one feature.
     */
    private void deliverCameraResult(CameraOptions options, CameraAction action, ApiResponse response) {
        if (response.isSuccess()) {
            List<VenueFeature> features = response.getFeatures();
            if (features.isEmpty()) {
                invokeMapResponseCallback(options, "OBJECT_NOT_FOUND");
            } else {
                action.run(options, features);
            }
        } else {
            invokeMapResponseCallback(options, "NETWORK_ERROR");
        }
    }

    /**
     * Keeps the zoom, bearing and pitch from the options but targets the first POI and sets its
     * floor, so changeLevelOnCameraUpdate selects the POI's level before the move.
     */
    private void moveCameraToFirstPoi(CameraOptions options, List<VenueFeature> points) {
        final CameraPosition.Builder builder = createCameraPositionBuilder(options);
        VenueFeature firstPoint = points.get(0);
        LatLng target = new LatLng(firstPoint.getLatitude(), firstPoint.getLongitude());
        builder.target(target);

        // level is set before the camera moves
        options.floorIndex(firstPoint.getFloorIndex());

        setOrAnimateCamera(options, builder);
        invokeMapResponseCallback(options, "SUCCESS");
    }

    private void getMapObjectOnContext(
            @NonNull String localRef, @NonNull String buildingRef,
            String type, @NonNull MapObjectCallback callback) {
        runGetMapObjectTask(localRef, buildingRef, type, callback);
    }

    private void getMapObjectByPropertiesOnContext(
            @NonNull HashMap map, @NonNull MapObjectCallback callback) {
        runGetMapObjectByPropertiesTask(map, callback);
    }

    /**
     * The first feature becomes the result, with the requested type; an empty list answers
     * OBJECT_NOT_FOUND and a failed query NETWORK_ERROR.
     */
    private static void deliverMapObject(MapObjectCallback objectCallback,
                                         String type, ApiResponse response) {
        if (response.isSuccess()) {
            if (response.getFeatures().isEmpty()) {
                objectCallback.onResponse(null, "OBJECT_NOT_FOUND");
            } else {
                SmartMapObject mapObject = SmartMapObject.from(response.getFeatures().get(0), type);
                objectCallback.onResponse(mapObject, "SUCCESS");
            }
        } else {
            objectCallback.onResponse(null, "NETWORK_ERROR");
        }
    }

    /**
     * Here a failed query is also reported as OBJECT_NOT_FOUND, so callers cannot tell a network
     * failure from a missing match.
     */
    private void deliverMetaFeatureByProperties(HashMap<String, Object> map, MapObjectCallback objectCallback, ApiResponse response) {
        if (response.isSuccess()) {
            VenueFeature matchedFeature = getMetaFeatureByProperties(map, response.getFeatures());
            if (matchedFeature != null) {
                SmartMapObject mapObject = SmartMapObject.from(matchedFeature, "STATIC");
                objectCallback.onResponse(mapObject, "SUCCESS");
            } else {
                objectCallback.onResponse(null, "OBJECT_NOT_FOUND");
            }
        } else {
            objectCallback.onResponse(null, "OBJECT_NOT_FOUND");
        }
    }

    private void queryAndSelectMapObject(String buildingRef, String localRef) {
        Context context = getContext();
        MetaQuery metaQuery = new MetaQuery.Builder(context, MetaQuery.QueryType.POINTS_OF_INTEREST)
                .setKeyword(buildingRef)
                .setFilter(localRef)
                .build();
        MetaQueryCache.query(metaQuery, response -> selectFirstMapObjectResult(response));
    }

    /**
     * Only the first feature is selected; a successful query with no features does nothing and
     * logs nothing.
     */
    private void selectFirstMapObjectResult(ApiResponse response) {
        if (response.isSuccess()) {
            Iterator<VenueFeature> iterator = response.getFeatures().iterator();
            if (iterator.hasNext()) {
                VenueFeature feature = iterator.next();
                SmartMapObject object = SmartMapObject.from(feature, "STATIC");
                runSelectionTaskWhenPossible(object);
            }
        } else {
            Logger.warn("selectMapObject() failed: " + response.getError());
        }
    }

    /**
     * Builds a STATIC object carrying the result's properties; unless the listener intercepts it,
     * an internal selection task starts, subject to the busy rules in startUserTask.
     */
    private void handleSearchResultSelected(@Nullable PersonMarker info) {
        if (info == null) return;

        SmartMapObject object = SmartMapObject.from(info, "STATIC");
        object.setProperties(info.getProperties());
        final boolean intercepted = mapEventListener != null
                && mapEventListener.onSearchResultSelected(object);
        if (!intercepted) {
            startUserTask(new InternalUserTask(object, info));
        }
    }


    /**
     * Maps sheet ids 0 to 6 to view names, with ids 1 and 2 both giving NAVIGATION_VIEW; any other
     * id, including the -1 default, gives INVALID.
     */
    private static String toViewStatus(int sheetId) {
        if (sheetId == 0) {
            return "MAP_ONLY";
        } else if (sheetId == 1) {
            return "NAVIGATION_VIEW";
        } else if (sheetId == 2) {
            return "NAVIGATION_VIEW";
        } else if (sheetId == 3) {
            return "ERROR_VIEW";
        } else if (sheetId == 4) {
            return "SEARCH_VIEW";
        } else if (sheetId == 5) {
            return "CARD_VIEW";
        } else if (sheetId == 6) {
            return "SETTINGS_VIEW";
        }

        return "INVALID";
    }


    /**
     * USER_TASK mode keeps default clicks on while active and turns them off on exit, letting a
     * new tap replace the running internal selection.
     */
    private static class UserTaskMapMode extends MapModeSwitch {

        private final SmartMapFragment
                fragment;

        private UserTaskMapMode(SmartMapFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        void exit() {
            fragment.handleDefaultOnMapClicks = false;
        }

        @Override
        void enter() {
            fragment.handleDefaultOnMapClicks = true;
        }
    }

    /**
     * STATIC mode disables map gestures while active and re-enables them on exit.
     */
    private static class StaticMapMode extends MapModeSwitch {

        private final SmartMapFragment
                fragment;

        private StaticMapMode(SmartMapFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        void exit() {
            fragment.map.setGesturesEnabled(true);
        }

        @Override
        void enter() {
            fragment.map.setGesturesEnabled(false);
        }

    }

    /**
     * SEARCH mode shows the search sheet with default clicks on, and on exit hides the sheet and
     * turns the clicks off.
     */
    private static class SearchMapMode extends MapModeSwitch {

        private final SmartMapFragment
                fragment;

        private SearchMapMode(SmartMapFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        void exit() {
            fragment.showSearchBottomSheet(false);
            fragment.handleDefaultOnMapClicks = false;
        }

        @Override
        void enter() {
            fragment.showSearchBottomSheet(true);
            fragment.handleDefaultOnMapClicks = true;
        }

    }

    /**
     * MAP_ONLY mode turns default clicks off while active and back on on exit.
     */
    private static class MapOnlyMode extends MapModeSwitch {

        private final SmartMapFragment
                fragment;

        private MapOnlyMode(SmartMapFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        void exit() {
            fragment.handleDefaultOnMapClicks = true;
        }

        @Override
        void enter() {
            fragment.handleDefaultOnMapClicks = false;
        }

    }

    /**
     * Runs after a query succeeded with a non-empty list, so implementations may read the first
     * element directly.
     */
    private interface CameraAction {
        void run(CameraOptions options, List<VenueFeature> objects);
    }

    /**
     * Each switch changes only the fragment's state, so exit on a new instance undoes what enter
     * did on an earlier one.
     */
    private abstract static class MapModeSwitch {

        abstract void exit();

        abstract void enter();
    }

}
