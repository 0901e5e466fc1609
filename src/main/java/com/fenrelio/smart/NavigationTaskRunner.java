package com.fenrelio.smart;

import com.fenrelio.smart.listeners.NavigationEventListener;

/**
 * Runs the app's NavigationUserTask: requests the route to its destination at once, in preview or
 * active navigation per the fragment argument ARGUMENT_NAVIGATION_MODE, and reports STARTED,
 * COMPLETED, CANCELLED or ERROR to the listeners.
 */
class NavigationTaskRunner extends RouteTaskRunner<NavigationUserTask> {

    NavigationTaskRunner(SmartMapFragment fragment, NavigationUserTask userTask, NavigationEventListener listener) {
        super(fragment, userTask, listener);
    }

    @Override
    public void setTask(UserTask task) {
        if (task instanceof NavigationUserTask) {
            userTask = (NavigationUserTask) task;
        }
    }

    @Override
    public void start() {
        notifyListeners("STARTED");
        SmartMapObject target = userTask.getDestination();
        SteerLocation destination = LocationFactory.create("task", target.getLatitude(), target.getLongitude(),
                target.getBuildingRef(), target.getFloorIndex());
        RoutePlan plan = new RoutePlan.RouteBuilder()
                .from(destination)
                .build();
        plan.destinationName = target.getTitle();
        startNavigation(plan);
    }

    /**
     * A failed route also drops the task kept in the arguments.
     */
    @Override
    void routeFailed() {
        fragment.getArguments().remove("ARGUMENT_NAVIGATION_TASK");
    }
}
