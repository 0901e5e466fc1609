package com.fenrelio.smart;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = {SdkModule.class, CacheModule.class})
interface SdkComponent {
    // Fills SdkClient's fields from SdkModule and CacheModule.
    void inject(SdkClient sdk);
}
