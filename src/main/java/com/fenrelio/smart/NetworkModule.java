package com.fenrelio.smart;

/**
 * Slot of the network module in the module list. No part of this SDK build hooks into it, so its
 * lifecycle calls do nothing.
 */
final class NetworkModule extends IdleModule {

    private NetworkModule() {
    }

    static SdkLifecycleModule create() {
        return new NetworkModule();
    }
}
