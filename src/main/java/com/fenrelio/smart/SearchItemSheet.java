/*
 * Modal bottom sheet for one selected map item described by a MapRequest: icon, title, subtitle,
 * building, floor and a navigate button. The constructor inflates and binds the layout, and when
 * the action is enabled it draws the item into a "marker" GeoJSON source on the map. When
 * layerIndex is 0, the navigate, building and floor views are hidden. Otherwise the button either
 * calls a custom dismiss listener or requests a route, and a status line with a Resolve button
 * reports device or permission problems. Without a known location, the sheet subscribes to
 * location updates until the first fix. onShow moves the camera once, and onHide empties the
 * marker and drops the subscription.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;

class SearchItemSheet extends BaseSheetView {
    private final MapRequest itemData;
    /**
     * Set when navigation is requested in default mode. onCloseClicked reads it to stop navigation
     * before closing.
     */
    private boolean routeStarted;
    /**
     * Non-null only while subscribed to location updates. It is cleared on the first fix or on
     * hide.
     */
    private SteerLocationListener locationCallback = null;
    private Context context;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the sheet.
     */
    private Handler handler = new Handler();
    private View spinnerView;
    private Button navigateButton;
    /**
     * True when an OnDismissListener was supplied. The navigate button then calls that listener
     * instead of routing, and status lines are not shown.
     */
    private boolean hasCustomAction = false;
    /**
     * Keeps the camera move to the first onShow only.
     */
    private boolean cameraMoved = false;
    private View navigateView;
    private View sheetLayout;

    public SearchItemSheet(Context ctx, BaseBuilder data) {
        super(ctx, data);
        context = ctx;

        itemData = (MapRequest) data;
        sheetLayout = View.inflate(ctx, R.layout.sp_bottomsheet_info, null);
        setOnSelectListener(itemData.getOnSelectListener());

        // Must be decided before bindViews, which branches on hasCustomAction.
        if (itemData.getOnDismissListener() != null) {
            hasCustomAction = true;
        }
        bindViews();

        // start refreshing this item
        if (itemData.isActionEnabled()) {
            // Draws the marker only when the action is enabled, layerIndex is not 0, and a map is
            // attached.
            refreshMarkerIfPositioned();
        }
    }

    /**
     * true shows the spinner in place of the button and disables the container while a route is
     * requested. spinnerView is bound only when layerIndex is not 0, which is also the only case
     * where this is reached.
     */
    private void updateNavigationState(boolean start) {
        if (start) {
            navigateButton.setVisibility(View.GONE);
            spinnerView.setVisibility(View.VISIBLE);
            navigateView.setEnabled(false);
        } else {
            navigateButton.setVisibility(View.VISIBLE);
            spinnerView.setVisibility(View.GONE);
            navigateView.setEnabled(true);
        }
    }

    /**
     * Maps a device status string to its message. Any unrecognized status falls back to the
     * internal-error text.
     */
    private static int getStatusMessageRes(String status) {
        switch (status) {
            case "com.fenrelio.sdk.DEVICE_STATUS_MISSING_PERMISSIONS":
                return R.string.sp_status_no_permissions;
            case "com.fenrelio.sdk.DEVICE_STATUS_BLUETOOTH_LE_NOT_SUPPORTED":
                return R.string.sp_not_supported_dialog_body;
            case "com.fenrelio.sdk.DEVICE_STATUS_BLUETOOTH_OFF":
                return R.string.sp_status_bluetooth_disabled;
            case "com.fenrelio.sdk.DEVICE_STATUS_GPS_OFF":
                return R.string.sp_status_gps_disabled;
            default:
                return R.string.sp_internal_error;
        }
    }

    /**
     * Stops navigation only if it was started here, closes the sheet through its host, and then
     * notifies the optional click handler.
     */
    private void onCloseClicked(View v) {
        if (routeStarted) {
            itemData.getRouteController().stopNavigation();
        }

        routeStarted = false;
        itemData.getSheetHost().close();

        if (itemData.getClickHandler() != null) {
            itemData.getClickHandler().onClick();
        }
    }

    /**
     * In default mode, passes the item's location to the select listener and shows the spinner. In
     * custom mode, it only calls onDismiss.
     */
    private void onNavigateClicked(View v) {
        if (hasCustomAction == false) {
            itemData.getOnSelectListener().onRouteSelected(itemData.getLocation());
            updateNavigationState(true);
            routeStarted = true;
        } else {
            itemData.getOnDismissListener().onDismiss();
        }
    }

    /**
     * The Resolve button forwards its click to the anchor view set on the MapRequest.
     */
    private void onActionClicked(View v) {
        itemData.getAnchorView().callOnClick();
    }

    /**
     * The wrapped callback is created once and reused, while registration with the tracker happens
     * on every call.
     */
    private void startLocationUpdates(View v) {
        if (locationCallback == null) {
            locationCallback = LocationCodec.getInstance()
                .wrap((l) -> {
                    onLocationUpdate(v, l);
                });
        }

        itemData.getLocationTracker().requestLocationUpdates(locationCallback);
    }

    private void refreshMarkerIfPositioned() {
        // Items with layerIndex 0 never get a marker.
        if (itemData.getLayerIndex() != 0) {
            if (itemData.getMap() != null) {
                updateMarker();
            }
        }
    }

    private void showPrimaryStatus() {
        // Uses the full device status.
        showDeviceStatus(DeviceStatus.getDeviceStatus(context));
    }

    private void showSecondaryStatus() {
        // Uses only the permission status.
        showDeviceStatus(DeviceStatus.getPermissionStatus(context));
    }

    /**
     * For layerIndex other than 0, the item's floor is shown and zoom is 20; otherwise zoom is 18.
     * The move runs 200 ms later and needs a non-null location. It is scheduled when the sheet
     * first shows, after the map's padding animation for the sheet has started, and carries that
     * padding, since a camera move cancels the one running.
     */
    private void scheduleCameraMove() {
        if (itemData.getMap() != null) {
            int zoomLevel = 18;
            if (itemData.getLayerIndex() != 0) {
                itemData.getMap().selectLevel(itemData.getLocation().getBuilding(), itemData.getLocation().getFloor());
                zoomLevel = 20;
            }
            final int targetZoom = zoomLevel;
            handler.postDelayed(() -> animateCameraTo(targetZoom), 200l);
        }
    }

    private void bindViews() {
       sheetLayout.findViewById(R.id.sp_search_item_selected_panel_close).setOnClickListener((v) -> onCloseClicked(v));
       ImageView image = sheetLayout.findViewById(R.id.sp_search_item_selected_panel_image);
       image.setImageResource(itemData.getIconRes());
       TextView title = sheetLayout.findViewById(R.id.sp_search_item_selected_panel_title);
       title.setText(itemData.getTitle());

       TextView subtitle = sheetLayout.findViewById(R.id.sp_search_item_selected_panel_subtitle);
       subtitle.setText(itemData.getSubtitle());


       TextView building = sheetLayout.findViewById(R.id.sp_search_item_selected_panel_building);
       building.setText(itemData.getBuildingName());

       TextView floor = sheetLayout.findViewById(R.id.sp_search_item_selected_panel_floor);
       floor.setText(itemData.getFloorName());

        navigateView = sheetLayout.findViewById(R.id.sp_search_item_selected_panel_start_navigation_button);
        navigateButton = sheetLayout.findViewById(R.id.sp_search_item_selected_panel_start_navigation_button_impl);

        // Navigation UI exists only when layerIndex is not 0.
        if (itemData.getLayerIndex() != 0) {
            navigateView.setOnClickListener((v) -> onNavigateClicked(v));
            navigateView.requestFocus();
            spinnerView = sheetLayout.findViewById(R.id.sp_search_item_selected_panel_spinning_wheel);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Tint the icon manually on older platforms
                Drawable ic_directions = TintedDrawableBuilder.loadTintedDrawable(context.getResources(), R.drawable.ic_directions, R.color.icon);
                navigateButton.setBackground(ic_directions);
            }

            // Custom mode enables the button, applies the optional text and left icon, and hides
            // the Resolve button. No location or status check is made.
            if (hasCustomAction == true) {
                navigateView.setEnabled(true);

                if (itemData.getButtonText() != null) {
                    navigateButton.setText(itemData.getButtonText());
                }

                if (itemData.getButtonIcon() != null) {
                    navigateButton.setCompoundDrawablesWithIntrinsicBounds(itemData.getButtonIcon(), null, null, null);
                }

                navigateButton.setEnabled(true);

                sheetLayout.findViewById(R.id.sp_search_item_selected_panel_action_button).setVisibility(View.GONE);
                TextView statusTextView = sheetLayout.findViewById(R.id.sp_search_item_selected_panel_status_text);
            } else {
                // Without a location fix, the button stays disabled until onLocationUpdate enables
                // it. Meanwhile the status line reads "waiting for location".
                if (!itemData.getLocationTracker().hasLocation()) {
                    navigateView.setEnabled(false);
                    startLocationUpdates(navigateView);
                }
                showRouteStatus(itemData.getSettings());
            }
        } else {
            navigateView.setVisibility(View.GONE);
            navigateButton.setVisibility(View.GONE);
            building.setVisibility(View.GONE);
            floor.setVisibility(View.GONE);
        }

        // Refreshes the views before handing the layout to the base sheet.
        refreshView(sheetLayout);
        setView(sheetLayout);
    }

    /**
     * Empties the "marker" source instead of removing it, so updateMarker can reuse it. Skipped
     * when no map is attached.
     */
    private void clearMarker() {
        if (itemData.getMap() != null && itemData.getMap().hasSource("marker")) {
            Source source = itemData.getMap().getSource("marker");
            if (source instanceof GeoJsonSource) {
                ((GeoJsonSource) source).setGeoJson(FeatureCollection.fromFeatures(new ArrayList<>()));
            }
        }
    }

    /**
     * An existing GeoJsonSource is refilled with one point feature, or emptied when the location
     * is null, and a source of any other type is left alone. A missing source is created from
     * buildMarkerCollection, which requires a non-null location.
     */
    private void updateMarker() {
        String id = "marker";

        if (itemData.getMap().hasSource(id)) {
            Source source = itemData.getMap().getSource(id);
            if (source instanceof GeoJsonSource) {
                GeoJsonSource geoJsonSource = (GeoJsonSource) source;
                if (itemData.getLocation() != null) {
                    FeatureCollection featureCollection = buildMarkerCollection(itemData);
                    geoJsonSource.setGeoJson(featureCollection);
                } else {
                    geoJsonSource.setGeoJson(FeatureCollection.fromFeatures(new ArrayList<>()));
                }
            }
        } else {
            GeoJsonSource markerSource = new GeoJsonSource(id, buildMarkerCollection(itemData));
           itemData.getMap().addSource(markerSource);
        }
    }

    /**
     * Used when neither routing option is enabled. It shows a fixed message and removes the
     * Resolve button.
     */
    private void showRoutingNotSupported() {
        ((TextView) sheetLayout.findViewById(R.id.sp_search_item_selected_panel_status_text)).setText(R.string.sp_routing_not_supported);
        sheetLayout.findViewById(R.id.sp_search_item_selected_panel_action_button).setVisibility(View.GONE);
    }

    /**
     * Empties the marker and unsubscribes, so no update reaches the hidden sheet.
     */
    @Override
    public void onHide() {
        clearMarker();

        // clean up location callback
        if (locationCallback != null) {
            itemData.getLocationTracker().removeLocationUpdates(locationCallback);
            locationCallback = null;
        }
    }

    @Override
    public void onShow() {
        // Custom mode skips status, which matches bindViews.
        if (hasCustomAction == false) {
            showRouteStatus(itemData.getSettings());
        }
        refreshView(sheetLayout);
        // The host is notified before the camera move is scheduled.
        itemData.getSheetHost().notifyShown();
        if (!cameraMoved) {
            cameraMoved = true;
            scheduleCameraMove();
        }
    }

    /**
     * Primary routing takes precedence over secondary. If neither is enabled, the "not supported"
     * message is shown.
     */
    private void showRouteStatus(SdkConfig settings) {
        // check for configuration option, update UI according to config
        if (settings.isPrimaryRoutingEnabled()) {
            // primary status
            showPrimaryStatus();
        } else if (settings.isSecondaryRoutingEnabled()) {
            // show secondary status
            showSecondaryStatus();
        } else {
            // show the "not supported configured" message
            showRoutingNotSupported();
        }
        navigateView.requestFocus();
    }

    @Override
    public boolean isModal() {
        return true;
    }

    /**
     * Delegates to the MapRequest, so the restored state is whatever toParcelable encodes.
     */
    @Override
    public Parcelable saveState() {
        return itemData.toParcelable();
    }

    /**
     * sets the status text of current and corresponding action button text.
     */
    private void showDeviceStatus(String deviceStatus){
        // Has three outcomes. A non-OK status shows its message, plus a Resolve button unless
        // Bluetooth LE is unsupported, since there is nothing to resolve. An OK status without a
        // location shows "waiting for location". Otherwise both views are hidden and their
        // listeners cleared.
        TextView statusView = sheetLayout.findViewById(R.id.sp_search_item_selected_panel_status_text);
        TextView actionView = sheetLayout.findViewById(R.id.sp_search_item_selected_panel_action_button);

        // check for status, update UI, e.g. by showing the "Resolve" button with text.
        if (deviceStatus != "com.fenrelio.sdk.DEVICE_STATUS_OK") {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(getStatusMessageRes(deviceStatus));

            if (deviceStatus == "com.fenrelio.sdk.DEVICE_STATUS_BLUETOOTH_LE_NOT_SUPPORTED") {
                actionView.setVisibility(View.GONE);
            } else {
                actionView.setVisibility(View.VISIBLE);
                actionView.setText(getActionLabelRes(deviceStatus));
                actionView.setOnClickListener((v) -> onActionClicked(v));
            }
        } else if (!itemData.getLocationTracker().hasLocation()) {
            // Location updates not started yet, show waiting for location
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(R.string.sp_waiting_for_location);
            actionView.setVisibility(View.GONE);
            actionView.setOnClickListener(null);
        } else {
            // this is OK, hide all messages
            statusView.setVisibility(View.GONE);
            actionView.setVisibility(View.GONE);
            actionView.setOnClickListener(null);
        }
    }

    /**
     * Gives the Resolve button label for each resolvable status. Any other status falls back to
     * the internal-error text.
     */
    private static int getActionLabelRes(String status) {
        switch (status) {
            case "com.fenrelio.sdk.DEVICE_STATUS_MISSING_PERMISSIONS":
                return R.string.sp_action_grant_permissions;
            case "com.fenrelio.sdk.DEVICE_STATUS_BLUETOOTH_OFF":
                return R.string.sp_action_enable_bluetooth;
            case "com.fenrelio.sdk.DEVICE_STATUS_GPS_OFF":
                return R.string.sp_action_enable_gps;
            default:
                return R.string.sp_internal_error;
        }
    }




    /**
     * Builds a single point in GeoJSON longitude-then-latitude order; the location must be
     * non-null.
     */
    private static FeatureCollection buildMarkerCollection(MapRequest item) {
        Feature marker = Feature.fromGeometry(Point.fromLngLat(item.getLocation().getLongitude(),
                item.getLocation().getLatitude()), buildMarkerProperties(item));
        return FeatureCollection.fromFeatures(new Feature[]{marker});
    }

    /**
     * Animates for 1500 ms to the item at the given zoom. The position passes through the map's
     * withPadding so the sheet's padding is kept.
     */
    private void animateCameraTo(int zoomLevel) {
        itemData.getMap().animateCamera(CameraUpdateFactory.newCameraPosition(itemData.getMap().withPadding(new CameraPosition.Builder()
                .target(new LatLng(itemData.getLocation().getLatitude(), itemData.getLocation().getLongitude())).zoom(zoomLevel).build())), 1500);
    }

    /**
     * The first fix ends the subscription and re-runs the status check, which now sees a location
     * and drops the waiting message.
     */
    private void onLocationUpdate(View v, SteerLocation location) {
        // enable navigate button
        v.setEnabled(true);

        itemData.getLocationTracker().removeLocationUpdates(locationCallback);
        locationCallback = null;
        showRouteStatus(itemData.getSettings());
    }

    /**
     * The marker properties are a fixed icon name, the title, an empty css_class, the reference as
     * localRef, and the location's floor and building as layerIndex and buildingRef.
     */
    private static JsonObject buildMarkerProperties(MapRequest item) {
        JsonObject properties = new JsonObject();
        properties.add("iconImage", new JsonPrimitive("category_marker"));
        properties.add("title", new JsonPrimitive(item.getTitle()));
        properties.add("css_class", new JsonPrimitive(""));
        properties.add("localRef", new JsonPrimitive(item.getReference()));
        properties.add("layerIndex", new JsonPrimitive(item.getLocation().getFloor()));
        properties.add("buildingRef", new JsonPrimitive(item.getLocation().getBuilding()));
        return properties;
    }
}
