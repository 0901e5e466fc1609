package com.fenrelio.smart;

import android.content.Context;

/**
 * Process-wide static state with no synchronization.
 */
@SuppressWarnings("WeakerAccess")
class SdkHolder {

  private static RouteDatabase controller;

  private static SdkListener listener;

  static void initialize(Context context) {
    SdkHolder.controller = new RouteDatabase();
  }

  static SdkListener getListener() {
    return listener;
  }

  public static RouteDatabase getController() {
    return controller;
  }

  static void setListener(SdkListener listener) {
    SdkHolder.listener = listener;
  }

  /**
   * Must follow initialize(), since controller is used without a null check. Supported means an
   * offline bundle or offline mode is configured: the route data then comes from the bundle, and
   * otherwise the route database is updated from the server's all_routes.
   */
  static void disableIfUnsupported(Context context, SdkConfig config) {
    if (!isSupported(config)) {
      controller.update();
    }
  }

  private static boolean isSupported(SdkConfig config) {
    return config.getOfflineSource() != null || config.isOfflineMode();
  }

  /**
   * Can be called before initialize() or repeatedly, because the null check covers both.
   */
  static void reset() {
    if (controller != null) {
      controller.close();
    }
    controller = null;
  }

}
