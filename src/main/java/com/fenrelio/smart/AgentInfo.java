/*
 * Describes the device for HTTP requests: a User-Agent from SdkInfo's name and version, the
 * Android release, model and package, plus network checks. Every network method goes through
 * activeNetwork, so a null context or absent ConnectivityManager reads as no network.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * The device side of HTTP requests: the User-Agent and the state of the network.
 */
final class AgentInfo {

    private AgentInfo() {
    }

    /**
     * E.g. "FenrelioSDK/1.2.3 (Android 15; Pixel 8; com.example.app)".
     */
    static String getUserAgent(Context context) {
        // A null context still yields a User-Agent, with "unknown" as the package.
        String packageName = context != null ? context.getPackageName() : "unknown";
        return SdkInfo.getSdkName() + "/" + SdkInfo.getSdkVersion()
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + "; " + packageName + ")";
    }

    static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        // No active network counts as unavailable, the same as a disconnected one.
        return info != null && info.isConnected();
    }

    static boolean isAvailable(Context context) {
        return isNetworkAvailable(context);
    }

    /**
     * Whether whole-type meta downloads (the offline database) are used; always on.
     */
    static boolean isOfflineEnabled(Context context) {
        return true;
    }

    static String getNetworkInfo(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Yields e.g. "WIFI, connected=true", or "none" when no network is active.
        return info != null ? info.getTypeName() + ", connected=" + info.isConnected() : "none";
    }

    private static NetworkInfo activeNetwork(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }
}
