package com.fenrelio.smart;

/**
 * Answers of a directions request. onRouteCancelled is called when the request was cancelled
 * while its calculation ran.
 */
interface RouteCallback {

    void onRouteResult(Route result);

    void onRouteError(RouteError error);

    void onRouteCancelled(RouteRequest request);
}
