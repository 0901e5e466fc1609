package com.fenrelio.smart;

import android.content.Context;

/**
 * Applies the config flags to the running SDK: starts/stops health monitoring and the location
 * sample recorder, and installs the global crash handler.
 */
final class FeatureModule extends SdkLifecycleModule {
    private EidMonitor trackingHelper = null;
    private LocationSampleRecorder pollingTimer = null;

    /**
     * Chains to the handler that was installed before, so existing crash behaviour still runs
     * after logging. Each call wraps the current handler once more.
     */
    private void installCrashHandler() {
        final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> reportUncaught(handler, thread, throwable));
    }

    @Override
    protected void onConfigure(Context context, SdkConfig config) {
        applyFeatures(context, config);
    }

    @Override
    protected void onDestroy(Context context) {
        if (trackingHelper != null) {
            HealthMonitor.unregister(trackingHelper);
            trackingHelper = null;
        }

        if (pollingTimer != null) {
            pollingTimer.stopRecording();
            HealthMonitor.unregister(pollingTimer);
            pollingTimer = null;
        }
    }

    /**
     * Logs first, then hands off to the previous handler. With no previous handler, the process
     * exits with status 2.
     */
    private static void reportUncaught(Thread.UncaughtExceptionHandler defaultHandler, Thread thread, Throwable throwable) {
        Logger.error(throwable);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        } else {
            System.exit(2);
        }
    }

    /**
     * Runs on every configure, so each branch must undo what the other branch set up. Turning
     * monitoring off drops both helpers and stops HealthMonitor.
     */
    private void applyFeatures(Context context, SdkConfig startupConfig) {
        int g = startupConfig.getFlags();
        if (StatusFlags.isMonitoringEnabled(g)) {
            HealthMonitor.start();

            if (StatusFlags.isEidMonitorEnabled(g)) {
                trackingHelper = new EidMonitor(context);
                HealthMonitor.register(trackingHelper);
            } else {
                HealthMonitor.unregister(trackingHelper);
                trackingHelper = null;
            }

            if (StatusFlags.isSampleRecordingEnabled(g)) {
                // Stops the previous recorder before replacing it, so two recorders never run at
                // once.
                if (pollingTimer != null) pollingTimer.stopRecording();
                pollingTimer = new LocationSampleRecorder(60);
                pollingTimer.startRecording(context, StatusFlags.isDebugEnabled(g), true);
                HealthMonitor.register(pollingTimer);
            } else {
                if (pollingTimer != null) {
                    pollingTimer.stopRecording();
                    HealthMonitor.unregister(pollingTimer);
                    pollingTimer = null;
                }
            }
        } else {
            HealthMonitor.unregister(trackingHelper);
            trackingHelper = null;
            if (pollingTimer != null) {
                pollingTimer.stopRecording();
                pollingTimer = null;
            }
            HealthMonitor.stop();
        }

        // The crash handler, upgrade receiver and registry flag are applied whether or not
        // monitoring is on.
        if (StatusFlags.isCrashHandlerEnabled(g)) {
            installCrashHandler();
        }

        OnUpgradeReceiver.setEnabled(StatusFlags.isUpgradeReceiverEnabled(g));

        ModuleRegistry.getInstance().applyFlag(StatusFlags.isDisabledOption(g));
    }

    @Override
    protected void onStart() {
        // no-op
    }

    @Override
    protected void onCreate(Context context) {
        // no-op
    }
}
