/*
 * Tracks registered location listeners, each wrapped with its LocationRequest in a
 * ThrottledListener, and keeps the platform GPS, network and passive providers and the beacon
 * dispatcher requested at the smallest interval any listener needs. Provider updates pass through
 * the filtering listener into onLocationChanged, which stores the fix, notifies the wrappers that
 * accept it and reports floor changes. While listeners exist, a main-thread handler reruns
 * RefreshTask every 3 s, reporting seconds without a fix and marking a timeout once a last
 * location from the SDK's own provider ages past five minutes. start must run before any request,
 * and stop and shutdown tear the work down again.
 */
package com.fenrelio.smart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Implementation of the {@link PositioningService} interface that requests updates from the
 * GPS, network and passive providers and from beacons according to the registered
 * {@link LocationRequest}s, and forwards the resulting locations to the registered listeners.
 */
class PositioningManager implements PositioningService, SteerLocationListener,
        HealthMonitor.Reportable {

    /**
     * Periodic tick posted on the main-thread handler. It holds the manager only weakly, so a
     * queued task doesn't keep a discarded manager reachable, and the chain ends once the manager
     * is collected because nothing reschedules it.
     */
    private static final class RefreshTask implements Runnable {

        private final WeakReference<PositioningManager> ownerRef;

        @Override
        public void run() {

            final PositioningManager owner = ownerRef.get();
            if (owner != null) {

                owner.notifyStandbyElapsed();
                owner.checkLocationTimeout();
                // Rescheduling at the end keeps the 3000 ms cycle going; scheduleRefresh first
                // clears any pending post, so at most one tick stays queued.
                owner.scheduleRefresh();

            }
        }

        private RefreshTask(PositioningManager owner) {

            this.ownerRef = new WeakReference<PositioningManager>(owner);

        }
    }

    /**
     * Notifies the listeners of the seconds (at most 500) elapsed since the last location fix
     * once it is older than staleThresholdMs.
     */
    private void notifyStandbyElapsed() {

        // Progress is only reported while a user location exists; a timeout clears it, so ticks
        // after a timeout report nothing.
        if (enabled && LocationStore.getUserLocation() != null) {

            if (lastFixTime + staleThresholdMs < System.currentTimeMillis()) {
                // Example: a last fix 12,400 ms ago gives 12 (the millisecond gap is cast to int,
                // then divided by 1000); a gap of 700 s is clamped to 500 below.
                int elapsed = (int) (System.currentTimeMillis() - lastFixTime) / 1000;
                final int timeout = 500;
                if (elapsed > timeout) {
                    elapsed = timeout;
                }
                for (final ThrottledListener wrapper : callbacks) {
                    wrapper.onProgress(elapsed);
                }
            }
        }
    }

    /**
     * Time of the last accepted location, set together with lastLocationTime; 0 before the first
     * fix and -1 after stop.
     */
    private long lastFixTime;

    /**
     * Runs on each 3 s refresh tick, so a timeout is noticed up to about 3 s after the five-minute
     * limit passes.
     */
    private void checkLocationTimeout() {

        // Only a last location from the "Fenrelio" provider can time out. With locationTimeoutMs
        // at 5 minutes, a Fenrelio fix 301 s old sets timedOut.
        if (LocationStore.getLastLocation() != null
                && LocationStore.getLastLocation().getProvider().equals("Fenrelio")
                && lastLocationTime + locationTimeoutMs < System.currentTimeMillis()) {

            setTimedOut(true);
        }
    }

    /**
     * Ensures that caller has started the positioning manager with a context to avoid NPE
     * Throws a {@link SdkNotStartedRuntimeException} if the instance has not been started
     * or no context has been passed to the instance
     */
    private void requireStarted() {

        if (context == null) {
            throw new SdkNotStartedRuntimeException();
        }
    }

    /**
     * Builds a summary like "2 --> {A, B}" from each listener's toString, or "0" when there are
     * none; the separator is skipped after the element that is the same object as the list's last
     * one.
     */
    private String describeCallbacks() {

        if (!callbacks.isEmpty()) {

            StringBuilder text = new StringBuilder();
            text.append(callbacks.size());
            text.append(" --> {");
            for (final ThrottledListener wrapper : callbacks) {

                text.append(wrapper.getListener().toString());
                if (wrapper != callbacks.get(callbacks.size() - 1)) {
                    text.append(", ");
                }

            }
            text.append("}");
            return text.toString();
        }
        return "0";

    }

    private void scheduleRefresh() {

        // Clearing all pending posts first means repeated calls never stack ticks; the null token
        // removes every callback on this handler, which is private to this class.
        handler.removeCallbacksAndMessages(null);

        handler.postDelayed(refreshTask, 3000);
    }

    private void cancelRefresh() {

        handler.removeCallbacksAndMessages(null);
    }

    private void unregisterPermissionReceiver() {

        // Any exception, such as one from a null context when start never ran, is swallowed so
        // stop can finish.
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(permissionReceiver);
        } catch (Exception e) {

        }
    }

    @Override
    public String describe() {

        return this.toString();
    }

    @Override
    public boolean hasUserLocation() {

        return LocationStore.getUserLocation() != null;
    }

    @Override
    public SteerLocation getLastLocation() {

        return LocationStore.getUserLocation();
    }

    /**
     * Resets the manager to a pre-fix state; timedOut is cleared directly rather than through
     * setTimedOut, so listeners get no onIdle call.
     */
    void stop() {

        cancelRefresh();

        locationDispatcher.stop();

        // -1 marks that no location has been delivered since stop.
        lastLocationTime = -1;
        timedOut = false;
        lastFixTime = -1;

        LocationStore.reset();

        unregisterPermissionReceiver();

    }

    /**
     * @return whether the beacon scanner is active
     */
    boolean isScanningBeacons() {

        return locationDispatcher.isActive();
    }

    /**
     * Computes the smallest interval per provider (GPS, network, passive, beacons) over the
     * current {@link LocationRequest} queue and requests updates from the providers where
     * possible, unless the intervals are unchanged.
     */
    public void updateProviderRequests() {

        // Long.MAX_VALUE means no listener needs that provider; each case below lowers a
        // provider's value to the shortest interval asked for. Example: a priority 100 request at
        // 1000 ms and a priority 102 request at 500 ms give GPS min(1000, 2500) = 1000, beacons
        // 500 and network 500, while passive stays unset.
        long gpsInterval = Long.MAX_VALUE;
        long networkInterval = Long.MAX_VALUE;
        long passiveInterval = Long.MAX_VALUE;
        long beaconInterval = Long.MAX_VALUE;

        // The lock keeps the list stable while the minimums are computed; the provider calls below
        // run outside it.
        synchronized (callbacks) {

            for (final ThrottledListener listenerWrapper : callbacks) {

                final LocationRequest request = listenerWrapper.getSettings();

                switch (request.getPriority()) {

                    // GPS, beacons and network
                    case 100:

                        gpsInterval = Math.min(request.getInterval(), gpsInterval);
                        beaconInterval = Math.min(request.getInterval(), beaconInterval);
                        networkInterval = Math.min(request.getInterval(), networkInterval);

                        break;

                    // GPS at a fifth of the rate, beacons and network
                    case 102:

                        gpsInterval = Math.min(request.getInterval() * 5, gpsInterval);
                        beaconInterval = Math.min(request.getInterval(), beaconInterval);
                        networkInterval = Math.min(request.getInterval(), networkInterval);

                        break;

                    // network only
                    case 104:
                        networkInterval = Math.min(request.getInterval(), networkInterval);
                        break;

                    // beacons only
                    case 200:
                        beaconInterval = Math.min(request.getInterval(), beaconInterval);
                        break;

                    // passive only
                    case 105:
                        passiveInterval = Math.min(request.getInterval(), passiveInterval);
                        break;

                    default:

                }

            }

        }

        // Skips all platform work when the computed intervals match the ones already in effect, so
        // repeated calls with an unchanged queue do nothing.
        if (gpsIntervalMs == gpsInterval && networkIntervalMs == networkInterval
                && passiveIntervalMs == passiveInterval && beaconIntervalMs == beaconInterval) {
            return;
        }

        try {

            // removeUpdates drops this listener's registrations on all platform providers at once,
            // so the three recorded intervals are reset and each provider is re-requested only if
            // it is still needed and allowed.
            locationManager.removeUpdates(listener);

            gpsIntervalMs = Long.MAX_VALUE;
            networkIntervalMs = Long.MAX_VALUE;
            passiveIntervalMs = Long.MAX_VALUE;

            // GPS needs a requested interval, the location-ready check and the provider on the
            // device; a failing check leaves gpsIntervalMs at MAX_VALUE, so the computed minimum
            // differs next time and the next call tries again.
            if (gpsInterval < Long.MAX_VALUE
                    && PermissionChecker.isLocationReady(context)
                    && SmartSdk.hasProvider(context, LocationManager.GPS_PROVIDER)) {

                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        gpsInterval, 0, listener);
                gpsIntervalMs = gpsInterval;

            }

            if (networkInterval < Long.MAX_VALUE
                    && PermissionChecker.hasLocationAccess(context)
                    && SmartSdk.hasProvider(context, LocationManager.NETWORK_PROVIDER)) {

                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        networkInterval, 0, listener);
                networkIntervalMs = networkInterval;

            }

            if (passiveInterval < Long.MAX_VALUE
                    && PermissionChecker.hasGpsAccess(context)
                    && SmartSdk.hasProvider(context, LocationManager.PASSIVE_PROVIDER)) {

                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                        passiveInterval, 0, listener);
                passiveIntervalMs = passiveInterval;

            }

            // Beacons are not affected by removeUpdates and are only touched when their interval
            // changed.
            if (beaconInterval != beaconIntervalMs) {

                final int status = PermissionChecker.getBluetoothStatus(context);
                if (status >= 0) {
                    if (beaconInterval < Long.MAX_VALUE) {

                        locationDispatcher.addListener(beaconInterval, 0, listener);
                    } else {
                        locationDispatcher.removeListener(listener);
                    }

                    // Recorded only when the Bluetooth status allowed the change; on a negative
                    // status beaconIntervalMs keeps its old value, so a later call, such as one
                    // from the permission broadcast, tries again.
                    beaconIntervalMs = beaconInterval;
                } else if (status == -4) {

                    Logger.warn("Cannot use Beacons: permissions not granted");
                } else {
                    Logger.warn("Cannot use Beacons: " + status);
                }
            }
        } catch (final SecurityException e) {

            // A SecurityException is logged; providers requested before it keep their new
            // intervals, and the rest stay at MAX_VALUE.
            Logger.error(e);
        }

    }

    /**
     * Lighter than stop: halts the refresh tick and beacon dispatcher and leaves health
     * monitoring, but keeps the stored location, timestamps and permission receiver.
     */
    void shutdown() {

        Logger.log("[  IPS  ]", "positioning shutdown");

        cancelRefresh();
        locationDispatcher.stop();
        HealthMonitor.unregister(this);

    }

    @Override
    public void onLocationChanged(SteerLocation location) {

        // Two passes: first collect the wrappers whose checkLocation returns 0, then notify them.
        // This way the store and timers update once per location, and only when at least one
        // listener accepts it. A location every wrapper rejects leaves the timeout clock running.
        synchronized (callbacks) {

            final Iterator<ThrottledListener> listeners = callbacks.iterator();
            final List<ThrottledListener> toNotify = new ArrayList<ThrottledListener>();

            while (listeners.hasNext()) {

                final ThrottledListener wrapper = listeners.next();
                if (wrapper.checkLocation(location) == 0) {

                    toNotify.add(wrapper);
                }
            }

            if (!toNotify.isEmpty()) {

                LocationStore.updateLocation(location);

                // The timeout is cleared before the timestamps are set. These timestamps feed both
                // the stale-fix progress and the five-minute timeout.
                setTimedOut(false);
                lastLocationTime = System.currentTimeMillis();
                lastFixTime = lastLocationTime;

                for (final ThrottledListener wrapper : toNotify) {

                    wrapper.onLocationChanged(location);
                }

                // Floor listeners see the location after the regular listeners have been notified.
                dispatchFloorChange(location);

            }
        }

    }

    @Override
    public void onProviderDisabled(String provider) {

        synchronized (callbacks) {

            for (final ThrottledListener listener : callbacks) {

                listener.onProviderDisabled(provider);
            }
        }

    }

    @Override
    public void onProviderEnabled(String provider) {

        synchronized (callbacks) {

            for (final ThrottledListener listener : callbacks) {

                listener.onProviderEnabled(provider);
            }
        }

        // in case updates to any of the providers started
        updateProviderRequests();

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

        synchronized (callbacks) {

            for (final ThrottledListener listener : callbacks) {

                listener.onStatusChanged(provider, status, extras);
            }
        }

    }

    /**
     * refreshInterval reports the beacon interval currently in effect, MAX_VALUE when beacons are
     * not requested.
     */
    @Override
    public String toString() {

        return DescriptionFormatter.describe(PositioningService.class.getSimpleName(), this,
                "callbacks=" + describeCallbacks(),
                "last=" + DescriptionFormatter.formatTime(lastLocationTime),
                "refreshInterval=" + beaconIntervalMs,
                "user location=" + LocationStore.getUserLocation());

    }

    private Context context;

    /**
     * On the SDK's permission-result broadcast, re-requests providers. This picks up ones skipped
     * earlier for lack of a runtime permission, because their recorded interval still differs from
     * the computed one.
     */
    private BroadcastReceiver permissionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().compareTo("com.fenrelio.sdk.BROADCAST_PERMISSIONS_RESULT") == 0) {

                updateProviderRequests();
            }
        }
    };

    /**
     * Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
     * reach it.
     */
    private void registerPermissionReceiver(Context context) {

        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.registerReceiver(permissionReceiver,
                new IntentFilter("com.fenrelio.sdk.BROADCAST_PERMISSIONS_RESULT"));

    }

    /**
     * Must run before any request. It keeps the application context, so an Activity passed in
     * isn't retained, and it builds the platform listener, beacon dispatcher and refresh task that
     * the other methods use.
     */
    void start(final Context context) {

        this.context = context.getApplicationContext();

        locationManager = (LocationManager) this.context
                .getSystemService(Context.LOCATION_SERVICE);
        // Provider updates go through AccuracyLocationFilter, which is given this manager as its
        // target.
        listener = new AccuracyLocationFilter(this);

        locationDispatcher = new LocationDispatcher(this.context);

        refreshTask = new RefreshTask(this);

        registerPermissionReceiver(context);

    }

    private void addRequest(LocationRequest request, SteerLocationListener callback) {

        // Throws SdkNotStartedRuntimeException before any permission check if start never ran.
        requireStarted();

        // -3: the permission is missing from the manifest
        switch (request.getPriority()) {

            case 100:
            case 105:
                // Only manifest declarations are checked here, so a bad setup fails at request
                // time; runtime grants are checked later when providers are requested. Priorities
                // 100 and 105 need both the fine-location and the Bluetooth declarations.
                if (PermissionChecker.getFineLocationStatus(context) == -3) {

                    throw new IllegalArgumentException(
                            "Necessary permission ACCESS_FINE_LOCATION not in manifest");
                } else if (PermissionChecker.getBluetoothStatus(context) == -3) {

                    throw new IllegalArgumentException(
                            "Necessary permissions BLUETOOTH and BLUETOOTH_ADMIN not in manifest");
                }

                break;

            case 102:
            case 104:
                if (PermissionChecker.getLocationStatus(context) == -3) {

                    throw new IllegalArgumentException(
                            "Necessary permission ACCESS_FINE_LOCATION "
                                    + "or ACCESS_COARSE_LOCATION not in manifest");
                }

                break;

            case 200:
                if (PermissionChecker.getBluetoothStatus(context) == -3) {

                    throw new IllegalArgumentException(
                            "Necessary permissions BLUETOOTH and BLUETOOTH_ADMIN not in manifest");
                }

                break;

            default:

                break;

        }

        // The first listener starts the refresh cycle; later additions keep the running one.
        if (callbacks.size() == 0) {

            scheduleRefresh();
        }

        // A callback registered twice gets two wrappers; removeRequest drops all of them.
        callbacks.add(new ThrottledListener(request, callback));

        updateProviderRequests();

    }

    /**
     * Gives the beacon dispatcher its configuration and joins health monitoring only when the
     * config's flags enable it; shutdown stops the dispatcher and leaves monitoring again.
     */
    void enterStandby(SdkConfig config) {

        Logger.log("[  IPS  ]", "positioning in standby");

        locationDispatcher.setRequest(config);

        if (StatusFlags.isMonitoringEnabled(config.getFlags())) {

            HealthMonitor.register(this);
        }

    }

    @Override
    public void request(SteerLocationListener callback) {

        // When an integrity checksum token is present, only TrustedCallback implementations may
        // register; any other callback throws before anything is added.
        if (IntegrityChecks.hasChecksumToken() && !(callback instanceof TrustedCallback)) {

            throw new UnauthorizedApiAccessRuntimeException();

        } else {
            // Uses the default LocationRequest; the requestLocationUpdates overloads route through
            // these methods too, so they share the trust check.
            addRequest(LocationRequest.createDefault(), callback);
        }

    }

    @Override
    public void request(LocationRequest request, SteerLocationListener callback) {

        if (IntegrityChecks.hasChecksumToken() && !(callback instanceof TrustedCallback)) {

            throw new UnauthorizedApiAccessRuntimeException();

        } else {
            addRequest(request, callback);
        }

    }

    /**
     * Acts only on a change, so onIdle fires once per timeout. Setting floor to MIN_VALUE makes
     * the next Fenrelio floor always differ, so it is reported.
     */
    private void setTimedOut(boolean value) {

        if (timedOut != value) {
            timedOut = value;

            if (timedOut) {

                Logger.log("[BLUEDOT]", "Location timeout");

                // Clearing the user location makes hasUserLocation false and stops the stale-fix
                // progress reports until a new location arrives.
                LocationStore.setUserLocation(null);

                for (final ThrottledListener wrapper : callbacks) {

                    wrapper.onIdle();
                }

                building = null;
                floor = Integer.MIN_VALUE;

            } else {

                Logger.log("[BLUEDOT]", "Location restored after timeout");
            }

        }

    }

    @Override
    @Deprecated
    public void removeFloorListener(FloorListener listener) {

        // floorListeners may be null, in which case there is nothing to remove.
        if (floorListeners != null) {

            floorListeners.remove(listener);
        }

    }

    /**
     * A floor change alone triggers a notification. The building is only recorded once it is not
     * "no-building". A non-Fenrelio location resets the floor to 0 and the building to null, and
     * always notifies.
     */
    @Deprecated
    private void dispatchFloorChange(SteerLocation location) {

        if (floorListeners != null) {

            if (location.getProvider().compareTo("Fenrelio") == 0) {

                final String building = location.getBuilding();
                final int floor = location.getFloor();

                if (floorListeners != null && !floorListeners.isEmpty()) {

                    boolean notify = false;

                    // The building branch is skipped while none is recorded and the location
                    // reports "no-building"; otherwise a first real building or any different name
                    // is recorded and notifies. Example: with null recorded, a "no-building"
                    // location on floor 2 after floor 1 notifies (2, null).
                    if (this.building != null || !building.equals("no-building")) {

                        if (this.building == null && !building.equals("no-building")) {

                            notify = true;
                            this.building = building;
                        } else if (building.compareTo(this.building) != 0) {
                            notify = true;
                            this.building = building;
                        }
                    }

                    if (floor != this.floor) {
                        notify = true;
                        this.floor = floor;
                    }

                    if (notify) {

                        for (final FloorListener listener : floorListeners) {

                            // Listeners receive the recorded building, which stays null while only
                            // "no-building" has been seen.
                            listener.onLevelChanged(this.floor, this.building);
                        }
                    }
                }
            } else {
                building = null;
                floor = 0;

                for (final FloorListener listener : floorListeners) {

                    listener.onLevelChanged(floor, building);
                }
            }
        }

    }

    @Override
    public void removeRequest(SteerLocationListener callback) {

        // The explicit iterator allows removal while iterating. Every wrapper around the callback
        // is removed, and the refresh cycle stops once the list is empty.
        synchronized (callbacks) {

            final Iterator<ThrottledListener> iter = callbacks.iterator();
            while (iter.hasNext()) {
                final ThrottledListener wrapper = iter.next();
                if (wrapper.wraps(callback)) {
                    iter.remove();
                }
            }
            if (callbacks.size() == 0) {

                cancelRefresh();
            }
        }

        // Recomputed after the lock is released, so providers no longer needed are dropped or
        // slowed.
        updateProviderRequests();

    }

    /**
     * Registered listeners with their requests; most methods that iterate it synchronize on this
     * list.
     */
    private LinkedList<ThrottledListener> callbacks = new LinkedList<ThrottledListener>();
    /**
     * Interval in ms currently requested from each provider, MAX_VALUE when not requested;
     * compared against fresh minimums to skip redundant re-requests.
     */
    private long gpsIntervalMs = Long.MAX_VALUE;
    private long networkIntervalMs = Long.MAX_VALUE;
    private long passiveIntervalMs = Long.MAX_VALUE;
    private long beaconIntervalMs = Long.MAX_VALUE;

    /**
     * True after locationTimeoutMs has elapsed without a new Fenrelio location
     */
    private boolean timedOut = false;

    /**
     * Time of the last location delivered to the listeners
     */
    private long lastLocationTime = -1;

    private RefreshTask refreshTask;
    private LocationManager locationManager;
    private LocationDispatcher locationDispatcher;
    /**
     * Bound to the main looper, so RefreshTask, and with it the timeout and progress callbacks,
     * runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Receives the provider updates and forwards them to this service
     */
    private SteerLocationListener listener;

    /**
     * Timeout period in milliseconds. If no new location arrives within 5 minutes while the
     * last location came from {@code Fenrelio}, the location is considered timed out
     */
    private int locationTimeoutMs = 5 * 60 * 1000;

    /**
     * Age in milliseconds after which the listeners are told how long there has been no fix
     */
    private int staleThresholdMs = 5000;

    /**
     * Fans the signal out to every wrapper while holding the list lock.
     */
    @Override
    public void onLocationDue() {

        synchronized (callbacks) {

            for (final ThrottledListener wrapper : callbacks) {

                wrapper.onLocationDue();
            }
        }

    }

    @Override
    public void requestLocationUpdates(LocationRequest request, SteerLocationListener listener) {

        request(request, listener);
    }

    @Override
    public void requestLocationUpdates(SteerLocationListener listener) {

        request(listener);
    }

    @Override
    public void removeLocationUpdates(SteerLocationListener listener) {

        removeRequest(listener);
    }

    @Override
    public boolean hasLocation() {

        return hasUserLocation();
    }

    /**
     * True while the location has timed out.
     */
    @Override
    public boolean isTimedOut() {

        return timedOut;
    }

    /**
     * True until started with a context.
     */
    @Override
    public boolean isFinished() {

        return context == null;
    }

    @Override
    public SteerLocation getState() {

        return getLastLocation();
    }

    @Override
    public boolean isBeaconSupported() {

        return true;
    }

    @Override
    public boolean isGpsSupported() {

        return true;
    }

    /**
     * Whether the listeners are told how long there has been no location fix
     */
    private boolean enabled = true;

    /**
     * Set of interested Building and Floor changes
     */
    @Deprecated
    private Set<FloorListener> floorListeners = null;

    /**
     * Last provided Building
     */
    @Deprecated
    private String building = null;

    /**
     * Last provided Floor
     */
    @Deprecated
    private int floor = 0;

}
