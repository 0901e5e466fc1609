package com.fenrelio.smart;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.fenrelio.smart.listeners.NavigationEventListener;
import com.fenrelio.smart.listeners.UserTaskListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives one InternalUserTask from map display through navigation, and reports each outcome to
 * listeners as STARTED, COMPLETED, CANCELLED or ERROR.
 */
class InternalTaskRunner implements UserTaskNavigator {

    private SmartMapFragment fragment;
    private InternalUserTask userTask;
    private List<UserTaskListener> listeners = new ArrayList<>();
    private NavigationEventListener navigationListener;
    private boolean destinationReached = false;
    private boolean navigating = false;

    InternalTaskRunner(SmartMapFragment fragment, InternalUserTask userTask, NavigationEventListener listener) {
        this.fragment = fragment;
        this.userTask = userTask;
        this.navigationListener = listener;
    }

    /**
     * Listeners hear CANCELLED before the fragment cleans up the task by its id.
     */
    private void notifyCancelled() {
        for(UserTaskListener listener : listeners) {
            listener.onUserTaskResponse(userTask, "CANCELLED");
        }
        fragment.cleanupInternalUserTask(userTask.getId());
    }

    /**
     * Selecting the item on the map starts route building and navigation. The click handler
     * cancels the task instead.
     */
    private void showTaskOnMap() {
        fragment.getMapView().setRouteBuilder(MapRequest.fromItem(userTask.getItem())
                .setActionEnabled(false)
                .setOnSelectListener(item -> startFromSample(item))
                .setClickHandler(() -> notifyCancelled()));

        fragment.updateInternalTaskMarker(userTask.getId());
    }

    @Override
    public void setTask(UserTask user) {
        // Tasks that are not InternalUserTask are ignored, so the current task stays unchanged.
        // start() shows the task on the map.
        if(user instanceof InternalUserTask) {
            userTask = (InternalUserTask)user;
        }
    }

    @Override
    public void stop() {
        // destinationReached is not set here, so if the route then finishes, it is reported as
        // CANCELLED.
        fragment.getMapView().stopNavigation();
    }

    private void buildRouteAndStart(SteerLocation item) {
        BuildingInfo originalBuilding = new BuildingInfo.RouteBuilder()
                .from(item)
                .build();
        startNavigation(originalBuilding);
    }

    @Override
    public void start() {
        for(UserTaskListener listener : listeners) {
            listener.onUserTaskResponse(userTask, "STARTED");
        }
        showTaskOnMap();
    }

    /**
     * The flag is set before the mode is read. The mode comes from the fragment arguments and
     * defaults to 0, which is preview.
     */
    private void startNavigation(final BuildingInfo building) {
        navigating = true;
        // 0 = preview, 1 = active navigation
        int mode = fragment.getArguments().getInt("ARGUMENT_NAVIGATION_MODE", 0);
        NavigationCallback callback = createNavigationCallback(building);
        if(mode == 0) {
            fragment.getMapView().requestRoute(building, callback);
        } else {
            fragment.getMapView().handleRouteUpdate(building, callback);
        }
    }

    /**
     * The location argument is not used. Only the flag is returned.
     */
    @Override
    public boolean isNavigating(LatLng location) {
        return navigating;
    }

    @Override
    public void addListener(UserTaskListener listener) {
        // Null listeners are dropped. The same listener added twice is notified twice.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    private void startFromSample(final SteerLocation item) {
        buildRouteAndStart(item);
    }

    private NavigationCallback createNavigationCallback(final BuildingInfo building) {
        return new NavigationCallback() {
            @Override
            public void onNavigationModeChanged(EventMetadata eventMetadata) {
                // The mode is written back into the arguments so that a later startNavigation
                // opens in the mode last shown.
                boolean isPreview = fragment.getMapView().isPreviewMode();
                if (isPreview) {
                    fragment.getArguments().putInt("ARGUMENT_NAVIGATION_MODE", 0);
                    if (navigationListener != null) {
                        navigationListener.onNavigationPreviewAppeared();
                    }
                } else {
                    fragment.getArguments().putInt("ARGUMENT_NAVIGATION_MODE", 1);
                    fragment.removeSelectionIfAny();
                    if (navigationListener != null) {
                        navigationListener.onNavigationStarted();
                    }
                }
            }

            @Override
            public void onRouteFinished() {
                // Both argument keys are removed, so the next navigation starts in preview by
                // default.
                navigating = false;
                fragment.getArguments().remove("ARGUMENT_NAVIGATION_TASK");
                fragment.getArguments().remove("ARGUMENT_NAVIGATION_MODE");
                fragment.removeSelectionIfAny();
                if (navigationListener != null) {
                    navigationListener.onNavigationEnded();
                }
                for(UserTaskListener listener : listeners) {
                    // destinationReached is never reset. Once it is set, any later finish on this
                    // instance reports COMPLETED.
                    if(destinationReached) {
                        listener.onUserTaskResponse(userTask, "COMPLETED");
                    } else {
                        listener.onUserTaskResponse(userTask, "CANCELLED");
                    }
                }
                fragment.cleanupInternalUserTask(userTask.getId());
            }

            @Override
            public void onWaypointReached(Waypoint waypoint) {
                Logger.log("[ SMART ]", "Waypoint reached: " + waypoint);
                // With 3 waypoints, reaching index 1 navigates to index 2, and reaching index 2
                // does nothing. A waypoint not in the list gives -1, which navigates to index 0.
                int index = building.waypoints.indexOf(waypoint);
                if (index < (building.waypoints.size() - 1)) {
                    index++;
                    Waypoint next = building.waypoints.get(index);
                    fragment.getMapView().setRouteStyle(next);
                }
            }

            @Override
            public void onDestinationReached() {
                if(navigationListener != null) {
                    navigationListener.onNavigationDestinationReached();
                }
                // The flag is set before stopping, so a finish that follows the stop reports
                // COMPLETED.
                destinationReached = true;
                fragment.getMapView().stopNavigation();
            }

            @Override
            public void onRouteFailed(RouteError error) {
                // Unlike onRouteFinished, this keeps the argument keys and does not clean up the
                // task.
                navigating = false;
                if(navigationListener != null) {
                    navigationListener.onNavigationFailed("ROUTE_NOT_FOUND");
                }
                for(UserTaskListener listener : listeners) {
                    listener.onUserTaskResponse(userTask, "ERROR");
                }
            }
        };
    }
}
