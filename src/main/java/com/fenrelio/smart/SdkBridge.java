package com.fenrelio.smart;

/**
 * Class to bridge the SDK to an external module that implements the missing components.
 */
abstract class SdkBridge {

    private static SdkBridge instance;

    /**
     * One-time registration. A second call throws IllegalStateException.
     */
    public static void setInstance(SdkBridge factory) {
        if (instance != null) {
            throw new IllegalStateException();
        }
        instance = factory;
    }

    public static SdkBridge getInstance() {
        if (instance != null) {
            return instance;
        }
        // Loading with initialization runs the static initializer of PlatformDefaults. If loading
        // fails or nothing registers, this still returns null.
        try {
            // Initialize the default implementation class so it can register itself:
            Class.forName(PlatformDefaults.class.getName(), true,
                    PlatformDefaults.class.getClassLoader());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Return value set by the static initializer.
        return SdkBridge.instance;
    }


    /**
     * The state reporter is the target that we will be mapping beacons to
     *
     * @return
     */
    protected abstract BeaconReporter getState();

    /**
     * Decorates the location callback.
     *
     * @param decorated The callback already set up by the SDK.
     * @return
     */
    protected abstract SteerLocationListener decorate(SteerLocationListener decorated);

}
