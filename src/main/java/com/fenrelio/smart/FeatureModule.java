/*
 * Each onConfigure rereads the config's flag bits and reconciles the two optional monitors with
 * them, creating, replacing or dropping each one so the fields track the last applied flags.
 * onDestroy releases whatever is still held. The crash handler wraps whichever default handler
 * exists when it is installed and logs the throwable before passing it on.
 */
package com.fenrelio.smart;

import android.content.Context;

/**
 * Applies the config flags to the running SDK: starts/stops health monitoring and the location
 * sample recorder, and installs the global crash handler.
 */
final class FeatureModule extends SdkLifecycleModule {
    private EidMonitor eidMonitor = null;
    private LocationSampleRecorder sampleRecorder = null;

    private void installCrashHandler() {
        // Captures the current default handler so the new one can chain to it; if there was none,
        // the process exits with status 2 after logging.
        final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> reportUncaught(handler, thread, throwable));
    }

    @Override
    protected void onConfigure(Context context, SdkConfig config) {
        applyFeatures(context, config);
    }

    @Override
    protected void onDestroy(Context context) {
        if (eidMonitor != null) {
            HealthMonitor.unregister(eidMonitor);
            eidMonitor = null;
        }

        if (sampleRecorder != null) {
            sampleRecorder.stopRecording();
            HealthMonitor.unregister(sampleRecorder);
            sampleRecorder = null;
        }
    }

    private static void reportUncaught(Thread.UncaughtExceptionHandler defaultHandler, Thread thread, Throwable throwable) {
        Logger.error(throwable);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        } else {
            System.exit(2);
        }
    }

    /**
     * Turning monitoring off stops the sample recorder and then HealthMonitor itself. While sample
     * recording stays enabled, every configure stops the old recorder and builds a new one with
     * 60.
     */
    private void applyFeatures(Context context, SdkConfig startupConfig) {
        int flags = startupConfig.getFlags();
        if (StatusFlags.isMonitoringEnabled(flags)) {
            HealthMonitor.start();

            if (StatusFlags.isEidMonitorEnabled(flags)) {
                eidMonitor = new EidMonitor(context);
                HealthMonitor.register(eidMonitor);
            } else {
                HealthMonitor.unregister(eidMonitor);
                eidMonitor = null;
            }

            if (StatusFlags.isSampleRecordingEnabled(flags)) {
                if (sampleRecorder != null) sampleRecorder.stopRecording();
                sampleRecorder = new LocationSampleRecorder(60);
                // The debug flag is passed through along with true as the third argument, and the
                // recorder is registered with HealthMonitor only after it has started.
                sampleRecorder.startRecording(context, StatusFlags.isDebugEnabled(flags), true);
                HealthMonitor.register(sampleRecorder);
            } else {
                if (sampleRecorder != null) {
                    sampleRecorder.stopRecording();
                    HealthMonitor.unregister(sampleRecorder);
                    sampleRecorder = null;
                }
            }
        } else {
            HealthMonitor.unregister(eidMonitor);
            eidMonitor = null;
            if (sampleRecorder != null) {
                sampleRecorder.stopRecording();
                sampleRecorder = null;
            }
            HealthMonitor.stop();
        }

        if (StatusFlags.isCrashHandlerEnabled(flags)) {
            installCrashHandler();
        }

        // The upgrade receiver and the registry flag are set on every configure, whatever the
        // monitoring flags say.
        OnUpgradeReceiver.setEnabled(StatusFlags.isUpgradeReceiverEnabled(flags));

        ModuleRegistry.getInstance().applyFlag(StatusFlags.isDisabledOption(flags));
    }

    @Override
    protected void onShutdown() {
        // no-op
    }

    @Override
    protected void onCreate(Context context) {
        // no-op
    }
}
