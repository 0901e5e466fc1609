/*
 * Registers itself as the SdkProvider instance when the class is initialized, and builds a new
 * RoutingSession for each createModule call.
 */
package com.fenrelio.smart;

import android.content.Context;

class NavigationModuleFactory extends SdkProvider {
    private NavigationModuleFactory() {
        super();
    }

    static {
        SdkProvider.setInstance(new NavigationModuleFactory());
    }

    @Override
    protected Navigator createModule(Context context) {
        return new RoutingSession(context);
    }
}
