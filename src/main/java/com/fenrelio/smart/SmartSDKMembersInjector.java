package com.fenrelio.smart;

import dagger.MembersInjector;

public final class SmartSDKMembersInjector
    implements MembersInjector<SmartSDK> {

  /**
   * Writes the field directly, so SmartSDK.routeRequester must stay visible within this package.
   */
  public static void injectRouteRequester(SmartSDK instance, RouteRequester routeRequester) {
    instance.routeRequester = routeRequester;
  }

  @Override
  public void injectMembers(SmartSDK instance) {
    injectRouteRequester(instance, ServiceFactory.create().get());
  }

}
