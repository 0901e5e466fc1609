package com.fenrelio.smart.listeners;

/**
 * Hears the navigation a user task runs: the route preview shown, navigation started, ended,
 * the destination reached, or failed (with a reason such as "ROUTE_NOT_FOUND").
 */
public interface NavigationEventListener {
    void onNavigationPreviewAppeared();

    void onNavigationStarted();

    void onNavigationEnded();

    void onNavigationDestinationReached();

    void onNavigationFailed(String reason);
}
