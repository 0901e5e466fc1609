/*
 * Load callbacks: only onLoaded is required; the other hooks default to doing nothing.
 */
package com.fenrelio.smart;

interface LoadListener {

  default void onStart() {}

  void onLoaded();

  default void onError(SdkLoadException ex) {}

  default void onFinish() {}
}
