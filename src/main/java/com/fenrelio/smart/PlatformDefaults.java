/*
 * Registers itself as the SdkBridge instance when the class loads, supplying LocationStore's
 * beacon reporter and wrapping location listeners.
 */
package com.fenrelio.smart;

class PlatformDefaults extends SdkBridge {
    static {
        setInstance(new PlatformDefaults());
    }

    private PlatformDefaults() {
    }

    @Override
    protected BeaconReporter getState() {
        return LocationStore.getReporter();
    }

    @Override
    protected SteerLocationListener decorate(SteerLocationListener callback) {
        return LocationListenerWrapper.wrap(callback);
    }
}
