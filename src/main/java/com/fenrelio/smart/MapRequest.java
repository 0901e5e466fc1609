package com.fenrelio.smart;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Builder for the data SearchItemSheet shows. Strings default to "" and layerIndex to -1.
 */
class MapRequest extends BaseBuilder<MapRequest> {

    private String title = "";
    private String subtitle = "";
    private View anchorView;
    private SdkConfig settings;
    private ClickHandler clickHandler;
    private RouteListener routeListener;
    private LocationTracker locationTracker;
    private String buttonText;
    private Drawable buttonIcon;
    private BaseSheetView.OnSelectListener onSelectListener;
    private BaseSheetView.OnDismissListener onDismissListener;
    private boolean actionEnabled = true;
    private String reference = "";
    private int iconRes = 0;
    private String buildingName = "";
    private String floorName = "";
    /**
     * -1 counts as positioned in SearchItemSheet, because only 0 hides navigation and the marker.
     */
    private int layerIndex = -1;
    private SteerLocation location;

    /**
     * Creates a MapRequest from the given feature.
     *
     * @param feature
     * @return A MapRequest describing the feature.
     */
    public static MapRequest fromFeature(VenueFeature feature) {
        // Converts the feature with VenueMapper, then copies fields as fromItem does.
        return fromItem(VenueMapper.convert(feature));
    }

    /**
     * Sets the layer index of this item.
     *
     * @param layerIndex The index of the layer
     * @return This MapRequest
     */
    public MapRequest setLayerIndex(int layerIndex) {
        this.layerIndex = layerIndex;
        return this;
    }

    /**
     * Sets the building name of this item.
     *
     * @param buildingName The name of the building that contains this item
     * @return This MapRequest
     */
    public MapRequest setBuilding(String buildingName) {
        this.buildingName = buildingName;
        return this;
    }

    /**
     * Sets the description of this item.
     *
     * @param description
     * @return This MapRequest
     */
    public MapRequest setDescription(String description) {
        this.subtitle = description;
        return this;
    }

    /**
     * Sets the reference of this item.
     *
     * @param ref Reference to identify the item
     * @return This MapRequest
     */
    public MapRequest setReference(String ref) {
        this.reference = ref;
        return this;
    }

    /**
     * Sets the title of this item.
     *
     * @param title
     * @return This MapRequest
     */
    public MapRequest setTitle(String title) {
        this.title = title;
        return this;
    }

    String getBuildingName() {
        return buildingName;
    }

    ClickHandler getClickHandler() {
        return clickHandler;
    }

    String getSubtitle() {
        return subtitle;
    }

    String getFloorName() {
        return floorName;
    }

    int getIconRes() {
        return iconRes;
    }

    int getLayerIndex() {
        return layerIndex;
    }

    String getReference() {
        return reference;
    }

    View getAnchorView() {
        return anchorView;
    }

    SteerLocation getLocation() {
        return location;
    }

    LocationTracker getLocationTracker() {
        return locationTracker;
    }

    BaseSheetView.OnDismissListener getOnDismissListener() {
        return onDismissListener;
    }

    BaseSheetView.OnSelectListener getOnSelectListener() {
        return onSelectListener;
    }

    SdkConfig getSettings() {
        return settings;
    }

    RouteListener getRouteListener() {
        return routeListener;
    }

    String getTitle() {
        return title;
    }

    boolean isActionEnabled() {
        return actionEnabled;
    }

        /**
         * Copies every item field, and any null from the item replaces the "" defaults. The item
         * type passed to setLabel is not kept.
         */
        public static MapRequest fromItem(PersonMarker item) {
        return new MapRequest()
                .setIconRes(item.getIconResId())
                .setTitle(item.getTitle())
                .setDescription(item.getDescription())
                .setBuilding(item.getBuildingName())
                .setFloorName(item.getFloorName())
                .setLocation(item.getLocation())
                .setReference(item.getReference())
                .setLayerIndex(item.getLayerIndex())
                .setLabel(String.valueOf(item.getItemType()));
    }

    /**
     * Sets the floor name of this item.
     *
     * @param floorName The name of the floor that contains this item
     * @return This MapRequest
     */
    public MapRequest setFloorName(String floorName) {
        this.floorName = floorName;
        return this;
    }

    Drawable getButtonIcon() {
        return buttonIcon;
    }

    String getButtonText() {
        return buttonText;
    }

    /**
     * Sets the icon resource of this item.
     *
     * @param iconRes The icon resource.
     * @return This MapRequest
     */
    public MapRequest setIconRes(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    /**
     * Sets the location of this item.
     *
     * @param location Location of the item
     * @return This MapRequest
     */
    public MapRequest setLocation(SteerLocation location) {
        this.location = location;
        return this;
    }

    /**
     * Sets whether the action is enabled.
     *
     * @param enabled true to enable the action
     */
    public MapRequest setActionEnabled(boolean enabled) {
        // When false, SearchItemSheet does not draw the marker when it is created.
        actionEnabled = enabled;
        return this;
    }

    /**
     * Set a listener for when this item has been selected.
     *
     * @param listener OnSelectListener to use.
     * @return The instance this was called with.
     */
    public MapRequest setOnSelectListener(BaseSheetView.OnSelectListener listener) {
        this.onSelectListener = listener;
        return this;
    }

    /**
     * Sets the button text.
     *
     * @param title
     * @return This MapRequest
     */
    public MapRequest setButtonText(String title) {
        this.buttonText = title;
        return this;
    }

    /**
     * Sets the button icon.
     *
     * @param icon
     * @return This MapRequest
     */
    public MapRequest setButtonIcon(Drawable icon) {
        this.buttonIcon = icon;
        return this;
    }

    /**
     * Sets onDismissListener for this item.
     *
     * @param listener BaseSheetView.OnDismissListener to be used
     * @return This MapRequest
     */
    public MapRequest setOnDismissListener(BaseSheetView.OnDismissListener listener) {
        // A non-null listener replaces routing: the navigate button calls it instead of the route
        // listener.
        this.onDismissListener = listener;
        return this;
    }

    MapRequest setLocationTracker(LocationTracker tracker) {
        locationTracker = tracker;
        return this;
    }

    MapRequest setAnchorView(View view) {
        anchorView = view;
        return this;
    }

    /** The device status line's Resolve button clicks this button (it replaces the anchor view). */
    MapRequest setFloatingButton(View button) {
        anchorView = button;
        return this;
    }

    MapRequest setSettings(SdkConfig settings) {
        this.settings = settings;
        return this;
    }

    /**
     * Sets the listener that is called with the item's location when navigation is requested.
     *
     * @param routeListener Listener to use
     * @return This MapRequest
     */
    public MapRequest setRouteListener(RouteListener routeListener) {
        this.routeListener = routeListener;
        return this;
    }

    /**
     * Sets the handler called when the sheet is closed.
     *
     * @param handler
     */
    public MapRequest setClickHandler(ClickHandler handler) {
        // Runs after the sheet host is closed and any started route is cancelled.
        this.clickHandler = handler;
        return this;
    }

    /**
     * Has no effect; the label is not stored.
     *
     * @param label
     * @return This MapRequest
     */
    public MapRequest setLabel(String label) {
        // Returns this unchanged so the call still chains.
        return this;
    }

    @Override
    protected MapRequest self() {
        return this;
    }

    /**
     * Gets the item's location when navigate is pressed and no dismiss listener is set.
     */
    interface RouteListener extends BaseSheetView.OnSelectListener {
        void onRouteSelected(SteerLocation location);
    }

    interface ClickHandler {
        void onClick();
    }
}
