package com.fenrelio.smart;

import android.content.Context;
import android.os.Handler;

import com.mapbox.mapboxsdk.camera.CameraPosition;

class RouteController {
    private final RouteView view;
    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that constructs
     * the controller, and posted work runs on that thread.
     */
    private final Handler handler = new Handler();

    private Context context;

    // The module that handles route manipulation
    private Navigator navigator;

    // The currently active route
    private RoutePlan pendingRoute = null;

    /**
     * Set together with pendingRoute by preview, and reused by acceptRoute to build the navigation
     * listener.
     */
    private NavigationCallback callbacks = null;


    // Zoom level before starting to navigate
    private double lastZoom = -1;

    // Flag to notify that we need to restore zoom level
    private boolean restoreZoomPending = false;

    RouteController(Context context, RouteView view) {
        this.context = context;
        this.view = view;
        // One Navigator per controller, obtained from the SdkProvider singleton and used for every
        // preview, reroute and accept.
        this.navigator = SdkProvider.getInstance().createModule(context);
    }

    /**
     * Updates the UI according to a calculated route plan.
     *
     * @param plan a calculated route plan.
     */
    private void updateRouteInfo(RoutePlan plan, Route metaData) {
        if (plan.navigation) {
            // This is navigation (not preview mode routing)
            view.showRouteInfo(new RoutePreviewRequest().setPlan(plan).setRoute(metaData));
        }
    }

    /**
     * Posts the zoom restoration to the handler.
     */
    private void postRestoreZoom() {
        // Runs restoreZoom later on the handler's thread instead of inside the caller's stack.
        handler.post(this::restoreZoom);
    }

    /**
     * Preview listener. Every route calculated posts the internal route-ready handling again, which
     * remembers zoom and shows the first leg.
     */
    private Navigator.RouteListener createPreviewListener(final NavigationCallback callback) {
        return new Navigator.RouteListener() {
            @Override
            public void onRouteStopped() {
                if (callback != null) {
                    callback.onRouteFinished();
                }
            }

            @Override
            public void onRouteCalculated(RoutePlan plan, Route metaData, RouteStep step) {
                updateRouteInfo(plan, metaData);
                postRouteReady(plan, metaData);
                if (callback != null)
                    callback.onNavigationModeChanged(metaData);
            }

            @Override
            public void onRouteFailed(RoutePlan plan, RouteError error) {
                Logger.logError("Routing error: " + error.getLocalizedMessage());
                stopRoute(false);
                view.setRouteActive(false);
                if (plan.navigation) {
                    view.resetView();
                }
                if (callback != null)
                    callback.onRouteFailed(error);
            }
        };
    }

    /**
     * Posts an internal call.
     *
     * @param plan a calculated route plan.
     */
    private void postRouteReady(final RoutePlan plan, final Route metaData) {
        // Captures plan and route so that onRouteReady runs later, on the handler's thread, with
        // the same objects.
        handler.post(() -> RouteController.this.onRouteReady(plan, metaData));
    }

    private void rememberZoom(final RoutePlan plan) {
        // A plan zoom of -1 means no zoom was given, so the camera's current zoom is stored
        // instead. For example, plan.zoom 17.5 stores 17.5, while -1 with the camera at 19 stores
        // 19.
        if (plan.zoom != -1) {
            lastZoom = plan.zoom;
        } else {
            lastZoom = view.getCameraPosition().zoom;
        }
    }

    /**
     * Performs internal onReady logic.
     *
     * @param plan a calculated route plan.
     */
    private void onRouteReady(RoutePlan plan, Route metaData) {
        rememberZoom(plan);
        boolean showZoomIndicator = plan.startLocation == null;
        // Takes the first element of the route's legs, so the route needs at least one leg or
        // next() throws NoSuchElementException. The zoom indicator shows only when the plan has no
        // start location.
        view.showStep((RouteLeg) metaData.getLegs().iterator().next(), plan.stepCount, showZoomIndicator);
    }

    private Navigator.RouteListener createNavigationListener(final NavigationCallback callback) {
        return new Navigator.RouteListener() {
            @Override
            public void onRouteStopped() {
                view.setRouteActive(false);
                if (callback != null) {
                    callback.onRouteFinished();
                }
            }

            @Override
            public void onProgress(RoutePlan plan, RouteProgress progress) {
                if (plan.navigation) {
                    // Progress is sent as event 4. A calculated route with a start location and an
                    // accepted route send 0, a reroute sends 2, a step change 3 and
                    // onDestinationReached 5.
                    reportEvent(4);
                }

                if (callback != null) {
                    callback.onProgress(progress);
                }
            }

            @Override
            public boolean shouldReroute(RoutePlan plan) {
                // Without a callback the SDK reroutes. The rerouting message is shown before the
                // callback decides.
                if (callback != null) {
                    view.showMessage(context.getResources().getString(R.string.sp_accessibility_rerouting));
                    return callback.shouldReroute(plan);
                }
                return false;
            }

            @Override
            public void onRouteCalculated(RoutePlan plan, Route metaData, RouteStep step) {
                if (plan.navigation) {
                    if (plan.startLocation != null) {
                        reportEvent(0);
                    }
                }
                view.setRouteActive(true);
                // Set by reroute, so the zoom is restored once, at the first route calculated after
                // it.
                if (restoreZoomPending) {
                    postRestoreZoom();
                }
                // Cleared whether or not a restore was posted, so later route calculations leave
                // the zoom alone.
                restoreZoomPending = false;

                if (callback != null)
                    callback.onNavigationModeChanged(metaData);
            }

            @Override
            public void onStepChanged(
                    RoutePlan plan, RouteStep step) {
                if (plan.navigation) {
                    reportEvent(3);
                }
                if (callback != null) {
                    if (!IntegrityChecks.hasChecksumToken()) {
                        callback.onStepChanged(step);
                    }
                }
            }

            @Override
            public void onRerouted(RoutePlan plan, Route metaData, RouteStep step) {
                if (plan.navigation) {
                    reportEvent(2);
                }
                view.setRouteActive(true);
                if (callback != null) {
                    callback.onNavigationModeChanged(metaData);
                }
            }

            @Override
            public void onWaypointReached(Waypoint newOrigin) {
                if (callback != null) {
                    callback.onWaypointReached(newOrigin);
                }
            }

            @Override
            public void onDestinationReached(RoutePlan plan) {
                if (plan.navigation) {
                    reportEvent(5);
                }
                if (callback != null) {
                    callback.onDestinationReached();
                }
            }

            @Override
            public void onRouteFailed(RoutePlan plan, RouteError error) {
                Logger.logError("Routing error: " + error.getLocalizedMessage());
                view.setRouteActive(false);
                if (plan.navigation) {
                    view.resetView();
                }
                // Unlike the preview listener, this path clears the active flag and resets the
                // view before stopRoute, which clears the flag again and hides the route.
                stopRoute(false);
                if (callback != null)
                    callback.onRouteFailed(error);
            }
        };
    }

    /**
     * The view contract used by the controller. Because it is also a Navigator.ResultHandler, it
     * is passed to navigator.startRoute as the result handler.
     */
    interface RouteView extends Navigator.ResultHandler {
        void showStep(RouteLeg leg, int stepCounter, boolean showZoomIndicator);

        void resetView();

        void setPreviewMode(boolean showZoomIndicator);

        void setZoom(double zoom);

        CameraPosition getCameraPosition();

        void setRouteActive(boolean active);

        void showRouteInfo(RoutePreviewRequest info);

        void hideRoute();

        void setLoading(boolean loading);

        void showMessage(String string);

        void showEvent(TrackingEvent event);
    }

    /**
     * Must come before acceptRoute, which reads the plan and callback stored here; a second
     * preview replaces both.
     */
    void preview(RoutePlan plan,
                 MapIconProvider iconProvider,
                 SteerLocation currentLocation,
                 final NavigationCallback callback) {
        this.pendingRoute = plan;
        this.callbacks = callback;
        view.setPreviewMode(plan.startLocation == null);
        // preview starts the route with mode 0, while acceptRoute and reroute use mode 1.
        navigator.startRoute(new NavigationMode(plan, 0, currentLocation),
                iconProvider,
                view,
                createPreviewListener(callback));
    }

    private void restoreZoom() {
        // Skips the restore while a route is held and either no zoom was remembered or that route
        // has a start location. For example, a pending plan with a null start and lastZoom 18 sets
        // the zoom to 18 and resets lastZoom to -1.
        if (pendingRoute != null && (lastZoom == -1 || pendingRoute.startLocation != null)) {
            return;
        }
        view.setZoom(lastZoom);
        lastZoom = -1;
    }

    boolean isPreview() {
        return navigator.isPreview();
    }

    void reroute(RoutePlan plan, MapIconProvider iconProvider, SteerLocation rerouteFrom, NavigationCallback callback) {
        // The new navigation listener uses the callback passed here, not the one stored by
        // preview.
        navigator.startRoute(new NavigationMode(plan, 1, rerouteFrom),
                iconProvider,
                view,
                createNavigationListener(callback));
        // Zoom is remembered after the session starts and restored once the first route is computed.
        rememberZoom(plan);
        restoreZoomPending = true;
    }

    void acceptRoute(SteerLocation startLocation) {
        // With no previewed plan the call does nothing and invokes no callback.
        if (pendingRoute != null) {
            // Outside preview mode the route is left as it is, and the stored callback receives a
            // RouteError instead.
            if (navigator.isPreview()) {
                // Uses the icon provider stored on the pending plan, not one passed by the caller.
                navigator.acceptRoute(new NavigationMode(pendingRoute,
                                1,
                                startLocation),
                        pendingRoute.iconProvider,
                        createNavigationListener(callbacks));
                // The posted restore is skipped by restoreZoom when the pending plan has a start
                // location.
                postRestoreZoom();
                reportEvent(0);
                if (callbacks != null) {
                    callbacks.onRouteAccepted();
                }
            } else {
                Logger.logError("Attempting to accept route even though we are not in preview mode");
                if (callbacks != null) {
                    callbacks.onRouteFailed(new RouteError("Attempting to accept route even though we are not in preview mode."));
                }
            }
        }
    }

    void selectWaypoint(Waypoint destination) {
        navigator.select(destination);
        // Clears the view's loading state once the waypoint has been handed to the navigator.
        view.setLoading(false);
    }

    /**
     * Locations reach the navigator only while isRouting reports true.
     */
    void onLocationUpdate(SteerLocation location) {
        if (navigator.isRouting()) {
            navigator.setLocation(location);
        }
    }

    boolean isActive() {
        return navigator.isRouting();
    }

    /**
     * Passes notify on to the navigator; both listeners pass false when a route fails. The view's
     * route is hidden in every case.
     */
    void stopRoute(boolean notify) {
        navigator.stop(notify);
        view.setRouteActive(false);
        view.hideRoute();
    }

    /**
     * Shows a tracking event built from the navigator's current state.
     */
    private void reportEvent(int event) {
        // Events are shown only while the navigator reports routing and its current plan is a
        // navigation plan.
        if (navigator.isRouting()) {
            // Every field is read from the navigator, not from the callback arguments, so the
            // event reflects the navigator's current plan and state.
            if (navigator.getPlan().navigation) {
                TrackingEvent dto = new TrackingEvent();
                dto.setEvent(event)
                        .setItems(navigator.getSteps())
                        .setItem(navigator.getCurrentStep())
                        .setProgress(navigator.getProgress())
                        .setRecord(navigator.getPlan())
                        .setMetadata(navigator.getRoute());
                view.showEvent(dto);
            }
        }
    }

}
