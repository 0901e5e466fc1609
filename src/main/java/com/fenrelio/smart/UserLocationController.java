/*
 * Positions and shows the user's location marker on a UserLocationView from SteerLocation fixes.
 * setLocation caches the fix's projected coordinates in MapProjection, builds the target marker
 * position and re-evaluates visibility. Re-evaluation either animates the marker from its current
 * anchor or places it directly. Visibility depends on the enabled flag, the fix's provider, and
 * how the fix's building and floor compare with the state from setBuildingState.
 */
package com.fenrelio.smart;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.location.LocationManager;
import android.view.View;

import com.mapbox.mapboxsdk.maps.MapboxMap;

/**
 * Represents the user's location view. Tells the renderer where to draw current user location,
 * indicating their current location on the map including accuracy radius.
 */
class UserLocationController implements MapboxMap.OnCameraMoveListener {

    private final UserLocationView view;
    private SteerLocation location = null;

    private boolean enabled = true;

    private int floorLevel = 0;

    private String buildingId = "no-building";

    private boolean visible;

    // Settings
    private float maxAccuracy = 15f;

    // Accuracy shown instead of the fix's own, -1 when not set
    private float overrideAccuracy = -1;

    /**
     * Target position of the latest fix. It is null until the first setLocation, and every path
     * that animates or places the marker follows that call.
     */
    private BaseMarkerView.Position markerState;

    private static class LocationEvaluator implements TypeEvaluator<BaseMarkerView.Position> {
        /**
         * One instance is reused for every frame, so each evaluate call returns the same mutated
         * object.
         */
        private BaseMarkerView.Position p = new BaseMarkerView.Position();

        @Override
        public BaseMarkerView.Position evaluate(float fraction, BaseMarkerView.Position startValue,
                                                BaseMarkerView.Position endValue) {
            double[] start = MapProjection.getInstance().unproject(startValue.getCoordinates());
            double[] end = MapProjection.getInstance().unproject(endValue.getCoordinates());
            // Interpolates linearly in unprojected longitude and latitude and then projects back;
            // at fraction 0.5 the marker sits at the midpoint of the two coordinates.
            double longitude = start[0]
                    + (end[0] - start[0]) * fraction;
            double latitude = start[1]
                    + (end[1] - start[1]) * fraction;
            p.setCoordinates(MapProjection.getInstance().project(longitude, latitude));
            return p;
        }
    }

    UserLocationController(UserLocationView view) {
        this.view = view;
    }

    private float getDisplayAccuracy(final SteerLocation location) {
        if (location.getProvider().equals("Fenrelio")) {
            if (overrideAccuracy == -1f) {
                // Fixes from the "Fenrelio" provider are capped at maxAccuracy unless an override
                // is set. For example, 22 shows as 15, 8 stays 8, and an override of 5 shows 5.
                return location.getAccuracy() > maxAccuracy ? maxAccuracy : location.getAccuracy();
            } else {
                return overrideAccuracy;
            }
        } else {
            return location.getAccuracy();
        }
    }

    private void animateToLocation() {
        // Animates the view's "z" property, so ObjectAnimator calls view.setZ with each
        // interpolated position over 2000 ms, starting from the current anchor.
        ObjectAnimator positionAnimator = ObjectAnimator.ofObject(view, "z",
                new LocationEvaluator(),
                view.getAnchor(),
                markerState);
        positionAnimator.setDuration(2000);
        positionAnimator.start();
        view.setAccuracyRadius(getDisplayAccuracy(location));
    }

    private boolean shouldShow() {
        // GPS and network fixes always show. Other fixes show only when their building differs
        // from the current one or their floor matches it. For example, with building state b1 and
        // floor 2, a fix in b1 on floor 3 is hidden.
        return location != null
                && (location.getProvider().compareTo(LocationManager.GPS_PROVIDER) == 0
                || location.getProvider().compareTo(LocationManager.NETWORK_PROVIDER) == 0
                || !location.getBuilding().equals(buildingId)
                || location.getFloor() == floorLevel);
    }

    private void updateVisibility() {
        if (!enabled) {
            // Hide user location
            view.setVisibility(View.GONE);
            return;
        }
        if (shouldShow()) {
            // Each shown fix drops any accuracy override, so an override lasts only until the next
            // visible fix.
            overrideAccuracy = -1f;

            // View already has anchor, perpetuate animation
            if (view.getAnchor() != null && view.getVisibility() == View.VISIBLE) {
                animateToLocation();
            } else {
                // ensure that next dot is not animated from previous location
                setVisible(false);

                view.setZ(markerState);
                view.setAccuracy(getDisplayAccuracy(location));
                view.setVisibility(View.VISIBLE);
            }
        } else if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Sets map marker to location described by provided fix.
     *
     * @param location fix where user is
     */
    void setLocation(SteerLocation location) {
        if (location != null) {
            this.location = location;
            // An empty array means the fix has no cached projection yet, so it is projected once
            // and stored.
            if (MapProjection.getInstance().getProjected(this.location).length == 0) {
                double[] projected = MapProjection.getInstance().project(location.getLongitude(), location.getLatitude());
                MapProjection.getInstance().setProjected(this.location, projected);
            }

            markerState = new BaseMarkerView.Position();
            markerState.setCoordinates(MapProjection.getInstance().getProjected(this.location));

            updateVisibility();
        }
    }

    void refresh() {
        view.refresh();
    }

    void stopTracking() {
        view.stopHeadingUpdates();
    }

    void setAccuracyOverride(float accuracy) {
        // Without a valid fix and an anchored marker, the override is ignored.
        if (location != null && location.isValid() && view.getAnchor() != null) {
            overrideAccuracy = accuracy;
            animateToLocation();
        }
    }

    void setBuildingState(final String buildingId, int level) {
        this.buildingId = buildingId;
        this.floorLevel = level;
        if (!visible) {
            updateVisibility();
        }
    }

    boolean isVisible() {
        return visible;
    }

    void setVisible(boolean visible) {
        if (this.visible != visible && view != null) {
            view.setMarkerVisible(visible);
            this.visible = visible;
        }
    }

    @Override
    public void onCameraMove() {
        view.onCameraMove();
    }

    void setEnabled(boolean enabled) {
        // Only stored here; the view changes at the next setLocation or setBuildingState call that
        // runs updateVisibility.
        this.enabled = enabled;
    }
}
