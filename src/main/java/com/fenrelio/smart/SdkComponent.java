package com.fenrelio.smart;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = {StringModule.class, CacheModule.class})
interface SdkComponent {
    // Fills FenrelioClient's fields from StringModule and CacheModule.
    void inject(FenrelioClient sdk);
}
