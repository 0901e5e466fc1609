package com.fenrelio.smart;

import com.fenrelio.smart.listeners.UserTaskListener;
import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Runs one UserTask on the map and reports its outcome to the listeners added.
 */
interface UserTaskNavigator {

    void setTask(UserTask task);

    void start();

    void stop();

    boolean isNavigating(LatLng location);

    void addListener(UserTaskListener listener);
}
