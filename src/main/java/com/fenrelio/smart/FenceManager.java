/*
 * Connects app-level fence listeners with the FenrelioManager singleton. Fences are added one at a
 * time or in a batch on a background task. registerFences subscribes this object to geofencing
 * events, and onGeofencingEvent then routes each reported fence to the beacon-fence or geofence
 * callbacks of every registered FenceEventListener. Geofence callbacks receive the request id
 * split at its first '@' into an identifier and a payload, while beacon-fence callbacks get the
 * whole id. Listeners receive nothing until registerFences has been called.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.os.AsyncTask;

import com.fenrelio.smart.listeners.FenceEventListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class FenceManager implements GeofenceListener {
    private final Context context;
    /**
     * A set, so adding the same listener twice still yields one callback per event; the order in
     * which listeners are called is unspecified.
     */
    private Set<FenceEventListener> listeners = new HashSet<>();

    FenceManager(Context context) {
        // Keeps only the application context, so the manager does not hold on to an activity.
        this.context = context.getApplicationContext();
        FenrelioManager.getInstance(context).stop();
    }

    void addFence(Geofence fence) {
        FenrelioManager.getInstance(context).addGeofence(fence);
    }

    void registerFences() {
        FenrelioManager.getInstance(context).addListener(this);
    }

    void unregisterFences() {
        FenrelioManager.getInstance(context).removeListener(this);
    }

    void addFences(List<Geofence> fences) {
        // Adds the fences off the calling thread, so they may not be present when this returns;
        // addFence adds one synchronously.
        new FenceDispatchTask(this, fences).execute();
    }

    void removeListener(FenceEventListener listener) {
        listeners.remove(listener);
    }

    private void notifyFenceTransition(Geofence fence, boolean enter) {
        String requestId = fence.getRequestId();
        // Requires an '@' in the request id; without one, indexOf gives -1 and substring throws
        // StringIndexOutOfBoundsException. Only the first '@' splits: "lobby@promo@2" gives
        // identifier "lobby" and payload "promo@2".
        String identifier = requestId.substring(0, requestId.indexOf("@"));
        String payload = requestId.substring(requestId.indexOf("@") + 1);

        if (enter) {
            for (FenceEventListener listener : listeners) {
                listener.onGeofenceEnter(identifier, payload);
            }
        } else {
            for (FenceEventListener listener : listeners) {
                listener.onGeofenceExit(identifier, payload);
            }
        }
    }

    void removeFence(String requestId) {
        FenrelioManager.getInstance(context).removeGeofence(requestId);
    }

    /**
     * Returns the info strings, not the request ids, of the fences that contain the given position
     * on the given floor; the list is empty when none match.
     */
    List<String> getFenceIdsAt(SmartMapObject location) {
        SteerLocation steerLocation = LocationFactory.create("fence", location.getLatitude(), location.getLongitude(), location.getBuildingRef(), location.getFloorIndex());
        List<String> fenceIds = new ArrayList<>();
        for (Geofence f : FenrelioManager.getInstance(context).findGeofences(steerLocation)) {
            fenceIds.add(f.getInfo());
        }
        return fenceIds;
    }

    void addListener(FenceEventListener listener) {
        listeners.add(listener);
    }

    Set<FenceEventListener> getListeners() {
        return listeners;
    }

    @Override
    public void onGeofencingEvent(GeofencingEvent event) {
        // transition 4 (dwell) is reported as enter; exit is 1 for beaconfences and 8 for geofences
        if(event.getTransition() == GeofenceTransition.DWELL) {
            // Enabled fences get beacon callbacks with the whole request id. Others have it split
            // on '@'. A geofence's enter (1) is not reported: its dwell follows after the
            // loitering delay.
            for(Geofence fence:event.getGeofences()) {
                // PolygonGeofence always reports isEnabled false, so polygon fences take the
                // split-id path.
                if(fence.isEnabled()) {
                    notifyBeaconFence(fence, true);
                } else {
                    notifyFenceTransition(fence, true);
                }
            }
        } else if(event.getTransition() == GeofenceTransition.ENTER || event.getTransition() == GeofenceTransition.EXIT) {
            for(Geofence fence:event.getGeofences()) {
                if(fence.isEnabled()) {
                    notifyBeaconFence(fence, false);
                } else if(event.getTransition() == GeofenceTransition.EXIT) {
                    notifyFenceTransition(fence, false);
                }
            }
        }
    }

    private void notifyBeaconFence(Geofence fence, boolean enter) {
        if (enter) {
            for (FenceEventListener listener : listeners) {
                listener.onBeaconfenceEnter(fence.getRequestId());
            }
        } else {
            for (FenceEventListener listener : listeners) {
                listener.onBeaconfenceExit(fence.getRequestId());
            }
        }
    }

    /**
     * Holds the manager weakly so a queued task does not keep it alive; if the manager has been
     * collected, the fences are dropped without notice.
     */
    private static class FenceDispatchTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<FenceManager> owner;
        private final List<Geofence> fences;

        @Override
        protected Void doInBackground(Void... params) {
            FenceManager manager = owner.get();
            if(manager != null) {
                // Each addFence call goes through FenrelioManager.getInstance, here on the
                // AsyncTask worker thread.
                for(Geofence fence:fences) {
                    manager.addFence(fence);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }

        @Override
        protected void onCancelled() {
        }

        private FenceDispatchTask(FenceManager owner, List<Geofence> fences) {
            this.owner = new WeakReference<>(owner);
            this.fences = fences;
        }
    }
}
