package com.fenrelio.smart;

import android.content.Context;
import android.os.Bundle;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Class which dispatches SteerLocation updates from LocationSource to its listeners.
 */
final class LocationDispatcher {
    /**
     * As a set, it holds a callback once however often it is added. Copy-on-write, so a listener
     * may remove itself (or another) during delivery and the rest are still called.
     */
    private final Set<SteerLocationListener> listeners = new CopyOnWriteArraySet<>();
    private LocationSource source;
    /**
     * A single callback registered on the source for all listeners, so the source sees one
     * callback whatever the listener count.
     */
    private SteerLocationListener forwardingListener;

    LocationDispatcher(Context context) {
        source = new LocationSource(context);
        forwardingListener = createForwardingListener();
    }

    private SteerLocationListener createForwardingListener() {
        return new SteerLocationListener() {
            @Override public void onLocationDue() {
                for (SteerLocationListener callback : listeners) {
                    callback.onLocationDue();
                }
            }

            @Override public void onLocationChanged(SteerLocation location) {
                for (SteerLocationListener callback : listeners) {
                    // Each listener runs in its own try, so one failing listener does not stop
                    // delivery to the rest.
                    try {
                        callback.onLocationChanged(location);
                    } catch (Exception exception) {
                        Logger.logException(exception);
                    }
                }
            }

            @Override public void onProviderDisabled(String provider) {
                for (SteerLocationListener callback : listeners) {
                    try {
                        callback.onProviderDisabled(provider);
                    } catch (Exception exception) {
                        Logger.logException(exception);
                    }
                }
            }

            @Override public void onProviderEnabled(String provider) {
                for (SteerLocationListener callback : listeners) {
                    try {
                        callback.onProviderEnabled(provider);
                    } catch (Exception exception) {
                        Logger.logException(exception);
                    }
                }
            }

            @Override public void onStatusChanged(String provider, int status, Bundle extras) {
                for (SteerLocationListener callback : listeners) {
                    try {
                        callback.onStatusChanged(provider, status, extras);
                    } catch (Exception exception) {
                        Logger.logException(exception);
                    }
                }
            }
        };
    }

    /**
     * Whether the location tracking is currently active.
     *
     * @return True if location updates have been started, False otherwise.
     */
    boolean isActive() {
        // Reflects the source's state, not whether any listener is registered.
        return source.isStarted();
    }

    /**
     * Stop the location updates.
     */
    void stop() {
        // Listeners stay registered after stopping.
        source.stop();
    }

    /**
     * Configure source request.
     *
     * @param options Request criteria.
     */
    void setRequest(SdkConfig options) {
        source.configure(options);
    }

    /**
     * Start source request.
     */
    void start() {
        source.start();
    }

    /**
     * Add a new location listener.
     *
     * @param interval Not used.
     * @param priority Not used.
     * @param callback Callback method to listen to the location and meta update changes.
     */
    void addListener(long interval, int priority, SteerLocationListener callback) {
        listeners.add(callback);

        // Only the first listener hooks the forwarder into the source. Later ones just join the
        // set.
        if (listeners.size() == 1) {
            source.addCallback(forwardingListener);
        }
    }

    /**
     * Remove a location listener.
     *
     * @param callback Callback to be removed.
     */
    void removeListener(SteerLocationListener callback) {
        listeners.remove(callback);

        // Once the last listener is gone, the source stops calling the forwarder. Adding or
        // removing listeners never starts or stops the source itself.
        if (listeners.size() == 0) {
            source.removeCallback(forwardingListener);
        }
    }
}
