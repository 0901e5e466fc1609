package com.fenrelio.smart;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Holds the user task SmartMapFragment runs now and the runner (UserTaskNavigator) running it.
 * One task at a time: the fragment checks isBusy before starting another.
 */
final class UserTaskController {

    private UserTask task = null;
    private UserTaskNavigator navigator = null;

    /**
     * @return true when the running task takes the map click, so nothing else handles it
     */
    boolean onMapClick(LatLng latLng) {
        return navigator != null && navigator.isNavigating(latLng);
    }

    UserTask getTask() {
        return task;
    }

    void setTask(UserTask task, UserTaskNavigator navigator) {
        this.task = task;
        this.navigator = navigator;
        navigator.setTask(task);
        navigator.start();
    }

    /**
     * Runs another task of the same kind on the current runner.
     */
    void replaceTask(UserTask task) {
        if (navigator != null) {
            this.task = task;
            navigator.setTask(task);
            navigator.start();
        }
    }

    boolean isBusy() {
        return task != null;
    }

    /**
     * Stops the runner; it reports the end through its listeners, which clear the task.
     */
    void cancel() {
        if (navigator != null) {
            navigator.stop();
        }
    }

    void clearTask() {
        task = null;
        navigator = null;
    }
}
