package com.fenrelio.smart;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.fenrelio.smart.listeners.NavigationEventListener;
import com.fenrelio.smart.listeners.UserTaskListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The part InternalTaskRunner and NavigationTaskRunner share: requests a task's route in preview or
 * active navigation per the fragment argument ARGUMENT_NAVIGATION_MODE, follows it and reports
 * STARTED, COMPLETED, CANCELLED or ERROR to the listeners. The hooks do nothing here.
 */
abstract class RouteTaskRunner<T extends UserTask> implements UserTaskNavigator {

    SmartMapFragment fragment;
    T userTask;
    private List<UserTaskListener> listeners = new ArrayList<>();
    private NavigationEventListener navigationListener;
    private boolean destinationReached = false;
    private boolean navigating = false;

    RouteTaskRunner(SmartMapFragment fragment, T userTask, NavigationEventListener listener) {
        this.fragment = fragment;
        this.userTask = userTask;
        this.navigationListener = listener;
    }

    /**
     * Runs where the map leaves preview and where the route finishes, before the navigation
     * listener hears it.
     */
    void clearSelection() {
    }

    /**
     * Runs after the listeners heard COMPLETED or CANCELLED from a finished route.
     */
    void taskEnded() {
    }

    /**
     * Runs when the route fails, before the listeners hear of it.
     */
    void routeFailed() {
    }

    /**
     * Runs when a waypoint is reached, before the next one is styled.
     */
    void waypointReached(Waypoint waypoint) {
    }

    /**
     * The route then finishes and reports CANCELLED, unless the destination was reached.
     */
    @Override
    public void stop() {
        fragment.getMapView().stopNavigation();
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

    void notifyListeners(String response) {
        for (UserTaskListener listener : listeners) {
            listener.onUserTaskResponse(userTask, response);
        }
    }

    /**
     * The flag is set before the mode is read. The mode comes from the fragment arguments and
     * defaults to 0, which is preview.
     */
    void startNavigation(final RoutePlan plan) {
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

    NavigationCallback createNavigationCallback(final RoutePlan plan) {
        return new NavigationCallback() {
            @Override
            public void onNavigationModeChanged(Route eventMetadata) {
                // The mode is written back into the arguments so that a later startNavigation
                // opens in the mode last shown.
                if (fragment.getMapView().isPreviewMode()) {
                    fragment.getArguments().putInt("ARGUMENT_NAVIGATION_MODE", 0);
                    if (navigationListener != null) {
                        navigationListener.onNavigationPreviewAppeared();
                    }
                } else {
                    fragment.getArguments().putInt("ARGUMENT_NAVIGATION_MODE", 1);
                    clearSelection();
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
                clearSelection();
                if (navigationListener != null) {
                    navigationListener.onNavigationEnded();
                }
                // destinationReached is never reset. Once it is set, any later finish on this
                // instance reports COMPLETED.
                notifyListeners(destinationReached ? "COMPLETED" : "CANCELLED");
                taskEnded();
            }

            @Override
            public void onWaypointReached(Waypoint waypoint) {
                waypointReached(waypoint);
                // With 3 waypoints, reaching index 1 navigates to index 2, and reaching index 2
                // does nothing. A waypoint not in the list gives -1, which navigates to index 0.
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
                // The flag is set before stopping, so a finish that follows the stop reports
                // COMPLETED.
                destinationReached = true;
                fragment.getMapView().stopNavigation();
            }

            @Override
            public void onRouteFailed(RouteError error) {
                navigating = false;
                routeFailed();
                if (navigationListener != null) {
                    navigationListener.onNavigationFailed("ROUTE_NOT_FOUND");
                }
                notifyListeners("ERROR");
            }
        };
    }
}
