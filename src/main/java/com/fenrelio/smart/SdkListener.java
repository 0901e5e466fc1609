package com.fenrelio.smart;

/**
 * Something SdkLoader hands to the route module (RouteDatabaseModule.dispatchEvent), which keeps it in
 * SdkHolder.
 */
interface SdkListener {
}
