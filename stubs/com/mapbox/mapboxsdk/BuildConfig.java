// Stand-in for the Mapbox Maps SDK class BuildConfig: the version of this stand-in.
package com.mapbox.mapboxsdk;

public final class BuildConfig {

    public static final String MAPBOX_SDK_VERSION = "0.0.0-stand-in";
}
