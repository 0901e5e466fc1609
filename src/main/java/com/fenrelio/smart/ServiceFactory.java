/*
 * Dagger factory that hands out RouteRequester instances from RouteRequesterModule through one
 * shared factory object.
 */
package com.fenrelio.smart;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ServiceFactory implements Factory<RouteRequester> {
  private static final ServiceFactory instance = new ServiceFactory();

  public static Factory<RouteRequester> create() {
    return instance;
  }

  @Override
  public RouteRequester get() {
    // A null from the provider method makes checkNotNull throw NullPointerException with this
    // message.
    return Preconditions.checkNotNull(RouteRequesterModule.provideRouteRequester(),
                                      "Cannot return null from a non-@Nullable @Provides method");
  }
}
