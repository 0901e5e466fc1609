// Stand-in for the Mapbox Maps SDK class CameraPosition: target, zoom, tilt, bearing and padding of the camera.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.Arrays;

/**
 * Unlike the SDK's CameraPosition, this one has no equals, hashCode or Parcelable support. Two
 * positions with the same values are therefore unequal under equals.
 */
public final class CameraPosition {

    public static final CameraPosition DEFAULT =
            new CameraPosition(new LatLng(), 0, 0, 0, new double[] {0, 0, 0, 0});

    /** Fields a Builder leaves unset are null (target, padding) or -1 (zoom, tilt, bearing): the map keeps them. */
    public final LatLng target;
    public final double zoom;
    public final double tilt;
    public final double bearing;
    /** Left, top, right, bottom in screen pixels. */
    public final double[] padding;

    public CameraPosition(LatLng target, double zoom, double tilt, double bearing, double[] padding) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
        this.padding = padding;
    }

    public CameraPosition(LatLng target, double zoom, double tilt, double bearing) {
        this(target, zoom, tilt, bearing, null);
    }

    @Override
    public String toString() {
        return "Target: " + target + ", Zoom:" + zoom + ", Bearing:" + bearing + ", Tilt:" + tilt
                + ", Padding:" + Arrays.toString(padding);
    }

    public static final class Builder {
        private LatLng target = null;
        private double zoom = -1;
        private double tilt = -1;
        private double bearing = -1;
        private double[] padding = null;

        public Builder() {
        }

        public Builder(CameraPosition previous) {
            if (previous != null) {
                target = previous.target;
                zoom = previous.zoom;
                tilt = previous.tilt;
                bearing = previous.bearing;
                padding = previous.padding;
            }
        }

        public Builder target(LatLng location) {
            this.target = location;
            return this;
        }

        public Builder zoom(double zoom) {
            this.zoom = zoom;
            return this;
        }

        /** Like the SDK, the bearing is kept within [0, 360). */
        public Builder bearing(double bearing) {
            double direction = bearing;
            while (direction >= 360) {
                direction -= 360;
            }
            while (direction < 0) {
                direction += 360;
            }
            this.bearing = direction;
            return this;
        }

        /** Like the SDK, the tilt is clamped to [0, 60]. */
        public Builder tilt(double tilt) {
            this.tilt = Math.max(0, Math.min(60, tilt));
            return this;
        }

        public Builder padding(double[] padding) {
            this.padding = padding;
            return this;
        }

        public Builder padding(double left, double top, double right, double bottom) {
            this.padding = new double[] {left, top, right, bottom};
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, tilt, bearing, padding);
        }
    }
}
