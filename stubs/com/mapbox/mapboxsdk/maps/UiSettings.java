// Stand-in for the Mapbox Maps SDK class UiSettings: the map's gesture and widget settings.
package com.mapbox.mapboxsdk.maps;

import android.view.View;
import android.view.ViewGroup;

public final class UiSettings {

    private final View compassView;
    private final int[] attributionMargins = new int[4];
    private boolean compassEnabled = true;
    private boolean logoEnabled = true;
    private boolean attributionEnabled = true;
    private boolean scrollGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;

    UiSettings(View compassView) {
        this.compassView = compassView;
    }

    /** A disabled compass is not shown. */
    public void setCompassEnabled(boolean compassEnabled) {
        this.compassEnabled = compassEnabled;
        compassView.setEnabled(compassEnabled);
        compassView.setVisibility(compassEnabled ? View.VISIBLE : View.INVISIBLE);
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }

    /** Sets the compass view's margins within the map view. */
    public void setCompassMargins(int left, int top, int right, int bottom) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) compassView.getLayoutParams();
        params.setMargins(left, top, right, bottom);
        compassView.setLayoutParams(params);
    }

    public int getCompassMarginLeft() {
        return ((ViewGroup.MarginLayoutParams) compassView.getLayoutParams()).leftMargin;
    }

    public int getCompassMarginTop() {
        return ((ViewGroup.MarginLayoutParams) compassView.getLayoutParams()).topMargin;
    }

    public int getCompassMarginRight() {
        return ((ViewGroup.MarginLayoutParams) compassView.getLayoutParams()).rightMargin;
    }

    public int getCompassMarginBottom() {
        return ((ViewGroup.MarginLayoutParams) compassView.getLayoutParams()).bottomMargin;
    }

    /**
     * Margins are only kept in the array here; the SDK applies them to the layout of its
     * attribution view.
     */
    public void setAttributionMargins(int left, int top, int right, int bottom) {
        attributionMargins[0] = left;
        attributionMargins[1] = top;
        attributionMargins[2] = right;
        attributionMargins[3] = bottom;
    }

    public int getAttributionMarginLeft() {
        return attributionMargins[0];
    }

    public int getAttributionMarginTop() {
        return attributionMargins[1];
    }

    public int getAttributionMarginRight() {
        return attributionMargins[2];
    }

    public int getAttributionMarginBottom() {
        return attributionMargins[3];
    }

    /**
     * Only records the flag; the SDK's setting also shows or hides the attribution view.
     */
    public void setAttributionEnabled(boolean enabled) {
        attributionEnabled = enabled;
    }

    public boolean isAttributionEnabled() {
        return attributionEnabled;
    }

    /**
     * Only records the flag; the SDK's setting also shows or hides the logo view.
     */
    public void setLogoEnabled(boolean enabled) {
        logoEnabled = enabled;
    }

    public boolean isLogoEnabled() {
        return logoEnabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public boolean isTiltGesturesEnabled() {
        return tiltGesturesEnabled;
    }

    /** Turns the gestures on or off together (scroll and tilt are the ones this stand-in has). */
    public void setAllGesturesEnabled(boolean enabled) {
        setScrollGesturesEnabled(enabled);
        setTiltGesturesEnabled(enabled);
    }
}
