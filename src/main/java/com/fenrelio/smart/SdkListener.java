package com.fenrelio.smart;

/**
 * Something SdkLoader hands to the route module (SdkModule2.dispatchEvent), which keeps it in
 * SdkHolder.
 */
interface SdkListener {
}
