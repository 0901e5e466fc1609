package com.fenrelio.smart;

/**
 * Every callback receives the RouteNavigator that raised it. onStateChanged reports its state as a
 * boolean.
 */
interface NavigationListener2 {
  void onStarted(RouteNavigator navigator);
  
  void onResult(RouteNavigator navigator, RouteError error);
  
  void onLocation(RouteNavigator navigator, SteerLocation location);
  
  void onRouteStep(RouteNavigator navigator, RouteStep step);
  
  void onRouteUpdate(RouteNavigator navigator, RouteProgress progress);
  
  void onStateChanged(RouteNavigator navigator, boolean state);
  
  void onStopped(RouteNavigator navigator);
  
  void onRouteStepChanged(RouteNavigator navigator, RouteStep step);
  
  void onFinished(RouteNavigator navigator);
}
