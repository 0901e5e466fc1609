/*
 * Extends the Mapbox map view with a loading and error overlay, a bottom sheet, a
 * location-tracking button and route preview. The constructor inflates the tool views and
 * subscribes to the client's state observable. An SdkConfig arriving through update() or onCreate
 * passes a style-domain check, then StyleFileLoader, JsonFileLoader and MapServerController. When
 * both the style and a map listener exist, getMapAsync leads to setupMapController, which builds
 * the MapController and runs queued actions. Calls that need the controller before then wait in
 * pendingActions, and a null navigationProvider is the "not ready yet" test throughout.
 */
package com.fenrelio.smart;

import android.animation.Animator;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Map view with location tracking, bottom sheet, overlay and routing controls.
 * Extends {@link MapView} from Mapbox SDK.
 */
final class FenrelioMapView extends MapView implements Observer {

    /**
     * Work that setupMapController hands to the controller listener; it runs from onStyleLoaded,
     * once the controller has loaded its style.
     */
    private interface SetupCallback {
        void run();
    }

    /**
     * Client state observable; this view is added as an observer in initViews and removed in
     * onDestroy, so update() can fire even before onCreate.
     */
    private Observable mapStateObservable;

    private TextView debugTextView;
    /**
     * Created on the constructing thread and used for all deferred work: posted observer events,
     * the style-loaded map request and delayed status checks. onStop removes every callback queued
     * on it.
     */
    private Handler handler = new Handler();
    /**
     * Actions waiting for the map controller, run in insertion order by runPendingActions; null
     * when nothing is queued.
     */
    private List<Runnable> pendingActions = null;

    private MapViewOptions mapOptions = new MapViewOptions();

    /**
     * Null until setupMapController runs and again after onDestroy; every method that needs the
     * controller tests this first or queues its work.
     */
    private NavigationProvider navigationProvider;
    /**
     * Last camera and heading modes reported by the controller listener, kept so any device-status
     * change can redraw the navigate button for the current mode.
     */
    private MapController.CameraMode trackingMode = MapController.CameraMode.NORMAL;
    private MapController.HeadingMode compassMode = MapController.HeadingMode.NORMAL;
    /**
     * Guards applyStyle so only the first SdkConfig sets up buttons, reporter and style loading.
     */
    private boolean styleApplied = false;
    /**
     * Set by handleReadyStatus when client status is 5 and cleared in onStop; location updates and
     * north-up reports are ignored while it is false.
     */
    private boolean started = false;
    /**
     * Set by setMapListener. The map is requested only once this is set and styleLoader exists,
     * whichever of the two happens last.
     */
    private boolean mapRequested = false;

    /**
     * Holds the style URL and content that setupMapController passes to the controller; stopped
     * and nulled in onDestroy.
     */
    private MapServerController styleLoader = null;

    /**
     * Receives the controller once in onMapReady and is then cleared, so a listener is notified at
     * most once.
     */
    private MapListener mapListener = null;

    /**
     * Copied into the controller's gesture setting when the controller is created.
     */
    private boolean enabled = true;

    /**
     * Last status read from DeviceStatus; it picks the navigate button's icon, colour and click
     * action in updateStatusIcon.
     */
    private String deviceStatus = "com.fenrelio.sdk.DEVICE_STATUS_UNKNOWN";

    private TextView attributionView;
    private BottomSheetController sheetController = new BottomSheetController();
    private View controlsContainer;

    private ViewGroup overlayScreen;
    private FloatingActionButton navigateButton;
    private ImageButton settingsButton;
    private UserLocationView userLocationView;
    private LevelPickerView levelPicker;
    private OverlayController overlayController = null;

    /**
     * Handle of the enable-positioning dialog; refreshed in refreshStatus and set back to null by
     * either dismiss callback.
     */
    private PositioningDialogs.DialogHandle locationDialog = null;

    /**
     * Created on the first requestRoute after the map is ready and reused for every later route
     * call.
     */
    private RouteController navigationController = null;

    /**
     * When set and accept returns true for the current camera mode, a navigate-button click is
     * swallowed before the mode cycle runs.
     */
    private ModeFilter modeFilter;

    // compass
    private boolean autoRotate = true;

    /**
     * Reports through updateNorthUp; started only for heading mode with autoRotate on and stopped
     * on every heading change, on onStop and after each report.
     */
    private NorthUpHelper northUpHelper;
    /**
     * When null, a north-up report opens the compass calibration dialog instead.
     */
    private NorthUpHelper.Callback compassListener = null;

    /**
     * Its bottom padding follows the sheet's peek height in updatePadding.
     */
    private View logicalCenterView;
    private View compassView;

    // building of the last received location
    private String lastBuildingId = "";
    /**
     * Created in applyStyle only when the config's flags enable status reports; restarted in
     * handleReadyStatus and stopped in onStop.
     */
    private PeriodicReporter monitorReporter = null;
    private ViewGroup operationStatusContainer;

    /**
     * When false, no status icons are added, though icons can still be removed.
     */
    private boolean statusEnabled = true;

    /**
     * Target state of the last animateControls call, used so sheet callbacks start a fade only on
     * a real change.
     */
    private boolean controlsVisible = true;
    /**
     * Padding last passed to setMapPadding; updatePadding adds the sheet's peek height to the
     * bottom value before applying it.
     */
    private int paddingLeft = 0;
    private int paddingTop = 0;
    private int paddingRight = 0;
    private int paddingBottom = 0;

    /**
     * Mode values the navigate button cycles through, filled once in initViews. modeIndex holds
     * one of these values, not a list position, and nextModeIndex looks it up with indexOf.
     */
    private List<Integer> availableModes = new ArrayList<>();
    private int modeIndex = 0;

    /**
     * The Mapbox options come from the given MapViewOptions; initViews runs after super because it
     * inflates children into this view.
     */
    public FenrelioMapView(Context context, MapViewOptions options) {
        super(context, options.getMapboxOptions());

        this.mapOptions = options;

        initViews(getContext());
    }

    /**
     * A disabled settings button is dimmed to 20% opacity, and enabling restores full opacity.
     */
    void setSettingsEnabled(boolean enabled) {
        if(enabled) {
            settingsButton.setEnabled(true);
            settingsButton.setAlpha(1f);
        } else {
            settingsButton.setEnabled(false);
            settingsButton.setAlpha(.2f);
        }
    }

    /**
     * Bluetooth state and location-provider changes come through the app context. Permission
     * results and five SDK status actions come through LocalBroadcastManager, each status action
     * registering statusReceiver with its own filter. Called from onCreate and undone in
     * onDestroy.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);

        getContext().registerReceiver(systemStatusReceiver, filter);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(permissionReceiver, new IntentFilter("com.fenrelio.sdk.BROADCAST_PERMISSIONS_RESULT"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(statusReceiver, new IntentFilter("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(statusReceiver, new IntentFilter("com.fenrelio.sdk.STATUS_BLUETOOTH_STACK_FATAL_ERROR"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(statusReceiver, new IntentFilter("com.fenrelio.sdk.STATUS_LOCATION_NDD_DOWNLOAD_STARTED"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(statusReceiver, new IntentFilter("com.fenrelio.sdk.STATUS_LOCATION_NDD_DOWNLOAD_FINISHED"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(statusReceiver, new IntentFilter("com.fenrelio.sdk.STATUS_LOCATION_NO_VALID_EID"));
    }

    /**
     * One unregister call per receiver drops all its filters. Any exception is ignored; for
     * example, the system call throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    private void unregisterReceivers() {
        try {
            getContext().unregisterReceiver(systemStatusReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(permissionReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(statusReceiver);
        } catch (Exception e) {
            //NO-OP
        }
    }

    /**
     * Inflates the tools layout into this view, finds the child views, subscribes to client state
     * and builds the mode list. Overlays, location view and level picker start hidden.
     */
    private void initViews(Context context) {
        //inflate content view
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.fenrelio_map_tools, this, true);

        debugTextView = findViewById(R.id.sp_map_debug_textview);
        debugTextView.setVisibility(GONE);

        attributionView = findViewById(R.id.attribution);
        logicalCenterView = findViewById(R.id.sp_map_logical_center);

        settingsButton = findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(this::onSettingsClick);

        mapStateObservable = FenrelioClient.getInstance().getStateObservable();
        mapStateObservable.addObserver(this);

        // On API levels below 23 the info icon is loaded pre-tinted with the primary colour and
        // set as the attribution's top drawable.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Drawable infoDrawable = TintedDrawableBuilder.loadTintedDrawable(context.getResources(), R.drawable.sp_ic_info, R.color.colorPrimary);
            attributionView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, infoDrawable, null, null);
        }

        userLocationView = findViewById(R.id.fenrelio_map_user_location_view);
        userLocationView.setVisibility(GONE);

        levelPicker = findViewById(R.id.fenrelio_map_level_switcher);
        levelPicker.setFocusable(true);
        levelPicker.setVisibility(GONE);

        controlsContainer = findViewById(R.id.fenrelio_map_controls_container);
        compassView = findViewById(com.mapbox.mapboxsdk.R.id.compassView);
        ViewGroup externalButtons = findViewById(R.id.fenrelio_map_external_fabs);

        ViewGroup bottomSheet = findViewById(R.id.sp_bottom_sheet_frame);
        View topShadow = findViewById(R.id.bottomsheet_top_shadow);

        // The sheet frame and its top shadow are handed to the controller, which owns their
        // visibility from here on.
        sheetController.attach(bottomSheet, topShadow);

        navigateButton = findViewById(R.id.fenrelio_map_fab_navigate);

        overlayScreen = findViewById(R.id.sp_map_overlay_screen);

        // The overlay listener built here animates overlayScreen in and out, so overlay calls in
        // onCreate work before any map exists.
        overlayController = new OverlayController(getContext(), createOverlayListener());

        // tracking modes: 0 = none, 1 = follow position, 2 = heading
        availableModes.add(0);
        availableModes.add(1);

        // Heading mode 2 is offered only when NorthUpHelper reports support; modes 0 and 1 are
        // always listed.
        if(NorthUpHelper.isSupported(getContext())) {
            availableModes.add(2);
        }

        northUpHelper = new NorthUpHelper(getContext(), this::updateNorthUp);

        operationStatusContainer = findViewById(R.id.sp_map_operation_status_icon_container);
    }

    /* Private API */

    private void addPendingAction(Runnable action) {
        // Work that needs the map controller waits here until setupMapController runs. The list is
        // created lazily and is null when nothing waits.
        if(pendingActions == null) {
            pendingActions = new ArrayList<>();
        }

        pendingActions.add(action);
    }

    /**
     * update() posts here only for SdkConfig data, so the cast holds.
     */
    private void onOptionsReceived(Object data) {
        applyStyle((SdkConfig) data);
    }

    private void showLoadError() {
        // Shows the client's stored error in the overlay; posted from update() when an
        // SdkLoadException arrives.
        overlayController.showError(FenrelioClient.getInstance().getError());
    }

    private void applyStyle(SdkConfig options) {
        // Only the first SdkConfig configures this view. Options delivered later through
        // update() are ignored.
        if(!styleApplied) {
            styleApplied = true;
            sheetController.onResume();

            // The settings button shows the info icon unless snap-to-floor is on and the config
            // allows offline use.
            if (!mapOptions.isSnapToFloor() || !options.isOfflineAllowed()) {
                settingsButton.setImageDrawable(getResources().getDrawable(R.drawable.sp_ic_info));
            }

            FloatingActionButton monitorButton = findViewById(R.id.fenrelio_map_fab_monitor);
            // The monitor button is shown and opens the log dialog only when the config flags
            // carry the base flag; otherwise it is hidden.
            if(StatusFlags.hasBaseFlag(options.getFlags())) {
                monitorButton.setImageResource(R.drawable.ic_developer_mode);
                monitorButton.show();
                bindMonitorClick(monitorButton);
            } else {
                monitorButton.hide();
            }

            if (StatusFlags.isStatusReportEnabled(options.getFlags())) {
                monitorReporter = new PeriodicReporter(createMonitorListener());
                monitorReporter.startReporting();
            }

            // Style loading goes through the domain check below, both on first apply and on each
            // retry.
            applyStyleIfAllowed(options);
        }
    }

    /**
     * Loads the style only when the style URI's string contains one of the two listed domain
     * names. Otherwise an error message naming the URI host is shown with no retry action, and
     * nothing further loads.
     */
    private void applyStyleIfAllowed(SdkConfig options) {
        String styleUrl = options.getStyleUri().toString();

        if(!styleUrl.contains("mapsvendor.example") && !styleUrl.contains("mapsvendor-net.example")) {
            overlayController.showErrorMessage("Unsupported map style domain: " + options.getStyleUri().getHost(), null);
        } else {
            Logger.info("[  MAP  ]", "style requested: " + styleUrl);
            loadStyle(options);
        }
    }

    /**
     * Shows a retry overlay only when a current config exists and requires location, the SDK
     * location is not valid, and AgentInfo reports no agent. The retry button just dismisses the
     * overlay.
     */
    private void onNoValidEid() {
        if(SdkConfig.hasCurrent() && SdkConfig.getCurrent().requiresLocation() && !SmartSdk.isLocationValid() && !AgentInfo.isAvailable(getContext())) {
            overlayController.showRetry(this::onRetryClick);
        }
    }

    private void loadStyle(SdkConfig options) {
        // Fetches the style file asynchronously; success continues in loadStyleFromFile, and
        // failure shows an overlay error with a retry.
        StyleFileLoader.load(new QueryCallback<File>() {
            @Override
            public void onResult(Query query, File data) {
                loadStyleFromFile(data);
            }

            @Override
            public void onError(Query query, QueryException exception) {
                Logger.error("failed to load style: "+exception);

                String message = exception.getMessage();

                // Error code 100 replaces the exception text with the localized no-network string;
                // other codes show the exception's own message.
                if(exception.getErrorCode() == 100) {
                    message = getContext().getString(R.string.sp_no_network);
                }

                // The retry action reuses the same options and runs the domain check again through
                // retryLoad.
                overlayController.showErrorMessage(message, (view)->retryLoad(options, view));
            }
        });
    }

    private void retryLoad(SdkConfig options, View view) {
        // Clears the loading overlay before the domain check runs again; that check either starts
        // another load or shows a new error.
        overlayController.hideLoading();
        applyStyleIfAllowed(options);
    }

    private void loadStyleFromFile(File file) {
        // Does nothing while the client status is -1; otherwise the style file is read as a string
        // off the calling path.
        if(FenrelioClient.getInstance().getStatus() != -1) {
            JsonFileLoader.loadStringAsync(file, new JsonFileLoader.LoadCallback<String>() {
                @Override
                public void onResult(String styleContent) {
                    // Each successful read replaces styleLoader with a new controller; the map
                    // later takes its URL and style from whichever is current.
                    styleLoader = new MapServerController();
                    // Uses the API and style URIs of the current SdkConfig, not the options
                    // the load was started with.
                    styleLoader.start(styleContent, SdkConfig.getCurrent().getApiUri().toString(), SdkConfig.getCurrent().getStyleUri().toString(), (url)->onStyleLoaded(url));
                }

                private void onStyleLoaded(String url) {
                    // Posting moves the map request onto the handler's thread. onStop clears the
                    // handler, so a post still queued then is dropped.
                    handler.post(()->loadMap());
                }

                private void loadMap() {
                    loadPendingMap();
                }

                @Override
                public void onError(Exception e) {
                    Logger.error("failed to read style file: "+e);
                }
            });
        }
    }

    /**
     * Requests the map if a map listener has already been set.
     */
    private void loadPendingMap() {
        // Pairs with setMapListener: each checks for the other's state, so whichever of style
        // loading and listener registration finishes last triggers requestMap.
        if(mapRequested) {
            requestMap();
        }
    }

    private void requestMap() {
        // Calls the Mapbox getMapAsync directly on the superclass; the map arrives in onMapReady.
        super.getMapAsync(this::onMapReady);
    }

    /**
     * Builds the controller, then waits for the controller to report its style loaded. The
     * listener then gets the controller once, UI margins are applied, and the delayed status check
     * is scheduled.
     */
    private void onMapReady(MapboxMap mapboxMap) {
        Logger.info("[  MAP  ]", "map ready");

        setupMapController(mapboxMap, ()-> {
            mapListener.onReady(navigationProvider.getMapController());
            mapListener = null;
            navigationProvider.getMapController().applyMapUiMargins();

            scheduleStyleCheck();
        });
    }

    private void scheduleStyleCheck() {
        // Runs refreshOnMapEnter 2500 ms later unless onStop clears the handler first.
        handler.postDelayed(()->refreshOnMapEnter(), 2500L);
    }

    /**
     * Needs a current config. Permissions are requested here only when the refresh policy equals
     * "on_map_enter"; for any other policy they count as granted. The device status is refreshed
     * only if granted and no overlay is showing.
     */
    private void refreshOnMapEnter() {
        if(SdkConfig.hasCurrent()) {
            checkStartupPermissions();

            SdkConfig options = SdkConfig.getCurrent();
            //only request permissions at first time if refresh policy is set to on_map_enter
            boolean permissionGranted = true;
            if (options.getRefreshPolicy().compareTo("on_map_enter") == 0) {
                permissionGranted = PermissionRequester.checkAndRequestPermissions(getContext());
            }

            if (permissionGranted && !overlayController.isShowing()) {
                refreshDeviceStatus();
            }
        }
    }

    /**
     * Shows the Bluetooth restart prompt when BluetoothController asks for a restart, and
     * re-applies tracking with the current config when background tracking is active.
     */
    private void checkStartupPermissions() {
        if(BluetoothController.needsRestart()) {
            onBluetoothRestartRecommended();
        }

        if(SmartSdk.isBackgroundActive()) {
            SmartSdk.updateTracking(getContext(), SdkConfig.getCurrent());
        }
    }

    private void refreshDeviceStatus() {
        // Reads the current device status first; the dialog below then depends on the updated
        // value.
        updateDeviceStatus(false);

        if (!overlayController.isShowing()) {
            // Only the Bluetooth-off and GPS-off statuses open the enable-positioning dialog, and
            // only while no overlay is shown; other statuses fall through with no action.
            switch (deviceStatus) {
                case "com.fenrelio.sdk.DEVICE_STATUS_BLUETOOTH_OFF":
                case "com.fenrelio.sdk.DEVICE_STATUS_GPS_OFF":
                    locationDialog = PositioningDialogs.showEnablePositioning(getContext(), this::onLocationDialogDismissed);
            }
        }
    }

    /**
     * Shows the search sheet at once when the controller exists; otherwise queues it. By the time
     * the queue runs navigationProvider is set, so the queued call shows the sheet directly.
     */
    private void applyRequest(QueryBuilder builder) {
        if(navigationProvider != null) {
            showSearchSheet(builder);
        } else {
            addPendingAction(()->applyRequestNow(builder)); //delay adding suggestions until map is loaded
        }
    }

    private void applyRequestNow(QueryBuilder builder) {
        showSearchSheet(builder);
    }

    /**
     * Fills the caller's builder with the current config, language provider, suggestion items,
     * store, non-searchable classes and the map controller. The controller lookup requires
     * navigationProvider to be set.
     */
    private QueryBuilder decorateRequest(QueryBuilder queryBuilder) {
        return queryBuilder
                .setFilter(SdkConfig.getCurrent())
                .setLanguageProvider(PreferenceService.getLanguageProvider())
                .setItems(SuggestionManager.getSuggestions())
                .setPager(SuggestionManager.getStore())
                .setProjection(SuggestionManager.getNonSearchableClasses())
                .setMapController(navigationProvider.getMapController());
    }

    /**
     * Wires a place request to the route callback, SDK location tracker, current config,
     * controller, this view as anchor and the navigate button.
     */
    private MapRequest decorateItemRequest(MapRequest request) {
        return request.setOnSelectListener(getRouteCallback(request))
                .setLocationTracker(SmartSdk.getDelegate())
                .setSettings(SdkConfig.getCurrent())
                .setMapController(navigationProvider.getMapController())
                .setAnchorView(this)
                .setFloatingButton(navigateButton);
    }

    private void hideSheet() {
        // Pending content is cleared before hiding the sheet.
        sheetController.setPendingContent(null);
        sheetController.setVisible(false);
    }

    /**
     * Opens the object-info sheet with this view's options, controller and view; reached from the
     * settings button.
     */
    private void showSettingsSheet() {
        sheetController.showContent(new ObjectInfoBuilder()
                .setOptions(mapOptions)
                .setMapController(navigationProvider.getMapController())
                .setView(this));
    }

    private void showSearchSheet(QueryBuilder builder) {
        QueryBuilder decorated = decorateRequest(builder);

        // The same decorated builder is stored as pending content and shown.
        sheetController.setPendingContent(decorated);
        sheetController.showContent(decorated);
    }

    /**
     * Runs on every controller lookup through navigationProvider and throws
     * UnauthorizedApiAccessRuntimeException whenever IntegrityChecks reports tampering.
     */
    private void checkApiAccess() {
        if(IntegrityChecks.isTampered()) {
            throw new UnauthorizedApiAccessRuntimeException();
        }
    }

    /**
     * Runs queued actions in the order they were added, then drops the list. navigationProvider is
     * assigned before this runs, so actions that check it take their direct path instead of
     * queueing again.
     */
    private void runPendingActions() {
        if (pendingActions != null) {
            for (Runnable action : pendingActions) {
                action.run();
            }
        }

        pendingActions = null;
    }

    /**
     * Acts only for the first map; later calls while a provider exists do nothing. The controller
     * gets user location, level picker and gesture setting. The provider is assigned before the
     * sheet listener and queued actions need it, and the controller is started before it receives
     * styleLoader's URL and style.
     */
    private void setupMapController(MapboxMap mapboxMap, SetupCallback callback) {
        if(navigationProvider == null) {
            final MapController mapController = new MapController(getContext(), mapboxMap, mapOptions, SdkConfig.getCurrent(), createControllerListener(callback));
            mapController.attachUserLocation(new UserLocationController(userLocationView));
            mapController.setLevelPicker(levelPicker);

            mapController.setGesturesEnabled(enabled);

            // Wraps the controller so every lookup first passes checkApiAccess.
            navigationProvider = ()->{
                checkApiAccess();
                return mapController;
            };

            userLocationView.setMapController(mapController);

            sheetController.addListener(createSheetCallback());

            mapController.start();
            mapController.setStyleUrl(styleLoader.getUrl(), styleLoader.getStyle());

            runPendingActions();
        }
    }

    /**
     * A listener set on the request wins; otherwise selecting a location starts a route from it
     * with no callback.
     */
    private MapRequest.RouteListener getRouteCallback(MapRequest request) {
        if(request.getRouteListener() != null) {
            return request.getRouteListener();
        } else {
            return (position)->startRouteFromLocation(position);
        }
    }

    /* Private UI API */
    private void onSheetExpand(View view) {
        // Bound to the entry prompt view; clicking it dismisses the sheet.
        sheetController.dismiss(true);
    }

    /**
     * Fades the overlay screen in and out. Showing swaps in the new content and hides the navigate
     * and settings buttons at animation start; hiding clears content and restores both buttons at
     * animation end.
     */
    private OverlayController.OverlayListener createOverlayListener() {
        return new OverlayController.OverlayListener() {

            @Override
            public void show(View contentView) {
                ToStringHelper.animateIn(overlayScreen, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The overlay is made visible at both start and end, so it is shown even
                        // if the animator skips straight to its end.
                        setOverlayVisible(true);

                        overlayScreen.removeAllViews(); //remove previous view
                        overlayScreen.addView(contentView);

                        navigateButton.hide();
                        settingsButton.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setOverlayVisible(true);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }

            @Override
            public void hide() {
                ToStringHelper.animateOut(overlayScreen, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setOverlayVisible(false);
                        overlayScreen.removeAllViews();

                        navigateButton.show();
                        settingsButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        };
    }

    /**
     * The map controls and the overlay screen are exclusive: one is visible while the other is
     * gone. Alpha is reset so the next fade starts from a known value.
     */
    private void setOverlayVisible(boolean show) {
        if(show) {
            controlsContainer.setVisibility(GONE);
            overlayScreen.setVisibility(VISIBLE);
            overlayScreen.setAlpha(1f);
        } else {
            controlsContainer.setVisibility(VISIBLE);
            overlayScreen.setVisibility(GONE);
            overlayScreen.setAlpha(0f);
        }
    }

    /**
     * Wraps one view as both the sheet's content and its peek view, tagged with the given content
     * type.
     */
    private void showSheet(View view, int contentType, BaseSheetView.SheetListener listener) {
        BaseSheetView container = new SimpleSheetView(getContext(), null);
        container.setContentView(view);
        container.setPeekView(view);
        container.setListener(listener);

        sheetController.setContent(container, contentType);
    }

    /**
     * Sheet events keep the map padding, control padding and control visibility in step with the
     * sheet; registered once in setupMapController.
     */
    private BottomSheetListener createSheetCallback() {
        return new BottomSheetListener() {

            @Override
            public void onSlide(BaseSheetView sheet, float progress) {
                //hide controls when sheet starts moving
                if(progress > .2) {
                    if(controlsVisible) {
                        animateControls(false);
                    }
                } else {
                    if(!controlsVisible) {
                        animateControls(true);
                    }
                }
            }

            @Override
            public void onAttached(BaseSheetView sheet) {
                // Map padding is recomputed only when the sheet is not collapsed; controls take
                // peek-height padding only for a fullscreen sheet.
                if(!sheet.isCollapsed()) {
                    updatePadding();
                }

                if(sheet.isFullscreen()) {
                    applyControlsPadding();
                }
            }

            @Override
            public void onExpanded(BaseSheetView sheet) {
                if(!sheet.isCollapsed()) {
                    updatePadding();
                }

                applyControlsPadding();
            }

            @Override
            public void onOpened(BaseSheetView sheet) {
                if(!sheet.isCollapsed()) {
                    updatePadding();
                }

                if(!controlsVisible) {
                    animateControls(true);
                }

                applyControlsPadding();
            }

            @Override
            public void onHidden() {
                // After the sheet hides, padding is recomputed with the current peek height, and
                // the controls return if they were faded out.
                updatePadding();

                if(!controlsVisible) {
                    animateControls(true);
                }

                applyControlsPadding();
            }
        };
    }

    /**
     * Shows the entry prompt as content type 3 without a listener, only when the options ask to
     * follow the user.
     */
    private void showEntryPrompt() {
        if(mapOptions.isFollowUser()) {
            View entry = ViewFactory.create(getContext(), this::onSheetExpand);
            showSheet(entry, 3, null);
        }
    }

    /**
     * Set Map padding.
     *
     * @param left   Left padding of map view.
     * @param top    Top padding of map view.
     * @param right  Right padding of map view.
     * @param bottom Bottom padding of map view.
     */
    public void setMapPadding(int left, int top, int right, int bottom) {
        // Must be called after the map controller exists, since it is used directly. The same
        // values pad the layout view and the controller; they are stored, and updatePadding then
        // adds the sheet's peek height to the bottom.
        View paddingView = findViewById(R.id.sp_map_padding);

        paddingView.setPadding(left, top, right, bottom);

        navigationProvider.getMapController().setPadding(left, top, right, bottom);

        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;

        updatePadding();
    }

    /**
     * Expects at least four values in left, top, right, bottom order.
     */
    public void setPaddingArray(int[] padding) {
        setMapPadding(padding[0], padding[1], padding[2], padding[3]);
    }

    /**
     * Returns a new array of the values last given to setMapPadding, without the sheet's peek
     * height.
     */
    public int[] getMapPadding() {
        return new int[] {
                paddingLeft,
                paddingTop,
                paddingRight,
                paddingBottom
        };
    }

    /**
     * Adds a listener alongside the sheet callback registered in setupMapController; earlier
     * listeners are kept.
     */
    public void setSheetListener(BottomSheetListener listener) {
        sheetController.addListener(listener);
    }

    /**
     * False until a route controller exists; afterwards it reports that controller's preview
     * state.
     */
    public boolean isPreviewActive() {
        if(navigationController != null) {
            return navigationController.isPreview();
        }

        return false;
    }

    public void showCompassCalibration() {
        // The context is cast to Activity, so this view must be created with an Activity context.
        PositioningDialogs.showCompassCalibration((Activity)getContext());
    }

    public boolean isSheetShown() {
        return sheetController.isContentShown();
    }

    /**
     * Passes Back to the shown sheet.
     *
     * @return true when the sheet consumed it
     */
    public boolean onBackPressed() {
        return sheetController.onBackPressed();
    }

    public void dismissSheet() {
        sheetController.dismiss(true);
    }

    /**
     * Bluetooth-off changes the button only while the camera mode is NORMAL; in a tracking mode
     * the tracking icon stays. GPS-off, missing permissions and unsupported BLE each set their own
     * tint, icon and click action. Any other status shows the tracking button.
     */
    private void updateStatusIcon(String status, MapController.CameraMode cameraMode, MapController.HeadingMode headingMode) {
        switch (status) {
            case "com.fenrelio.sdk.DEVICE_STATUS_BLUETOOTH_OFF":
                if (cameraMode == MapController.CameraMode.NORMAL) {
                    navigateButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.disabled_button)));
                    navigateButton.setImageResource(R.drawable.ic_bluetooth_off);
                    bindNavigateButton();

                    AccessibilityHelper.setDeviceStatusDescription(navigateButton, status, false);
                } else {
                    updateTrackingButton(cameraMode, headingMode);
                }
                break;

            case "com.fenrelio.sdk.DEVICE_STATUS_GPS_OFF":
                navigateButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.disabled_button)));
                navigateButton.setImageResource(R.drawable.ic_gps_off);
                bindNavigateButton();

                AccessibilityHelper.setDeviceStatusDescription(navigateButton, status, false);
                break;

            case "com.fenrelio.sdk.DEVICE_STATUS_MISSING_PERMISSIONS":
                navigateButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.error_button)));
                navigateButton.setImageResource(R.drawable.ic_no_permissions);
                // Missing permissions: clicking starts the permission request, and the result
                // arrives through permissionReceiver.
                navigateButton.setOnClickListener(this::onBluetoothClick); //request permission

                AccessibilityHelper.setDeviceStatusDescription(navigateButton, status, false);
                break;

            case "com.fenrelio.sdk.DEVICE_STATUS_BLUETOOTH_LE_NOT_SUPPORTED":
                navigateButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.error_button)));
                navigateButton.setImageResource(R.drawable.ic_nav_error);
                // BLE not supported: clicking opens the not-supported dialog.
                navigateButton.setOnClickListener(this::onPermissionClick);

                AccessibilityHelper.setDeviceStatusDescription(navigateButton, status, false);
                break;

            default:
                updateTrackingButton(cameraMode, headingMode);
        }
    }

    /**
     * FAB button for location control.
     */
    private void bindNavigateButton() {
        navigateButton.setOnClickListener((view)->showLocationDialog(view));
    }

    /**
     * Resets modeIndex to 0 and moves it to the mode shown by the icon when that mode is
     * available, so the next click advances from it. With heading NORMAL, only NORMAL and
     * FOLLOW_USER camera modes change the icon; any other heading mode shows the compass icon.
     */
    private void updateTrackingButton(MapController.CameraMode mode, MapController.HeadingMode headingMode) {
        navigateButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.iconized_button)));

        modeIndex = 0;

        if(headingMode == MapController.HeadingMode.NORMAL) {
            if(mode == MapController.CameraMode.NORMAL) {
                navigateButton.setImageResource(R.drawable.ic_gps_not_fixed);
                AccessibilityHelper.setLocateButtonState(navigateButton, 0, false);
            } else if(mode == MapController.CameraMode.FOLLOW_USER) {
                navigateButton.setImageResource(R.drawable.ic_gps_fixed);

                if (hasMode(1)) {
                    modeIndex = 1;
                }
            }
        } else {
            navigateButton.setImageResource(R.drawable.ic_explore);

            if (hasMode(2)) {
                modeIndex = 2;
            }
        }

        // The listener captures the camera mode at this moment and passes it to ModeFilter on
        // click.
        navigateButton.setOnClickListener((view)->onNavigateClick(mode, view));
    }

    /**
     * A filter match swallows the click. Otherwise the next mode from nextModeIndex is applied:
     * mode 0 and 1 set heading NORMAL with camera NORMAL or FOLLOW_USER, and mode 2 changes only
     * the heading, leaving the camera mode as it was.
     */
    private void onNavigateClick(MapController.CameraMode mode, View view) {
        if(modeFilter != null && modeFilter.accept(mode)) {
            return;
        }

        if(navigationProvider != null) {
            modeIndex = nextModeIndex();

            switch (modeIndex) {
                case 0: {
                    navigationProvider.getMapController().setHeadingMode(MapController.HeadingMode.NORMAL);
                    navigationProvider.getMapController().setCameraMode(MapController.CameraMode.NORMAL);

                    AccessibilityHelper.setLocateButtonState(navigateButton, 0, true);
                    break;
                }
                case 1: {
                    navigationProvider.getMapController().setHeadingMode(MapController.HeadingMode.NORMAL);
                    navigationProvider.getMapController().setCameraMode(MapController.CameraMode.FOLLOW_USER);

                    AccessibilityHelper.setLocateButtonState(navigateButton, 1, true);
                    break;
                }

                case 2: {
                    navigationProvider.getMapController().setHeadingMode(MapController.HeadingMode.HEADING);

                    AccessibilityHelper.setLocateButtonState(navigateButton, 2, true);
                    break;
                }
            }
        }
    }

    /**
     * Finds modeIndex's position, steps one place and wraps. With modes [0,1,2] and modeIndex 2:
     * position 2, plus one is 3, which wraps to 0, giving mode 0. A value not in the list has
     * position -1 and yields the first mode; any mode above 1 maps to 2.
     */
    private int nextModeIndex() {
        int index = availableModes.indexOf(modeIndex) + 1;

        if(index >= availableModes.size()) {
            index = 0; //cycle back to the first mode
        }

        int mode = availableModes.get(index);

        switch (mode) {
            case 0:
                return 0;

            case 1:
                return 1;

            default:
                return 2;
        }
    }

    /**
     * Linear check of availableModes.
     */
    private boolean hasMode(int mode) {
        for(int i: availableModes) {
            if(i == mode) {
                return true;
            }
        }

        return false;
    }

    private void onSettingsClick(View view) {
        showSettingsSheet();
    }

    /**
     * In core lifecycle methods - check what is going on with the environment.
     */
    private void refreshStatus() {
        // Icon refresh, sheet resume and dialog refresh run on every call, so the dialog reflects
        // a status just changed in system settings.
        updateDeviceStatus(false);

        sheetController.onResume();

        if(locationDialog != null) {
            locationDialog.refresh();
        }
    }

    private void handleReadyStatus() {
        // Runs once per start cycle, only when client status is 5. Location is enabled if the
        // controller exists, and the reporter restarts. onStop clears started, so the next onStart
        // at status 5 repeats it.
        if(FenrelioClient.getInstance().getStatus() == 5 && !started) {
            if (navigationProvider != null) {
                navigationProvider.getMapController().enableLocation();
            }

            if (monitorReporter != null) {
                monitorReporter.startReporting();
            }

            started = true;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Status 0 shows loading and -1 the client error. Status 4 hides the overlay, and any
        // other status hides loading and applies the current config's style at once.
        int status = FenrelioClient.getInstance().getStatus();

        Logger.info("[  MAP  ]", "create: " + this + ", status: "+status);

        boolean forceStyle = false;

        if(status == 0) {
            overlayController.showLoading();
        } else if(status == -1) {
            overlayController.showError(FenrelioClient.getInstance().getError());
        } else if(status != 4) {
            overlayController.hideLoading();

            forceStyle = true;
        } else {
            overlayController.hideOverlay();
        }

        // Receivers are registered before the forced style so status broadcasts during loading are
        // received.
        registerReceivers();

        if(forceStyle && SdkConfig.hasCurrent()) {
            applyStyle(SdkConfig.getCurrent());
        }
    }

    @Override
    public void onDestroy() {
        Logger.info("[  MAP  ]", "destroy "+this);

        // Shutdown order: receivers and observer first, then the route, style server and
        // controller. super.onDestroy runs last so the controller is released while the Mapbox
        // view still exists.
        unregisterReceivers();
        mapStateObservable.deleteObserver(this);

        // The route is stopped, without a callback, before the view goes away.
        if(navigationController != null) {
            // A route still running is stopped with false, unlike stopNavigation, which passes
            // true.
            navigationController.stopRoute(false);
        }

        if(styleLoader != null) {
            styleLoader.stop();
            styleLoader = null;
        }

        if(navigationProvider != null) {
            navigationProvider.getMapController().release();
        }

        // Cleared so any later call sees the map as not ready.
        navigationProvider = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.info("Low Memory Warning!");
    }

    @Override
    public void onPause() {
        super.onPause();

        // The controller is paused only after the Mapbox view has paused.
        if(navigationProvider != null) {
            navigationProvider.getMapController().onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Device state may have changed while paused, so status, sheet and dialog are refreshed
        // before the controller resumes.
        refreshStatus();

        if(navigationProvider != null) {
            navigationProvider.getMapController().onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Client status may have reached 5 before this start; handleReadyStatus catches that case
        // here.
        handleReadyStatus();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clears started first so location callbacks during shutdown are ignored.
        started = false;

        // Drops every pending runnable on the handler: delayed checks, permission refreshes, and
        // posted config, error and map-load work.
        handler.removeCallbacksAndMessages(null);

        if(navigationProvider != null) {
            navigationProvider.getMapController().onPauseMap();
        }

        northUpHelper.stop();

        if(monitorReporter != null) {
            monitorReporter.stopReporting();
        }
    }

    /**
     * Config and load errors are posted to the handler; an Integer equal to 5 is handled at once
     * on the notifying thread. Any other data is ignored.
     */
    @Override
    public void update(Observable observable, Object data) {
        if(data instanceof SdkConfig) {
            handler.post(()->onOptionsReceived(data));
        } else if(data instanceof SdkLoadException) {
            handler.post(()->showLoadError());
        } else if(data instanceof Integer && ((Integer) data).intValue() == 5) {
            handleReadyStatus();
        }
    }

    /* Public API */

    /**
     * Sets the listener that receives the {@link MapController} once the map is ready.
     *
     * @param mapListener {@link MapListener} callback to register
     */
    public void setMapListener(MapListener mapListener) {
        this.mapListener = mapListener;

        // If the style is not read yet, the style-loaded callback requests the map later through
        // loadPendingMap.
        mapRequested = true;

        if (styleLoader != null) {
            loadPendingMap();
        }
    }

    /**
     * A blank request whose selection listener opens a place sheet for the chosen item.
     */
    private QueryBuilder createRequestBuilder() {
        return new QueryBuilder()
                .setListener(this::showRouteResult);
    }

    private void showRouteResult(PersonMarker item) {
        // A null selection is ignored.
        if(item != null) {
            setRouteFromRequest(item);
        }
    }

    private void setRouteFromRequest(PersonMarker object) {
        // The item becomes a place request with its action enabled, decorated and shown in the
        // sheet.
        MapRequest decorated = MapRequest.fromItem(object)
                .setActionEnabled(true);

        sheetController.showContent(decorateItemRequest(decorated));
    }

    /**
     * Set route builder request.
     *
     * @param request for route destinations and POIs
     */
    public void setRequest(QueryBuilder request) {
        applyRequest(request);
    }

    /**
     * Previews a route for the given request. Queued until the map is ready.
     *
     * @param request  to show route progress
     * @param callback for routing errors and selection
     */
    public void requestRoute(RoutePlan request, NavigationCallback callback) {
        if(navigationProvider != null) {
            // The route controller is built once, bound to the controller current at that time,
            // and reused for later routes.
            if (navigationController == null) {
                navigationController = new RouteController(getContext(), createRouteListener(navigationProvider.getMapController()));
            }

            // Previews from the SDK delegate's last location; a route requested before the map is
            // ready is queued and later re-enters this method through startRoute.
            navigationController.preview(request, request.iconProvider, SmartSdk.getDelegate().getLastLocation(), callback);
        } else {
            addPendingAction(()->startRoute(request, callback));
        }
    }

    /**
     * Reroutes only when a route controller already exists; otherwise the update is dropped, not
     * queued.
     */
    public void handleRouteUpdate(RoutePlan request, NavigationCallback callback) {
        if(navigationController != null) {
            navigationController.reroute(request, request.iconProvider, SmartSdk.getDelegate().getLastLocation(), callback);
        }
    }

    public void acceptRoute() {
        // Accepts the previewed route from the SDK's last known location; ignored before any route
        // was requested.
        if(navigationController != null) {
            navigationController.acceptRoute(SmartSdk.getDelegate().getLastLocation());
        }
    }

    /**
     * Same result as isPreviewActive, written as a single expression.
     */
    boolean isPreviewMode() {
        return navigationController != null && navigationController.isPreview();
    }

    public void setRouteStyle(Waypoint state) {
        // Forwards the waypoint to the route controller; nothing happens before a route was
        // requested.
        if(navigationController != null) {
            navigationController.selectWaypoint(state);
        }
    }

    /**
     * Shows a blank request in the sheet, or clears it.
     *
     * @param show whether the request is shown
     */
    public void setRequestVisible(boolean show) {
        // Showing builds a fresh blank request (queued if the map is not ready); hiding clears
        // pending content and hides the sheet.
        if(show) {
            applyRequest(createRequestBuilder());
        } else {
            hideSheet();
        }
    }

    public void stopNavigation() {
        // Stops with true, in contrast to onDestroy, which passes false.
        if(navigationController != null) {
            navigationController.stopRoute(true);
        }
    }

    /**
     * Heading mode is set first when mode 2 exists. Mode 1 is added in initViews, so follow-user
     * camera mode is then set each time.
     */
    private void restoreTracking() {
        if(hasMode(2)) {
            navigationProvider.getMapController().setHeadingMode(MapController.HeadingMode.HEADING);
        }

        if(hasMode(1)) {
            navigationProvider.getMapController().setCameraMode(MapController.CameraMode.FOLLOW_USER);
        }
    }

    /**
     * Route-session callbacks mapped onto the map controller, sheet and navigate button.
     */
    private RouteController.RouteView createRouteListener(MapController mapWrapper) {
        return new RouteController.RouteView() {

            // After a zoom animation, switches to heading mode when offered, else follow-user,
            // updating modeIndex so the next button click advances from it. Returns null when
            // neither mode is listed.
            private MapboxMap.CancelableCallback createCompletionCallback() {
                if(hasMode(2)) {
                    return new MapboxMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            mapWrapper.setHeadingMode(MapController.HeadingMode.HEADING);
                            modeIndex = 2;
                        }

                        @Override
                        public void onCancel() {

                        }
                    };
                } else if(hasMode(1)) {
                    return new MapboxMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            mapWrapper.setCameraMode(MapController.CameraMode.FOLLOW_USER);
                            modeIndex = 1;
                        }

                        @Override
                        public void onCancel() {

                        }
                    };
                } else {
                    return null;
                }
            }

            @Override
            public void resetView() {
                showEntryPrompt();

                navigateButton.announceForAccessibility(getContext().getString(R.string.sp_accessibility_routing_failed));
            }

            @Override
            public void setPreviewMode(boolean reset) {
                // Without reset the camera is reset first; in both cases the camera leaves any
                // tracking mode for NORMAL.
                if(!reset) {
                    mapWrapper.resetCamera();
                }

                mapWrapper.setCameraMode(MapController.CameraMode.NORMAL);
            }

            @Override
            public void setLoading(boolean loading) {
                // The sheet is visible exactly while the route is loading.
                sheetController.setVisible(loading);
            }

            @Override
            public CameraPosition getCameraPosition() {
                return mapWrapper.getMapboxMap().getCameraPosition();
            }

            @Override
            public void hideRoute() {
                sheetController.dismiss(true);
            }

            @Override
            public void setRouteActive(boolean show) {
                // Map attribution visibility follows the route-active flag.
                mapWrapper.setAttributionVisible(show);
            }

            @Override
            public void showRouteInfo(RoutePreviewRequest request) {
                // Route info and tracking events are built against this view and shown as sheet
                // content; events are also attached to the controller.
                sheetController.showContent(request.build(FenrelioMapView.this));
            }

            @Override
            public void showEvent(TrackingEvent event) {
                sheetController.showContent(event.build(FenrelioMapView.this).attachTo(mapWrapper));
            }

            @Override
            public void showMessage(String text) {
                // Messages are only announced through accessibility, not shown on screen.
                navigateButton.announceForAccessibility(text);
            }

            @Override
            public List<AbstractTask> fetchResults(RouteLeg route, NavigationMode routeMode, HashMap<Waypoint, MapIconProvider> waypointRenderers, MapIconProvider metricProvider) {
                // Building the route's map annotations is delegated to the controller.
                return mapWrapper.createRouteAnnotations(route, routeMode, waypointRenderers, metricProvider);
            }

            @Override
            public void deliverResults(List<AbstractTask> results) {
                // the session hands over only the route's old map items, to be taken off the map
                mapWrapper.removePois(results);
            }

            @Override
            public void updateLocation(SteerLocation location) {
                // Forwards a route location update to the map controller.
                mapWrapper.onLocationUpdate(location);
            }

            @Override
            public void showStep(RouteLeg route, int step, boolean tracking) {
                // Moves the map to the given step through NavigationMapHelper.
                NavigationMapHelper.showStep(mapWrapper, route, step, tracking);
            }

            @Override
            public void setZoom(double zoom) {
                // With a completion callback the zoom animates over 500 ms and then restores
                // tracking; with null it jumps straight to the zoom.
                MapboxMap.CancelableCallback callback = createCompletionCallback();

                if(callback != null) {
                    mapWrapper.animateToFix(zoom, 500, callback);
                } else {
                    mapWrapper.zoomToFix(zoom);
                }
            }
        };
    }

    /**
     * Controller events drive the setup callback, device status, button icon, north-up helper,
     * status icons and attribution.
     */
    private MapController.ControllerListener createControllerListener(SetupCallback callback) {
        return new MapController.ControllerListener() {
            @Override
            public void onBuildingChanged(Building building) {
                AccessibilityHelper.announceFloor(building, levelPicker, true, false);
            }

            @Override
            public void onStyleLoaded() {
                // The setup callback hands the controller to the map listener before the loading
                // overlay is dismissed.
                callback.run();

                overlayController.dismiss();
            }

            @Override
            public void onUserMove() {
                // A user move forces an icon refresh even when the device status string is
                // unchanged.
                updateDeviceStatus(true);
            }

            @Override
            public void onLocationChanged(SteerLocation location) {
                // Location is ignored while stopped; otherwise status, building tracking and the
                // active route all get the update.
                if(started) {
                    updateDeviceStatus(false);
                    onLocationUpdated(location);

                    if(navigationController != null) {
                        navigationController.onLocationUpdate(location);
                    }
                }
            }

            @Override
            public void onLevelChanged(int status, String message) {
                // Announces the controller's current building and floor after a level change.
                AccessibilityHelper.announceFloor(navigationProvider.getMapController().getBuilding(), levelPicker, false, true);
            }

            @Override
            public void onCameraModeChanged(MapController.CameraMode mode) {
                // Stored so later device-status changes redraw the button for this mode.
                trackingMode = mode;

                updateStatusIcon(deviceStatus, trackingMode, compassMode);
            }

            @Override
            public void onHeadingModeChanged(MapController.HeadingMode heading) {
                compassMode = heading;

                // Tracking and the north-up helper are switched off first, then switched back on
                // only for HEADING. The helper starts only when autoRotate is set.
                updateStatusIcon(deviceStatus, trackingMode, compassMode); //update status type icon
                userLocationView.setTracking(false);
                northUpHelper.stop();

                if(compassMode == MapController.HeadingMode.HEADING) {
                    userLocationView.setTracking(true);
                    if(autoRotate) {
                        northUpHelper.start();
                    }
                }
            }

            @Override
            public void onProviderChanged() {
                // Resetting to mode 0 makes the next click select mode 1: position of 0 is 0, plus
                // one gives mode 1.
                modeIndex = 0;
            }

            @Override
            public void onProviderName(String source) {
                // "Fenrelio" clears both location icons. "fake" shows the custom icon, and "gps"
                // or "network" the outdoor one; other sources change nothing. With status icons
                // off nothing is added, but icons are still removed.
                if(source.compareTo("Fenrelio") == 0) {
                    OperationStatusViews.removeStatusIcon(operationStatusContainer, "com.fenrelio.sdk.OPERATION_STATUS_OUTDOOR_LOCATION");
                    OperationStatusViews.removeStatusIcon(operationStatusContainer, "com.fenrelio.sdk.OPERATION_STATUS_CUSTOM_LOCATION");
                } else {
                    if(statusEnabled) {
                        if (source.compareTo("fake") == 0) {
                            OperationStatusViews.showStatus(operationStatusContainer, "com.fenrelio.sdk.OPERATION_STATUS_CUSTOM_LOCATION");
                        } else if (source.compareTo("gps") == 0
                                || source.compareTo("network") == 0) {
                            OperationStatusViews.showStatus(operationStatusContainer, "com.fenrelio.sdk.OPERATION_STATUS_OUTDOOR_LOCATION");
                        }
                    }
                }
            }

            @Override
            public void onBuildingState(boolean visible) {
                // True shows the SDK attribution text, false the OpenStreetMap text.
                setAttributionText(visible); //update attribution
            }
        };
    }

    /**
     * Reacts only when the building ID differs from the last one seen. During an active route the
     * map switches to the new building's floor and tracking is restored.
     */
    private void onLocationUpdated(SteerLocation location) {
        String buildingId = location.getBuilding();

        if (buildingId.compareTo(lastBuildingId) != 0) {
            lastBuildingId = buildingId;

            if(navigationController != null && navigationController.isActive()) {
                navigationProvider.getMapController().selectLevel(lastBuildingId, location.getFloor());

                restoreTracking();
            }
        }
    }

    /**
     * Disabling removes every status icon; enabling does not bring back earlier icons and only
     * lets new ones appear.
     */
    public void setStatusIconsEnabled(boolean enabled) {
        statusEnabled = enabled;

        if(!statusEnabled) {
            OperationStatusViews.clearStatus(operationStatusContainer);
        }
    }

    public void setRouteBuilder(MapRequest builder) {
        // Sheet states are cleared before the new route builder is shown.
        sheetController.clearStates();
        sheetController.showContent(decorateItemRequest(builder));
    }

    /**
     * Target of the queued action in requestRoute; it runs after the map is ready, so the direct
     * path is taken.
     */
    private void startRoute(RoutePlan request, NavigationCallback callback) {
        requestRoute(request, callback);
    }

    /**
     * Builds a plan starting at the chosen location and requests it without a callback.
     */
    private void startRouteFromLocation(SteerLocation location) {
        requestRoute(new RoutePlan.RouteBuilder().from(location).build(), null);
    }

    /**
     * Does nothing before the controller exists. Showing makes views visible at animation start so
     * the 300 ms fade-in is seen; hiding sets them gone at animation end so the fade-out
     * completes. fillAfter is off, so the end state rests on visibility alone.
     */
    private void animateControls(boolean show) {
        if(navigationProvider == null) {
            return;
        }

        AlphaAnimation animation;

        if(show) {
            controlsVisible = true;
            animation = new AlphaAnimation(0f, 1f);
        } else {
            controlsVisible = false;
            animation = new AlphaAnimation(1f, 0f);
        }

        animation.setDuration(300L);
        animation.setFillAfter(false);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if(show) {
                    compassView.setVisibility(VISIBLE);
                    controlsContainer.setVisibility(VISIBLE);

                    navigationProvider.getMapController().setCompassVisible(true);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(!show) {
                    compassView.setVisibility(GONE);
                    controlsContainer.setVisibility(GONE);

                    navigationProvider.getMapController().setCompassVisible(false);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The compass fades only when the controller has it enabled; the controls container always
        // fades.
        if(navigationProvider.getMapController().isCompassEnabled()) {
            compassView.startAnimation(animation);
        }

        controlsContainer.startAnimation(animation);
    }

    private void applyControlsPadding() {
        // The controls sit below a top padding equal to the sheet's peek height.
        int peekHeight = sheetController.getPeekHeight();
        controlsContainer.setPadding(0, peekHeight, 0, 0);
    }

    /**
     * Adds the sheet's peek height to the stored bottom padding and applies it to the controller,
     * animated over 1000 ms. For example, bottom 40 and peek 200 give 240, and the logical center
     * view gets a bottom padding of 200. Before the map exists the call is queued.
     */
    private void updatePadding() {
        if(navigationProvider != null) {
            int peekHeight = sheetController.getPeekHeight();
            navigationProvider.getMapController().setPadding(paddingLeft, paddingTop, paddingRight,  paddingBottom + peekHeight);

            navigationProvider.getMapController().animateCamera(CameraUpdateFactory.paddingTo(paddingLeft, paddingTop, paddingRight, paddingBottom + peekHeight), 1000);
            logicalCenterView.setPadding(0, 0, 0, peekHeight);
        } else {
            addPendingAction(this::updatePaddingDeferred);
        }
    }

    /**
     * Queued form of updatePadding; it runs after navigationProvider is set, so it takes the
     * direct branch.
     */
    private void updatePaddingDeferred() {
        updatePadding();
    }

    /**
     * Acts only while started and enabled: forwards to compassListener, or shows calibration when
     * none is set. The helper is stopped after every report, so each start yields at most one.
     */
    private void updateNorthUp(boolean enabled) {
        if(started && enabled) {
            if(compassListener != null) {
                compassListener.onNorthUpChanged(enabled);
            } else {
                showCompassCalibration();
            }
        }

        northUpHelper.stop();
    }

    /**
     * Redraws the button when the status returned differs from the stored one, or unconditionally
     * when the user moved the map.
     */
    private void updateDeviceStatus(boolean userTriggered) {
        String status = DeviceStatus.getDeviceStatus(getContext());

        if(deviceStatus != status || userTriggered) {
            deviceStatus = status;
            updateStatusIcon(deviceStatus, trackingMode, compassMode);
        }
    }

    /**
     * Picks the attribution string resource shown under the map.
     */
    private void setAttributionText(boolean showFenrelio) {
        if(showFenrelio) {
            attributionView.setText(R.string.sp_attribution_fenrelio);
        } else {
            attributionView.setText(R.string.sp_attribution_open_streetmap);
        }
    }

    /**
     * Writes each report into the debug text and shows or hides that view as reporting turns on or
     * off.
     */
    private PeriodicReporter.ReportListener createMonitorListener() {
        return new PeriodicReporter.ReportListener() {
            @Override
            public void onReport(String report) {
                debugTextView.setText(report);
            }

            @Override
            public void onActiveChanged(boolean active) {
                if(active) {
                    debugTextView.setVisibility(VISIBLE);
                } else {
                    debugTextView.setVisibility(GONE);
                }
            }
        };
    }

    /**
     * Refreshes status when Bluetooth reaches ON or starts TURNING_OFF, and on any
     * location-provider change; other Bluetooth states are ignored.
     */
    private BroadcastReceiver systemStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                    case BluetoothAdapter.STATE_TURNING_OFF:

                        refreshStatus();
                }
            } else if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                refreshStatus();
            }
        }
    };

    /**
     * Refreshes device status 250 ms after a permission result; onStop cancels a refresh still
     * pending.
     */
    private BroadcastReceiver permissionReceiver = new BroadcastReceiver() {

        private void onPermissionsResult() {
            refreshDeviceStatus();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().compareTo("com.fenrelio.sdk.BROADCAST_PERMISSIONS_RESULT") == 0) {
                handler.postDelayed(()->onPermissionsResult(), 250L);
            }
        }
    };

    /**
     * Handles the five SDK status actions registered in registerReceivers; any other action is
     * ignored.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED")) {
                onBluetoothRestartRecommended();
            } else if(intent.getAction().equals("com.fenrelio.sdk.STATUS_BLUETOOTH_STACK_FATAL_ERROR")) {
                onBluetoothFatalError();
            } else if(intent.getAction().equals("com.fenrelio.sdk.STATUS_LOCATION_NDD_DOWNLOAD_STARTED")) {
                // The downloading icon is added only when status icons are enabled, but it is
                // removed on finish either way.
                if(statusEnabled) {
                    OperationStatusViews.showStatus(operationStatusContainer, "com.fenrelio.sdk.OPERATION_STATUS_DOWNLOADING");
                }
            } else if(intent.getAction().equals("com.fenrelio.sdk.STATUS_LOCATION_NDD_DOWNLOAD_FINISHED")) {
                OperationStatusViews.removeStatusIcon(operationStatusContainer, "com.fenrelio.sdk.OPERATION_STATUS_DOWNLOADING");
            } else if(intent.getAction().equals("com.fenrelio.sdk.STATUS_LOCATION_NO_VALID_EID")) {
                onNoValidEid();
            }
        }
    };

    /**
     * The prompt's button fades the overlay out, then dismisses it and acknowledges the restart
     * recommendation.
     */
    private void onBluetoothRestartRecommended() {
        overlayController.showPrompt(this::hideMapOverlay);
    }

    private void hideMapOverlay(View view) {
        ToStringHelper.animateOut(overlayScreen, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Acknowledging is done after the fade so it happens only once the prompt has
                // gone.
                overlayController.dismiss();
                BluetoothController.acknowledge();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * The fatal-error overlay fades out on its action, with nothing acknowledged, unlike the
     * restart prompt.
     */
    private void onBluetoothFatalError() {
        overlayController.showAction((view)->hideOverlayAnimated(view));
    }

    private void hideOverlayAnimated(View view) {
        ToStringHelper.animateOut(overlayScreen, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                overlayController.dismiss();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Bound to the navigate button when BLE is not supported.
     */
    private void onPermissionClick(View view) {
        PositioningDialogs.showNotSupported(getContext());
    }

    /**
     * Both dismiss callbacks clear the handle so refreshStatus stops refreshing a closed dialog.
     */
    private void onLocationDialogDismissed(DialogInterface dialogInterface) {
        locationDialog = null;
    }

    private void onDialogDismissed(DialogInterface dialogInterface) {
        locationDialog = null;
    }

    /**
     * Bound to the navigate button when permissions are missing; the result comes back through
     * permissionReceiver.
     */
    private void onBluetoothClick(View view) {
        PermissionRequester.checkAndRequestPermissions(getContext());
    }

    /**
     * The retry overlay's button only dismisses the overlay.
     */
    private void onRetryClick(View view) {
        overlayController.dismiss();
    }

    private void showLocationDialog(View view) {
        // Opened from the navigate button in the Bluetooth-off and GPS-off states; the handle is
        // kept for refreshStatus.
        locationDialog = PositioningDialogs.showEnablePositioning(getContext(), this::onDialogDismissed);
    }

    /**
     * Requires an Activity context and shows the log monitor under the fragment tag
     * "monitor-view".
     */
    private void showMonitorDialog(View view) {
        LogMonitorDialog.newInstance().show(((Activity)getContext()).getFragmentManager(),"monitor-view");
    }

    /**
     * Used for the monitor button only when the config's base flag is set.
     */
    private void bindMonitorClick(View monitorButton) {
        monitorButton.setOnClickListener((view)->showMonitorDialog(view));
    }

    /**
     * Single-method access to the controller, set as a lambda in setupMapController so every
     * lookup runs checkApiAccess.
     */
    private interface NavigationProvider {
        MapController getMapController();
    }

    /**
     * Returning true for a camera mode makes onNavigateClick ignore that click.
     */
    interface ModeFilter {
        boolean accept(MapController.CameraMode mode);
    }
}
