/*
 * Injects a RouteRequester into SmartSDK. create builds an injector whose provider wraps
 * ServiceFactory.create() in DoubleCheck, so one RouteRequester is created lazily and reused by
 * every injectMembers call on that injector.
 */
package com.fenrelio.smart;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;

import javax.inject.Provider;

public final class SdkInjectorImpl implements MembersInjector<SmartSDK> {

    private Provider<RouteRequester> routeRequesterProvider;

    private SdkInjectorImpl(Builder builder) {
        initProvider(builder);
    }


    @Override
    public void injectMembers(SmartSDK sdk) {
        injectSdk(sdk);
    }

    public static MembersInjector<SmartSDK> create() {
        return new SdkInjectorImpl.Builder().build();
    }

    private SmartSDK injectSdk(SmartSDK sdk) {
        SmartSDKMembersInjector.injectRouteRequester(sdk, routeRequesterProvider.get());

        return sdk;
    }

    public final static class Builder {


        /**
         * The builder carries no settings; build only constructs the injector.
         */
        private Builder() {
        }

        public MembersInjector<SmartSDK> build() {
            return new SdkInjectorImpl(this);
        }
    }

    private void initProvider(SdkInjectorImpl.Builder builder) {
        routeRequesterProvider = DoubleCheck.provider(ServiceFactory.create());
    }
}
