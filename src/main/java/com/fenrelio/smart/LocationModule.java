package com.fenrelio.smart;

/**
 * Slot of the location module in the module list. No part of this SDK build hooks into it, so its
 * lifecycle calls do nothing.
 */
final class LocationModule extends IdleModule {

    private LocationModule() {
    }

    static SdkLifecycleModule create() {
        return new LocationModule();
    }
}
