package com.fenrelio.smart;

/**
 * Slot of the route module in the module list. No part of this SDK build hooks into it (the route
 * database has RouteDatabaseModule), so its lifecycle calls do nothing.
 */
final class RouteModule extends IdleModule {
}
