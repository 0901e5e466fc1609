package com.fenrelio.smart;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Listener of the positioning guide (LowLevelGuide). The guide calls these on its GuideThread;
 * every method does nothing by default, so a listener overrides only what it needs.
 */
abstract class GuideListener {

    /**
     * A beacon the guide resolved: match[0] is its id, match[1] its use (for example
     * "beaconfence"), which may be null.
     */
    void onBeaconMatch(String[] match, int rssi) {
    }

    /**
     * A new position. The location object is the guide's reused "Fenrelio" fix.
     */
    void onLocation(SteerLocation location) {
    }

    void onMessages(String[] messages) {
    }

    /**
     * Beacon ids heard since the last request, strongest first.
     */
    void onDevices(ArrayList<String> devices) {
    }

    void onQueryResult(String dataRef) {
    }

    void onLoaded(File file, String name) {
    }

    void onLoadError(String name, IOException error) {
    }

    void onBeaconDbAdded(boolean added) {
    }

    void onAccessResult(boolean granted) {
    }
}
