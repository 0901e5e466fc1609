package com.fenrelio.smart;

import dagger.MembersInjector;

public final class SmartSDKMembersInjector
    implements MembersInjector<SmartSDK> {

  /**
   * Writes the field directly, so SmartSDK.factory must stay visible within this package.
   */
  public static void injectFactory(SmartSDK instance, GeofenceFactory factory) {
    instance.factory = factory;
  }

}
