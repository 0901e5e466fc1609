package com.fenrelio.smart;

import com.mapbox.mapboxsdk.BuildConfig;

class SdkInfo {

    /**
     * Reports the smart name only when the class com.fenrelio.smart.y can be loaded at runtime.
     */
    public static String getSdkName() {
        String name = "FenrelioCore";
        try {
            Class.forName("com.fenrelio.smart.y");
            name = "FenrelioSmartSDK";
        } catch(ClassNotFoundException ex) {
        }
        return name;
    }

    public static String getMapboxVersion() {
        return BuildConfig.MAPBOX_SDK_VERSION;
    }

    public static int getBuildCode() {
        return 1597;
    }

    public static String getSdkVersion() {
        return "android-smart-1.9.0";
    }
}
