package com.fenrelio.smart;

/**
 * The map's search suggestions as an SDK module.
 */
final class MapModule {

    private MapModule() {
    }

    static SdkLifecycleModule create() {
        return SdkModuleBase.getInstance();
    }
}
