/*
 * Picks one stop from each group of candidates, in group order, by requesting directions from the
 * previous pick (the origin for the first group) to every candidate and keeping the one with the
 * shortest route duration. resolveNext drives the chain and findClosest sends the requests.
 * bestRoute, bestIndex and pendingCount carry the running choice across the asynchronous callbacks
 * and are reset when a group finishes, so the next group starts only after the previous one
 * completes. Picks accumulate in resolvedStops, which goes to the ResultCallback after the last
 * group.
 */
package com.fenrelio.smart;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

final class RouteResolver {

    interface ResultCallback {
        void onResolved(List<Waypoint> resolved);
    }

    private interface ClosestCallback {
        void onClosest(Waypoint closest);
    }

    private Context context;
    private int bestIndex;
    private List<Waypoint> resolvedStops = new ArrayList<>();
    private RouteLeg bestRoute = null;
    private int pendingCount = 0;

    RouteResolver(Context ctx) {
        context = ctx;

    }

    /**
     * The stops list is consumed: each finished group is removed from its front, so the caller's
     * list is empty once the callback fires. An empty list returns without ever calling back.
     */
    private void resolveNext(final SteerLocation origin, final List<List<Waypoint>> stops, final ResultCallback callback) {
        if (stops.size() == 0) {
            return;
        }

        this.findClosest(origin, stops.get(0), new RouteResolver.ClosestCallback() {
            @Override
            public void onClosest(Waypoint closest) {
                stops.remove(0);
                resolvedStops.add(closest);
                if (stops.size() == 0) {
                    callback.onResolved(resolvedStops);
                } else {
                    // this is the same ClosestCallback, so the chain continues with the chosen
                    // stop's site as the new starting point.
                    findClosest(closest.getSite(), stops.get(0), this);
                }
            }
        });
    }

    void resolveRoute(SteerLocation origin, List<List<Waypoint>> stops, ResultCallback callback) {
        resolveNext(origin, stops, callback);
    }

    // Requests a route to every candidate and reports the one with the shortest duration.
    private void findClosest(SteerLocation closestTo, final List<Waypoint> stops,
                             final ClosestCallback callback) {

        for (final Waypoint stop : stops) {

            RouteRequest request = new RouteRequest.Builder()
                    .setStart(closestTo)
                    .setWaypoint(stop.getSite(), stop.getName())
                    .build();

            SdkHolder.getController().requestDirections(this.context, request, new RouteCallback() {
                @Override
                public void onRouteResult(Route result) {
                    RouteLeg route = (RouteLeg) result.getRoutes().get(0);
                    // The strict comparison keeps the earlier-arriving route on a tie; for
                    // durations arriving as 40, 25, 30 the candidate with 25 wins.
                    if (bestRoute == null || RouteUtils.routeDuration(bestRoute) > RouteUtils.routeDuration(route)) {
                        bestRoute = route;
                        bestIndex = stops.indexOf(stop);
                    }
                    // Results and errors both count, so the group completes once every request has
                    // answered; a cancelled request is not counted.
                    pendingCount++;

                    if (pendingCount == stops.size()) {
                        callback.onClosest(stops.get(bestIndex));
                        pendingCount = 0;
                        bestRoute = null;
                        bestIndex = 0;
                    }
                }

                @Override
                public void onRouteError(RouteError error) {
                    pendingCount++;

                    if (pendingCount == stops.size()) {
                        // If every request failed, bestIndex is still 0 and the first candidate is
                        // chosen.
                        callback.onClosest(stops.get(bestIndex));
                        pendingCount = 0;
                        bestRoute = null;
                        bestIndex = 0;
                    }
                }

                @Override
                public void onRouteCancelled(RouteRequest routeRequest) {

                }
            });
        }
    }
}
