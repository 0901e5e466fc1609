package com.fenrelio.smart;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.fenrelio.smart.listeners.NavigationEventListener;
import com.fenrelio.smart.listeners.UserTaskListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app's NavigationUserTask: requests the route to its destination at once, in preview or
 * active navigation per the fragment argument ARGUMENT_NAVIGATION_MODE, and reports STARTED,
 * COMPLETED, CANCELLED or ERROR to the listeners.
 */
class NavigationTaskRunner implements UserTaskNavigator {

    private SmartMapFragment fragment;
    private NavigationUserTask userTask;
    private List<UserTaskListener> listeners = new ArrayList<>();
    private NavigationEventListener navigationListener;
    private boolean destinationReached = false;
    private boolean navigating = false;

    NavigationTaskRunner(SmartMapFragment fragment, NavigationUserTask userTask, NavigationEventListener listener) {
        this.fragment = fragment;
        this.userTask = userTask;
        this.navigationListener = listener;
    }

    @Override
    public void setTask(UserTask task) {
        if (task instanceof NavigationUserTask) {
            userTask = (NavigationUserTask) task;
        }
    }

    @Override
    public void start() {
        for (UserTaskListener listener : listeners) {
            listener.onUserTaskResponse(userTask, "STARTED");
        }
        SmartMapObject target = userTask.getDestination();
        SteerLocation destination = LocationFactory.create("task", target.getLatitude(), target.getLongitude(),
                target.getBuildingRef(), target.getFloorIndex());
        BuildingInfo plan = new BuildingInfo.RouteBuilder()
                .from(destination)
                .build();
        plan.destinationName = target.getTitle();

        navigating = true;
        // 0 = preview, 1 = active navigation
        int mode = fragment.getArguments().getInt("ARGUMENT_NAVIGATION_MODE", 0);
        NavigationCallback callback = createNavigationCallback(plan);
        if (mode == 0) {
            fragment.getMapView().requestRoute(plan, callback);
        } else {
            fragment.getMapView().handleRouteUpdate(plan, callback);
        }
    }

    /**
     * The route then finishes and reports CANCELLED, unless the destination was reached.
     */
    @Override
    public void stop() {
        fragment.getMapView().stopNavigation();
    }

    @Override
    public boolean isNavigating(LatLng location) {
        return navigating;
    }

    @Override
    public void addListener(UserTaskListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    private void notifyListeners(String response) {
        for (UserTaskListener listener : listeners) {
            listener.onUserTaskResponse(userTask, response);
        }
    }

    private NavigationCallback createNavigationCallback(final BuildingInfo plan) {
        return new NavigationCallback() {
            @Override
            public void onNavigationModeChanged(EventMetadata eventMetadata) {
                // The mode shown is kept in the arguments, so a restarted task opens in it.
                if (fragment.getMapView().isPreviewMode()) {
                    fragment.getArguments().putInt("ARGUMENT_NAVIGATION_MODE", 0);
                    if (navigationListener != null) {
                        navigationListener.onNavigationPreviewAppeared();
                    }
                } else {
                    fragment.getArguments().putInt("ARGUMENT_NAVIGATION_MODE", 1);
                    if (navigationListener != null) {
                        navigationListener.onNavigationStarted();
                    }
                }
            }

            @Override
            public void onRouteFinished() {
                navigating = false;
                fragment.getArguments().remove("ARGUMENT_NAVIGATION_TASK");
                fragment.getArguments().remove("ARGUMENT_NAVIGATION_MODE");
                if (navigationListener != null) {
                    navigationListener.onNavigationEnded();
                }
                notifyListeners(destinationReached ? "COMPLETED" : "CANCELLED");
            }

            @Override
            public void onWaypointReached(Waypoint waypoint) {
                int index = plan.waypoints.indexOf(waypoint);
                if (index < (plan.waypoints.size() - 1)) {
                    fragment.getMapView().setRouteStyle(plan.waypoints.get(index + 1));
                }
            }

            @Override
            public void onDestinationReached() {
                if (navigationListener != null) {
                    navigationListener.onNavigationDestinationReached();
                }
                destinationReached = true;
                fragment.getMapView().stopNavigation();
            }

            @Override
            public void onRouteFailed(RouteError error) {
                navigating = false;
                fragment.getArguments().remove("ARGUMENT_NAVIGATION_TASK");
                if (navigationListener != null) {
                    navigationListener.onNavigationFailed("ROUTE_NOT_FOUND");
                }
                notifyListeners("ERROR");
            }
        };
    }
}
