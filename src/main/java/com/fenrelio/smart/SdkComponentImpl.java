/*
 * Builds an injector that fills a FenrelioClient's apiKey and projectId through the FieldInjector
 * helpers. create goes through the Builder, whose build runs initialize in the constructor, so
 * both providers exist before any inject call.
 */
package com.fenrelio.smart;

import dagger.internal.DoubleCheck;

import javax.inject.Provider;

/**
 * Sets apiKey and projectId on FenrelioClient instances from two providers.
 */
public final class SdkComponentImpl implements SdkComponent {
    private Provider<String> apiKeyProvider;
    private Provider<Integer> projectIdProvider;

    @Override
    public void inject(FenrelioClient client) {
        injectFenrelioClient(client);
    }

    public static SdkComponent create() {
        return new Builder().build();
    }

    private FenrelioClient injectFenrelioClient(FenrelioClient client) {
        FieldInjector.injectName(client, this.apiKeyProvider.get());
        FieldInjector.injectCount(client, this.projectIdProvider.get());
        return client;
    }

    private void initialize(Builder builder) {
        // DoubleCheck memoizes the factory: the first get() computes the value and later calls
        // return the same one, so every injected client receives the same key and id.
        this.apiKeyProvider = DoubleCheck.provider(ProvidedStringFactory.create());
        this.projectIdProvider = DoubleCheck.provider(NullCheckedIntegerFactory.create());
    }

    private SdkComponentImpl(Builder builder) {
        this.initialize(builder);
    }

    public static final class Builder {
        public SdkComponent build() {
            return new SdkComponentImpl(this);
        }

        private Builder() {
        }
    }
}
