/*
 * Callbacks a route navigator sends to its observer: route found or failed, step changes, progress
 * and location updates, reroute needs and results, arrival and state changes. Each one receives
 * the navigator that raised it.
 */
package com.fenrelio.smart;

interface RouteNavigatorListener {
  void onArrived(RouteNavigator navigator);
  
  void onRouteFailed(RouteNavigator navigator, RouteError error);
  
  void onLocation(RouteNavigator navigator, SteerLocation location);
  
  void onRerouted(RouteNavigator navigator, RouteStep step);
  
  void onRouteUpdate(RouteNavigator navigator, RouteProgress progress);
  
  void onStateChanged(RouteNavigator navigator, boolean state);
  
  void onRouteFound(RouteNavigator navigator);
  
  void onRouteStepChanged(RouteNavigator navigator, RouteStep step);
  
  void onRerouteNeeded(RouteNavigator navigator);
}
