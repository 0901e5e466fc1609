// Stand-in for the Mapbox Maps SDK class PolylineOptions: colour and width of a polyline to add.
package com.mapbox.mapboxsdk.annotations;

public final class PolylineOptions {

    private int color = 0xff000000;
    private float width = 10;

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
