/*
 * An SdkInstanceHolder that registers itself when its class loads and forwards lifecycle hooks to
 * SmartSdk, BluetoothController, LocationStore and TelemetryManager. The private constructor
 * leaves the static initializer as the only place an instance is made.
 */
package com.fenrelio.smart;

import android.content.Context;

class SdkBootstrap extends SdkInstanceHolder {

    static {
        // Runs once at class initialization, so loading the class is enough to register the
        // instance.
        setInstance(new SdkBootstrap());
    }

    private SdkBootstrap() {}

    @Override
    protected void onCreate(Context context) {
        SmartSdk.start(context);
        BluetoothController.start(context);
    }

    @Override
    protected void onDestroy(Context context) {
        // An SdkNotStartedException from refresh is printed and swallowed, so onDestroy returns
        // normally.
        try {
            SmartSdk.refresh();
        } catch (SdkNotStartedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected BeaconReporter getReporter() {
        return LocationStore.getReporter();
    }

    @Override
    protected void onConfigure(Context context, SdkConfig config) {
        SmartSdk.applyConfig(config);
        Logger.log("[SCANNER]", "auto recovery enabled: " + config.isAutoRecoveryEnabled());
        BluetoothController.setAutoRecovery(config.isAutoRecoveryEnabled());
        // Telemetry captures and uploads under the config's telemetry base uri, when it has one.
        if (config.getTelemetryUri() != null) {
            // A failure to start telemetry is only printed. The configuration applied above stays
            // in effect.
            try {
                TelemetryManager.getInstance().start(context, new TelemetryConfig.Builder(context)
                        .setApiKey(config.getApiKey())
                        .setBaseUrl(config.getTelemetryUri().toString())
                        .build());
            } catch (SdkNotStartedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onShutdown() {
        // Runs first so telemetry removes its location request from SmartSdk's core before
        // SmartSdk.shutdown.
        TelemetryManager.getInstance().stop();
        SmartSdk.shutdown();
    }

    @Override
    protected void broadcastLocationValid(Context context, boolean locationValid) {
        SmartSdk.broadcastLocationValid(context, locationValid);
    }
}
