/*
 * Static entry point for the positioning SDK. start builds one instance around a
 * PositioningManager and stores a provider for it. Every later accessor goes through that
 * provider, which runs an integrity check on each call and throws
 * UnauthorizedApiAccessRuntimeException when it fails. The started flag and the provider are kept
 * separately: shutdown clears only the flag, so accessors keep working afterwards while isReady
 * and refresh treat the SDK as stopped. Background tracking is driven by action intents sent to
 * BackgroundModeService and by the background-mode instructions helper.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

final class SmartSdk {
    /**
     * Null until start runs; getCore, getDelegate and getAllDelegates then throw
     * SdkNotStartedRuntimeException, while the other methods that use it require start to have
     * run.
     */
    private static SdkProvider holder;
    private static boolean started;
    private static boolean backgroundActive;

    private PositioningService core;
    /**
     * Written by broadcastLocationValid and read by isLocationValid.
     */
    private boolean eidValid = false;
    private PositioningService auxiliary;

    private LevelChangeNotifier listeners = new LevelChangeNotifier();

    private SmartSdk() {
    }

    static void start(Context context) {
        started = true;
        SmartSdk instance = new SmartSdk();
        // core and auxiliary start as the same object, so getAllDelegates returns a single entry
        // unless auxiliary is changed.
        instance.core = new PositioningManager();
        ((PositioningManager) instance.core).start(context);
        instance.auxiliary = instance.core;
        // The lambda captures the instance; the tamper check runs on every get, not once here.
        holder = () -> checkAuthorized(instance);
    }

    public static PositioningService getCore() {
        if(holder == null) {
            throw new SdkNotStartedRuntimeException();
        }
        return holder.get().core;
    }

    public static OptionsSetter getSettings() {
        return LocationStore.getOptionsSetter();
    }

    public static PositioningService getDelegate() {
        if(holder == null) {
            throw new SdkNotStartedRuntimeException();
        }
        return holder.get().auxiliary;
    }

    public static List<LocationTracker> getAllDelegates() {
        if(holder == null) {
            throw new SdkNotStartedRuntimeException();
        }
        ArrayList<LocationTracker> list = new ArrayList<>();
        SmartSdk sdk = holder.get();
        list.add(sdk.core);
        // The reference comparison keeps the same tracker from being listed twice.
        if(sdk.auxiliary != null && sdk.auxiliary != sdk.core) {
            list.add(sdk.auxiliary);
        }
        return list;
    }

    /**
     * Returns the last value passed to broadcastLocationValid, or false if it has not been called
     * on this instance or start has not run.
     */
    public static boolean isLocationValid() {
        return holder != null && holder.get().eidValid;
    }

    public static boolean isBackgroundActive() {
        return backgroundActive;
    }

    /**
     * True only after start, and only while the core is a PositioningManager that is scanning for
     * beacons.
     */
    public static boolean isReady() {
        if (!started) {
            return false;
        }
        PositioningService base = holder.get().core;
        if(base instanceof PositioningManager) {
            return ((PositioningManager) base).isScanningBeacons();
        }
        return false;
    }

    public static void refresh() throws SdkNotStartedException {
        if (!started) {
            throw new SdkNotStartedException();
        }
        // Only a scanning core is shut down; when the SDK is not ready, the call does nothing
        // beyond the started check.
        if (isReady()) {
            PositioningService base = holder.get().core;
            if(base instanceof PositioningManager) {
                ((PositioningManager) base).shutdown();
            }
        }
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // True if either the GPS or the network provider is on; the passive provider is not
        // considered.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Requires start to have run; holder is left in place, so the instance stays reachable
     * afterwards.
     */
    static void shutdown() {
        started = false;

        PositioningService base = holder.get().core;
        if(base instanceof PositioningManager) {
            ((PositioningManager)base).stop();
        }
    }

    static void broadcastLocationValid(Context context, boolean valid) {
        // Set before broadcasting, so receivers that query isLocationValid see the new value.
        holder.get().eidValid = valid;
        Intent intent = valid ? new Intent("com.fenrelio.sdk.STATUS_LOCATION_VALID_EID")
                              : new Intent("com.fenrelio.sdk.STATUS_LOCATION_NO_VALID_EID");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    static void applyConfig(SdkConfig cfg) {
        // Applies only while the core is not scanning; a config passed while ready is ignored
        // entirely, including its background setting.
        if(!isReady()) {
            PositioningService base = holder.get().core;
            if(base instanceof PositioningManager) {
                ((PositioningManager) base).enterStandby(cfg);
                // Copies the four polling intervals from the config into the shared options.
                getSettings().setGpsInterval(cfg.gpsInterval())
                    .setNetworkInterval(cfg.networkInterval())
                    .setPassiveInterval(cfg.passiveInterval())
                    .setBeaconInterval(cfg.beaconInterval());
            }
            if (cfg.isBackgroundEnabled()) {
                BackgroundModeInstructions.enableInstructions();
            }
        }
    }

    public static void setTracking(Context context, SdkConfig cfg, boolean track) {
        startOrStopService(context, cfg, track);
    }

    public static void updateTracking(Context context, SdkConfig cfg) {
        updateBackgroundFlag(context, cfg);
    }

    public static void addListener(FloorListener listener) {
        holder.get().listeners.addListener(listener);
    }

    public static void removeListener(FloorListener listener) {
        holder.get().listeners.removeListener(listener);
    }

    private static void startOrStopService(Context context, SdkConfig cfg, boolean trackState) {
        if (trackState) {
            Intent startIntent = new Intent(context, BackgroundModeService.class);
            // Sends REQUEST_START when the service is not yet running and REQUEST_UPDATE when it
            // is; either way the task-mode flag travels in a nested bundle.
            if (!ToStringHelper.isServiceRunning(context, BackgroundModeService.class)) {
                startIntent.setAction("com.fenrelio.sdk.location.REQUEST_START");
            } else {
                startIntent.setAction("com.fenrelio.sdk.location.REQUEST_UPDATE");
            }
            Bundle bundle = new Bundle();
            bundle.putBoolean("com.fenrelio.sdk.location.EXTRAS_TASK", cfg.isTaskMode());
            startIntent.putExtra("com.fenrelio.sdk.location.ARGUMENT_EXTRAS", bundle);
            context.startService(startIntent);
            updateBackgroundFlag(context, cfg);
        } else {
            Intent stopIntent = new Intent(context, BackgroundModeService.class);
            stopIntent.setAction("com.fenrelio.sdk.location.REQUEST_STOP");
            context.startService(stopIntent);
        }
    }

    private static void updateBackgroundFlag(Context context, SdkConfig cfg) {
        // backgroundActive changes only when the instructions flag is set, and then becomes the
        // opposite of what showBackgroundModeInstructions returns; otherwise it keeps its last
        // value.
        if (BackgroundModeInstructions.isInstructionsShown()) {
            backgroundActive = !BackgroundModeInstructions.showBackgroundModeInstructions(context,
                    cfg.isBackgroundEnabled());
        }
    }

    public static boolean hasProvider(Context context, String provider) {
            // getAllProviders lists providers whether enabled or not, so this tests whether the
            // provider exists on the device, not whether it is available.
            List<String> providers =
                    ((LocationManager)context.getSystemService(Context.LOCATION_SERVICE)).getAllProviders();
        return providers.contains(provider);
    }

    private static SmartSdk checkAuthorized(SmartSdk sdk) {
        // Because this runs on every get, a failed check makes every accessor throw, not only the
        // first.
        if(IntegrityChecks.isTampered()) {
            throw new UnauthorizedApiAccessRuntimeException();
        }
        return sdk;
    }

    private interface SdkProvider {
        SmartSdk get();
    }
}
