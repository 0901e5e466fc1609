// Stand-in for the Mapbox Maps SDK class R: the view ids the SDK looks up inside a MapView.
package com.mapbox.mapboxsdk;

public final class R {

    public static final class id {
        /** Outside the 0x7f package ids that aapt gives the app's resources. */
        public static final int compassView = 0x7e0b0001;
    }
}
