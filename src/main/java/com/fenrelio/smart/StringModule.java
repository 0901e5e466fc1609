package com.fenrelio.smart;

import dagger.Module;
import dagger.Provides;

/**
 * Provides FenrelioClient's injected apiKey. The client's key travels in SdkConfig, so this is
 * only a non-null placeholder.
 */
@Module
final class StringModule {

    private StringModule() {
    }

    @Provides
    static String provideString() {
        return "";
    }
}
