package com.fenrelio.smart;

import android.content.Context;

import com.fenrelio.smart.listeners.FenceEventListener;
import com.fenrelio.smart.listeners.FenceResponseCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Configures and adds Geofences by ref-IDs.
 */
public class SmartGeofenceManager
{

    /**
     * All state is static. init() must run before every other public method, or they throw
     * IllegalStateException.
     */
    private static RouteRequester factory;
    private static List<Runnable> pendingTasks;

    private static FenceManager monitor;
    private static SdkConfig sdkConfig;

    /**
     * Adds a BeaconFence
     *
     * @param epicenterRef desired epicenter
     * @param radius the max distance of the fence
     * @param loiterDelay the loitering delay
     * @param listener listener for the query
     */
    public static void addBeaconfence(String epicenterRef, int radius, int loiterDelay,  final FenceResponseCallback listener) {
        // Unlike addGeofence, this method does not wait for sdkConfig and is not synchronized. The
        // request goes straight to the factory.
        if (monitor == null) {
            throw new IllegalStateException("not initialized");
        }

        if (epicenterRef == null) {
            throw new IllegalArgumentException("localRef cannot be null");
        }
        if (radius < 0) {
            throw new IllegalArgumentException("radius cannot be negative");
        }
        if (loiterDelay < 0){
            throw new IllegalArgumentException("Loitering delay cannot be negative. ");
        }

        // epicenterRef is passed both as the lookup code and as the fence id, so
        // removeBeaconfence(epicenterRef) targets the same fence.
        factory.requestRouteByCode(epicenterRef, radius,loiterDelay, epicenterRef, new GeofenceCallback() {
            @Override
            public void onSuccess(Geofence fence) {
                monitor.addFence(fence);

                if (listener != null) {
                    listener.onResponse("SUCCESS");
                }
            }

            @Override
            public void onError(String message) {
                if (listener != null) {
                    listener.onResponse(message);
                }
            }
        });
    }


    /**
     * Adds a Geofence
     *
     * @param localRef local reference of the fence
     * @param buildingRef building reference of the fence
     * @param listener listener for the query
     */
    public static synchronized void addGeofence(String localRef, String buildingRef, final FenceResponseCallback listener) {
        if (monitor == null) {
            throw new IllegalStateException("not initialized");
        }

        if (localRef == null) {
            throw new IllegalArgumentException("localRef cannot be null");
        }

        if (buildingRef == null) {
            throw new IllegalArgumentException("buildingRef cannot be null");
        }

        // The queued task reads sdkConfig when it runs, not now. setSdkConfig assigns it before
        // running the queue.
        if (sdkConfig == null) {
            addPendingTask(() -> addGeofenceNow(localRef, buildingRef, listener));
        } else {
            doAddGeofence(sdkConfig, localRef, buildingRef, listener);
        }
    }

    /**
     * Registers for callbacks of fence (geofence) entering and exiting.
     * Multiple listeners can be added.
     * @param listener the listener containing callback methods
     */
    public static synchronized void addListener(FenceEventListener listener) {
        if (monitor == null) {
            throw new IllegalStateException("not initialized");
        }

        // Listeners added before the config arrives are queued with geofence requests and run in
        // call order.
        if (sdkConfig == null) {
            addPendingTask(() -> addListenerNow(listener));
        } else {
            doAddListener(listener);
        }
    }

    /**
     * Queries the state of the geofence at a certain point.
     *
     * @param mapObject a map object as the query argument
     * @return list of ids
     */
    public static List<String> hitTest(SmartMapObject mapObject) {
        if (monitor == null) {
            throw new IllegalStateException("not initialized");
        }

        if (mapObject == null) {
            throw new IllegalArgumentException("mapObject cannot be null");
        }

        return monitor.getFenceIdsAt(mapObject);
    }

    /**
     * Initializes Geofence monitor.
     * <p>
     * This replaces the existing monitor and loses its existing states.
     * </p>
     *
     * @param context the context
     * @param factory the factory used to create the fences
     */
    public static void init(final Context context, RouteRequester factory) {
        // sdkConfig is reset to null, so calls after init queue again until setSdkConfig. Tasks
        // queued earlier are not cleared and will run against the new monitor.
        SmartGeofenceManager.factory = factory;
        // The factory is handed the application context, not the passed context.
        SmartGeofenceManager.factory.attach(context.getApplicationContext());
        monitor = new FenceManager(context);
        BeaconFenceNotifier.enable();
        sdkConfig = null;
    }

    /**
     * Removes a Geofence object.
     * @param epicenterRef id of the geofence to remove
     */
    public static void removeBeaconfence(String epicenterRef) {
        if (monitor == null) {
            throw new IllegalStateException("not initialized");
        }
        monitor.removeFence(epicenterRef);
    }

    /**
     * Removes a Geofence object.
     * @param localRef local reference of the geofence to remove
     * @param buildingRef building reference of the geofence to remove
     */
    public static void removeGeofence(String localRef, String buildingRef) {
        if (monitor == null) {
            throw new IllegalStateException("not initialized");
        }
        // Builds the same id as doAddGeofence, e.g. "A1" and "B2" give "A1@B2".
        monitor.removeFence(createRequestId(localRef, buildingRef));
    }

    /**
     * Explicitly removes listener.
     * In case there are no listener left the fence manager will cancel the jobs via unregisterFences().
     *
     * @param listener the listener to remove
     */
    public static void removeListener(FenceEventListener listener) {
        if (monitor == null) {
            throw new IllegalStateException("not initialized");
        }
        monitor.removeListener(listener);
        // Removing the last listener unregisters fences. doAddListener registers them again when
        // the count rises from zero.
        if (monitor.getListeners().isEmpty()) {
            monitor.unregisterFences();
        }
    }

    // Internal stuff

    private static void addGeofenceNow(String localRef, String buildingRef, final FenceResponseCallback listener) {
        doAddGeofence(sdkConfig, localRef, buildingRef, listener);
    }

    private static void addListenerNow(FenceEventListener listener) {
        doAddListener(listener);
    }

    /**
     * Only called from synchronized methods, so the lazy list creation and adds happen under the
     * class lock.
     */
    private static void addPendingTask(Runnable task) {
        if (pendingTasks == null) {
            pendingTasks = new ArrayList<>();
        }

        pendingTasks.add(task);
    }

    private static void autoRegisterGeofences() {

        final long startTime = System.currentTimeMillis();
        // Automatic registration only logs its outcome. No caller callback is told of success or
        // failure.
        factory.requestRoute(sdkConfig, new GeofenceCallback() {
            @Override
            public void onSuccess(List<Geofence> fences) {

                monitor.addFences(fences);
                Logger.info("[  GEO  ]", "automatically enabled " + fences.size() + " geofences, took: " + ToStringHelper.formatElapsed(startTime));
            }

            @Override
            public void onError(String message) {
                Logger.warn("failed to register Geofences automatically: " + message);
            }
        });
    }

    /**
     * localRef "room" and buildingRef "bldg" give "room@bldg".
     */
    private static String createRequestId(String localRef, String buildingRef) {
        return localRef + "@" + buildingRef;
    }

    private static void doAddGeofence(SdkConfig sdkConfig, String localRef, String buildingRef, final FenceResponseCallback listener) {
        final String id = createRequestId(localRef, buildingRef);

        factory.requestRouteWithOptions(sdkConfig, localRef, buildingRef, id, new GeofenceCallback() {
            @Override
            public void onSuccess(Geofence fence) {
                monitor.addFence(fence);

                if (listener != null) {
                    listener.onResponse("SUCCESS");
                }
            }

            @Override
            public void onError(String message) {

                if (listener != null) {
                    listener.onResponse(message);
                }
            }
        });
    }

    private static void doAddListener(FenceEventListener listener) {
        // A null listener is ignored. Fences are registered only when the first listener arrives.
        if (listener != null) {
            boolean empty = monitor.getListeners().isEmpty();
            monitor.addListener(listener);
            if (empty) {
                monitor.registerFences();
            }
        }
    }

    /**
     * Tasks run in insertion order on the caller's thread while the class lock is held. The list
     * is then dropped so each task runs once.
     */
    private static void runPendingTasks() {
        if (pendingTasks != null && !pendingTasks.isEmpty()) {
            for (Runnable task : pendingTasks) {
                task.run();
            }

            pendingTasks = null;
        }
    }

    /**
     * The config is set first so queued tasks can use it, and queued requests go out before
     * automatic registration starts.
     */
    static synchronized void setSdkConfig(SdkConfig sdkConfig) {
        SmartGeofenceManager.sdkConfig = sdkConfig;

        runPendingTasks();
        autoRegisterGeofences();
    }
}
