package com.fenrelio.smart;

import dagger.Module;
import dagger.Provides;

/**
 * Provides FenrelioClient's injected projectId. The project travels in SdkConfig, so this is only
 * a non-null placeholder.
 */
@Module
final class ProjectIdModule {

    private ProjectIdModule() {
    }

    @Provides
    static Integer provideValue() {
        return 0;
    }
}
