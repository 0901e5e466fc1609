package com.fenrelio.smart;

import com.fenrelio.smart.listeners.NavigationEventListener;

/**
 * Drives one InternalUserTask from map display through navigation, and reports each outcome to
 * listeners as STARTED, COMPLETED, CANCELLED or ERROR.
 */
class InternalTaskRunner extends RouteTaskRunner<InternalUserTask> {

    InternalTaskRunner(SmartMapFragment fragment, InternalUserTask userTask, NavigationEventListener listener) {
        super(fragment, userTask, listener);
    }

    /**
     * Listeners hear CANCELLED before the fragment cleans up the task by its id.
     */
    private void notifyCancelled() {
        notifyListeners("CANCELLED");
        taskEnded();
    }

    /**
     * A running route reports its own end. Without one the task ends as the card's close button
     * ends it: the card goes and listeners hear CANCELLED.
     */
    @Override
    public void stop() {
        if (isNavigating(null)) {
            super.stop();
        } else {
            fragment.getMapView().dismissSheet();
            notifyCancelled();
        }
    }

    @Override
    void taskEnded() {
        fragment.cleanupInternalUserTask(userTask.getId());
    }

    @Override
    void clearSelection() {
        fragment.removeSelectionIfAny();
    }

    @Override
    void waypointReached(Waypoint waypoint) {
        Logger.log("[ SMART ]", "Waypoint reached: " + waypoint);
    }

    /**
     * Selecting the item on the map starts route building and navigation. The click handler
     * cancels the task instead.
     */
    private void showTaskOnMap() {
        fragment.getMapView().setRouteBuilder(MapRequest.fromItem(userTask.getItem())
                .setActionEnabled(false)
                .setRouteListener(item -> startRouteFrom(item))
                .setClickHandler(() -> notifyCancelled()));

        fragment.updateInternalTaskMarker(userTask.getId());
    }

    @Override
    public void setTask(UserTask task) {
        // Tasks that are not InternalUserTask are ignored, so the current task stays unchanged.
        // start() shows the task on the map.
        if(task instanceof InternalUserTask) {
            userTask = (InternalUserTask)task;
        }
    }

    private void buildRouteAndStart(SteerLocation item) {
        RoutePlan route = new RoutePlan.RouteBuilder()
                .from(item)
                .build();
        startNavigation(route);
    }

    @Override
    public void start() {
        notifyListeners("STARTED");
        showTaskOnMap();
    }

    private void startRouteFrom(final SteerLocation item) {
        buildRouteAndStart(item);
    }
}
