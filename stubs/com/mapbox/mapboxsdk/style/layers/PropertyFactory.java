// Stand-in for the Mapbox Maps SDK class PropertyFactory: builds the layer properties the SDK sets.
package com.mapbox.mapboxsdk.style.layers;

import android.graphics.Color;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Each factory returns a plain PropertyValue, whereas the SDK returns a LayoutPropertyValue for
 * layout properties such as visibility and line-cap, or a PaintPropertyValue for paint properties
 * such as line-width and line-color.
 */
public class PropertyFactory {

    public static PropertyValue<String> visibility(String value) {
        return new PropertyValue<>("visibility", value);
    }

    public static PropertyValue<String> iconImage(String value) {
        return new PropertyValue<>("icon-image", value);
    }

    public static PropertyValue<Boolean> iconAllowOverlap(Boolean value) {
        return new PropertyValue<>("icon-allow-overlap", value);
    }

    public static PropertyValue<String> lineCap(String value) {
        return new PropertyValue<>("line-cap", value);
    }

    public static PropertyValue<String> lineJoin(String value) {
        return new PropertyValue<>("line-join", value);
    }

    public static PropertyValue<Float> lineWidth(Float value) {
        return new PropertyValue<>("line-width", value);
    }

    /** Like the SDK, a colour int is stored as an rgba() string. */
    public static PropertyValue<String> lineColor(int value) {
        String alpha = new DecimalFormat("#.###", new DecimalFormatSymbols(Locale.US)).format(Color.alpha(value) / 255f);
        return new PropertyValue<>("line-color", String.format(Locale.US, "rgba(%d, %d, %d, %s)",
                Color.red(value), Color.green(value), Color.blue(value), alpha));
    }
}
