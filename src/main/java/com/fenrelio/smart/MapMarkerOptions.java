/*
 * Holds the marker's object and style strings, set through chained setters that each return this
 * and read back through getters that fill in defaults for a missing layout or icon image.
 */
package com.fenrelio.smart;

import org.parceler.Parcel;

/**
 * A marker added through SmartMapFragment: the object plus the style values written into the
 * "marker" source. A marker without an icon image uses the ordinary marker image.
 */
@Parcel
class MapMarkerOptions extends BaseOptions {

    /**
     * These field names are the strings MapMarkerOptions$$Parcelable uses to read and set them, so
     * renaming one means changing that wrapper too.
     */
    SmartMapObject smartMapObject;
    String layout;
    String iconImage;
    String textColor;
    String textHaloColor;

    /**
     * The parcel wrapper builds instances with this no-argument constructor before filling in the
     * fields.
     */
    MapMarkerOptions() {
    }

    MapMarkerOptions smartMapObject(SmartMapObject smartMapObject) {
        this.smartMapObject = smartMapObject;
        return this;
    }

    MapMarkerOptions layout(String layout) {
        this.layout = layout;
        return this;
    }

    MapMarkerOptions iconImage(String iconImage) {
        this.iconImage = iconImage;
        return this;
    }

    MapMarkerOptions textColor(String textColor) {
        this.textColor = textColor;
        return this;
    }

    MapMarkerOptions textHaloColor(String textHaloColor) {
        this.textHaloColor = textHaloColor;
        return this;
    }

    SmartMapObject getMapObject() { return smartMapObject; }

    String getLayout() { return layout == null ? "" : layout; }

    String getIconImage() { return iconImage == null ? MarkerOptions.DEFAULT_IMAGE_NAME : iconImage; }

    /**
     * Unlike layout and iconImage, both colors come back as stored, null included.
     */
    String getTextColor() { return textColor; }

    String getTextHaloColor() { return textHaloColor; }

    @Override
    public String toString() {
        return ToStringHelper.toStringOf(this,
                "object=" + smartMapObject,
                "iconImage=" + getIconImage(),
                "layout=" + layout);
    }
}
