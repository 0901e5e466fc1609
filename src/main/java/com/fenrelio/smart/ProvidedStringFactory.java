/*
 * Dagger factory for a String: get calls StringModule.provideString on every call and throws
 * NullPointerException with a message when it returns null, while create hands out one shared
 * instance.
 */
package com.fenrelio.smart;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvidedStringFactory implements Factory<String> {
  private static final ProvidedStringFactory INSTANCE = new ProvidedStringFactory();

  @Override
  public String get() {
    return Preconditions.checkNotNull(StringModule.provideString(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<String> create() {
    return INSTANCE;
  }
}
