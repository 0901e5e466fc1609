/*
 * Process-wide singleton that runs telemetry upload under a TelemetryConfig. start keeps a new or
 * changed config, hands it to the SDK state and creates a TelemetryUploader. With policy "PROCESS"
 * upload starts at once. With "ACTIVITY" it starts and stops as the app moves between foreground
 * and background, through a Foreground listener. While running, a location request forwards fixes
 * to the SDK state, and every 30 seconds on the main thread the tracking data is written and
 * reset. stop tears this down and forgets the config.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class TelemetryManager {

    private static TelemetryManager instance = null;

    @Nullable
    private TelemetryConfig config = null;

    @Nullable
    private TelemetryUploader telemetry;

    /**
     * Built once when the singleton is created. Using the same object for request and
     * removeRequest lets stopTelemetry remove exactly the request that startTelemetry added.
     */
    private final SteerLocationListener locationListener =
            SdkBridge.getInstance().decorate(createLocationListener());

    /**
     * Bound to the main looper, so the periodic writes run on the main thread. stopTelemetry
     * cancels the pending one with removeCallbacksAndMessages(null).
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean started = false;

    @Nullable
    private Foreground.Listener foregroundListener = null;

    private TelemetryManager() {
    }

    @NonNull
    private SteerLocationListener createLocationListener() {
        return new SteerLocationListener() {
            @Override
            public void onLocationChanged(SteerLocation location) {
                SdkBridge.getInstance().getState().sendLocation(location);
            }

            @Override
            public String toString() {
                return "LocationListener$" + TelemetryManager.class.getSimpleName();
            }
        };
    }

    private void startTelemetry() {
        // Without an uploader nothing starts and started stays false.
        if (telemetry != null) {
            started = true;
            telemetry.start();
            SmartSdk.getCore().request(locationListener);
            scheduleSend(config);
        }
    }

    public static TelemetryManager getInstance() {
        if (instance == null) {
            instance = new TelemetryManager();
        }

        return instance;
    }

    private void onActivityBackground() {
        if (config != null && "ACTIVITY".equals(config.backgroundPolicy)) {
            stopTelemetry();
        }
    }

    private void stopAndReset() {
        // The config and uploader are dropped only under "PROCESS". Under other policies they
        // remain for a later restart.
        stopTelemetry();
        if (config != null && "PROCESS".equals(config.backgroundPolicy)) {
            config = null;
            telemetry = null;
        }

        started = false;
    }

    private void onActivityForeground() {
        if (config != null && "ACTIVITY".equals(config.backgroundPolicy)) {
            ensureStarted();
        }
    }

    private void ensureStarted() {
        // The started guard keeps a repeated foreground event from adding a second location
        // request and a second send loop.
        if (!started) {
            Logger.log("[ TLMTR ]", "Telemetry started: " + config);
            startTelemetry();
        }
    }

    private void stopTelemetry() {
        if (telemetry != null && telemetry.isRunning()) {
            Logger.log("[ TLMTR ]", "Telemetry stopped");
            telemetry.stop();
        }

        SmartSdk.getCore().removeRequest(locationListener);
        handler.removeCallbacksAndMessages(null);
        started = false;
    }

    @NonNull
    private static Foreground.Listener createForegroundListener() {
        return new Foreground.Listener() {
            @Override
            public void onBecameBackground() {
                getInstance().onActivityBackground();
            }

            @Override
            public void onBecameForeground() {
                getInstance().onActivityForeground();
            }
        };

    }

    public void start(@NonNull Context context, @NonNull final TelemetryConfig config)
            throws SdkNotStartedException {
        if (SdkBridge.getInstance().getState() == null) {
            throw new SdkNotStartedException();
        }


        // Nothing is restarted when an equal config is passed again, so calling start twice with
        // the same settings leaves the running upload alone.
        if (this.config == null || this.config != null && !this.config.equals(config)) {
            stopAndReset();
            this.config = config;
            SdkBridge.getInstance().getState().setOptions(config);
            telemetry = new TelemetryUploader(context, this.config);
            if ("PROCESS".equals(config.backgroundPolicy)) {
                ensureStarted();
            } else {
                Logger.log("[ TLMTR ]", "Telemetry ready: " + config);
                // The previous Foreground listener is removed first, so only one stays registered.
                if (foregroundListener != null) {
                    Foreground.get().removeListener(foregroundListener);
                }

                foregroundListener = createForegroundListener();
                Foreground.get().addListener(foregroundListener);
            }
        }
    }

    private void scheduleSend(final TelemetryConfig config) {

        // Each run posts the next one 30000 ms later, so writes repeat until stopTelemetry clears
        // the handler.
        handler.postDelayed(() -> {
            sendAndReschedule(config);
        }, 30000L);
    }

    private void sendAndReschedule(TelemetryConfig config) {
        SdkBridge.getInstance().getState().writeAndResetTrackingData();
        scheduleSend(config);
    }

    public void stop() {
        // Clearing config after the reset means later foreground and background callbacks find no
        // config and do nothing.
        stopAndReset();
        config = null;
    }
}
