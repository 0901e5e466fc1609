/*
 * Supplies the Integer from ProjectIdModule.provideValue through one shared instance: create
 * returns that instance, and get calls provideValue afresh on each call instead of caching the
 * value.
 */
package com.fenrelio.smart;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Singleton factory. get throws a NullPointerException if ProjectIdModule.provideValue returns null.
 */
public final class NullCheckedIntegerFactory implements Factory<Integer> {
    private static final NullCheckedIntegerFactory INSTANCE = new NullCheckedIntegerFactory();

    public static Factory<Integer> create() {
        return INSTANCE;
    }

    @Override
    public Integer get() {
        return Preconditions.checkNotNull(ProjectIdModule.provideValue(),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
