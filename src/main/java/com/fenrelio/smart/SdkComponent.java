package com.fenrelio.smart;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = {StringModule.class, ProjectIdModule.class})
interface SdkComponent {
    // Fills FenrelioClient's fields from StringModule and ProjectIdModule.
    void inject(FenrelioClient sdk);
}
