package com.fenrelio.smart;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.fenrelio.smart.listeners.UserTaskListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a POISelectionUserTask: while it runs it takes every map click. A click on a place with a
 * localRef selects it and completes the task; clicks elsewhere are ignored.
 */
class PoiTaskRunner implements UserTaskNavigator {

    private SmartMapFragment fragment;
    private POISelectionUserTask userTask;
    private List<UserTaskListener> listeners = new ArrayList<>();

    PoiTaskRunner(SmartMapFragment fragment, POISelectionUserTask userTask) {
        this.fragment = fragment;
        this.userTask = userTask;
    }

    @Override
    public void setTask(UserTask task) {
        if (task instanceof POISelectionUserTask) {
            userTask = (POISelectionUserTask) task;
        }
    }

    @Override
    public void start() {
        notifyListeners("STARTED");
    }

    @Override
    public void stop() {
        finish("CANCELLED");
    }

    /**
     * Objects with a localRef come first in the rendered list, so the first one is the place.
     */
    @Override
    public boolean isNavigating(LatLng location) {
        List<SmartMapObject> rendered = fragment.getRenderedSmartMapObjects(location);
        if (!rendered.isEmpty() && !rendered.get(0).getLocalRef().isEmpty()) {
            userTask.setSelection(rendered.get(0));
            finish("COMPLETED");
        }
        return true;
    }

    @Override
    public void addListener(UserTaskListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * The task is removed from the arguments first, so a reloaded map does not restart it.
     */
    private void finish(String response) {
        fragment.getArguments().remove(SmartMapFragment.ARGUMENT_POI_TASK);
        notifyListeners(response);
    }

    private void notifyListeners(String response) {
        for (UserTaskListener listener : listeners) {
            listener.onUserTaskResponse(userTask, response);
        }
    }
}
