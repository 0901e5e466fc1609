/*
 * Tracks the device against registered circle, polygon and beacon geofences and delivers the
 * resulting transitions to listeners on the main thread. Location updates go into a single pending
 * slot that the monitor thread takes, feeds to the native geofence engine and turns into
 * GeofencingEvent groups. Beacon events come from a separate native engine, drained by a task that
 * reposts itself on the main looper every second once start is called. After construction, every
 * native engine call in the class runs inside nativeLock, and the registered geofences list is
 * kept next to the native stores so callbacks can be matched to their geofence objects.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import com.fenrelio.sdk.common.internal.NativeLogger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/* package */ final class GeofenceMonitor extends Thread {
    static {
        // Runs once when the class is initialized, before the constructor makes its first native
        // engine call.
        LibraryLoader.load();
    }

    /* package */ GeofenceMonitor(final Context ctx, final String dbPath) {
        super();
        // As a daemon thread, the monitor does not by itself keep the JVM from exiting.
        setDaemon(true);
        setName("Geofence monitoring");
        geofences = new CopyOnWriteArrayList<>();
        listeners = new CopyOnWriteArraySet<>();
        // Bound to the main looper, so listener callbacks and beacon polling both run on the main
        // thread, not on this monitor thread.
        handler = new Handler(Looper.getMainLooper());

        geofenceHandle = GeofenceEngine.create();
        // The geofence engine is given time in milliseconds; update and the expiration sums in the
        // add methods use the same unit.
        GeofenceEngine.init(geofenceHandle, FileServices.getFileStore().fetchFile("geofences.db").getAbsolutePath(), System.currentTimeMillis(), new NativeLogger().get());

        beaconHandle = BeaconfenceEngine.create();
        // The beacon engine is given time in seconds, and every later beacon call here divides
        // currentTimeMillis by 1000 to match.
        BeaconfenceEngine.init(beaconHandle, FileServices.getFileStore().fetchFile("beaconfence.db").getAbsolutePath(), System.currentTimeMillis() / 1000, new NativeLogger().get());

        // Kept as one instance, so pollBeacons reposts the same runnable each time.
        pollTask = () -> {
            pollBeacons();
        };
    }

    /**
     * Null until setLocationSource runs; addListenerDeferred treats null as the sign to queue
     * registrations.
     */
    private SteerLocationListener locationListener;
    /**
     * Copy-on-write, so the main thread and the monitor thread can iterate it while listeners are
     * added or removed.
     */
    private Set<GeofenceListener> listeners;
    private final GeofenceEngineHandle geofenceHandle;
    private final BeaconfenceEngineHandle beaconHandle;
    /**
     * Guards only the pending field and the wait/notify handshake between setPendingLocation and
     * run.
     */
    private final Object pendingLock = new Object();
    /**
     * Serializes all native engine calls after construction, because the monitor thread, the
     * main-thread beacon poll and outside callers all reach the engines.
     */
    private final Object nativeLock = new Object();
    /**
     * Holds at most one location: a newer update overwrites one that run has not yet taken, so
     * only the latest is checked.
     */
    private SteerLocation pending = null;
    private Handler handler;
    private Runnable pollTask;
    /**
     * Created by the first deferred registration and set back to null after setLocationSource
     * replays it.
     */
    private List<Runnable> pendingRunnables = null;
    /**
     * Copy-on-write, so loops over it keep working while removeGeofence deletes entries.
     */
    private CopyOnWriteArrayList<Geofence> geofences;

    /**
     * Each listener gets its own posted runnable per event, so one slow or failing listener does
     * not block delivery to the others.
     */
    private void postToListener(GeofenceListener listener, GeofencingEvent event) {
        handler.post(() -> {
            notifyListener(listener, event);
        });
    }

    /**
     * Handed to LocationCodec.wrap in setLocationSource; it only stores the location and wakes
     * run, leaving the native work to the monitor thread.
     */
    private void onLocationUpdate(final SteerLocation location) {
        setPendingLocation(location);
    }

    /**
     * Feeds the location to the native engine and drains its events. Events whose id is not
     * registered here, or whose transition fails the geofence's transition bits, are dropped.
     * Matches are grouped into at most three events, in the order dwell (4), enter (1), exit (8).
     * Returns null, not an empty list, when nothing matched.
     */
    private List<GeofencingEvent> checkGeofenceTransitions(final SteerLocation location) {
        List<RequestInfo> transitionsDwell = null;
        List<RequestInfo> transitionsOut = null;
        List<RequestInfo> transitionsIn = null;
        synchronized (nativeLock) {
            final int floor = location.getFloor();

            final long now = System.currentTimeMillis();
            final double[] xy = LocationCodec.getInstance().computeCoordinates(location);
            // The engine gets the projected x and y from computeCoordinates plus the fix's
            // accuracy and floor, with the current time in milliseconds.
            GeofenceEngine.update(geofenceHandle, now, xy[0], xy[1], location.getAccuracy(), floor);

            // A return of 0 means another event is ready; endEvents is called once the queue is
            // drained.
            while (GeofenceEngine.nextEvent(geofenceHandle) == 0) {
                String id = GeofenceEngine.eventId(geofenceHandle);
                String info = GeofenceEngine.eventInfo(geofenceHandle);
                int transition = GeofenceEngine.eventTransition(geofenceHandle);
                RequestInfo req = new RequestInfo(id, info, transition);
                // Every registered entry with the event's id is checked, so an id present twice
                // adds the event twice.
                for (Geofence region : geofences) {
                    if (!region.getRequestId().equals(id))
                        continue;
                    // The event's own transition is tested against the geofence's bits. For
                    // example, a geofence with types 1 (enter only) and an exit event 8 gives 1 &
                    // 8 = 0, so it is dropped.
                    if ((region.getTransitionTypes() & req.getTransitionTypes()) != 0) {
                        // A transition value other than exit, dwell or enter matches none of these
                        // branches and is dropped even when the bit test passed.
                        if (transition == GeofenceTransition.EXIT) {
                            if (transitionsOut == null) {
                                transitionsOut = new ArrayList<>();
                            }
                            transitionsOut.add(req);
                        } else if (transition == GeofenceTransition.DWELL) {
                            if (transitionsDwell == null) {
                                transitionsDwell = new ArrayList<>();
                            }
                            transitionsDwell.add(req);
                        } else if (transition == GeofenceTransition.ENTER) {
                            if (transitionsIn == null) {
                                transitionsIn = new ArrayList<>();
                            }
                            transitionsIn.add(req);
                        }
                    }
                }
            }
            GeofenceEngine.endEvents(geofenceHandle);
        }

        List<GeofencingEvent> res = null;
        if (transitionsDwell != null || transitionsIn != null || transitionsOut != null) {
            res = new ArrayList<>();

            if (transitionsDwell != null) {
                // The Intent is the input to GeofencingEvent.fromIntent; the matched RequestInfo
                // objects are copied into a Parcelable array for the geofences extra.
                Intent intent = new Intent();
                Parcelable[] events = new Parcelable[transitionsDwell.size()];
                for (int i = 0; i < transitionsDwell.size(); i++) {
                    events[i] = transitionsDwell.get(i);
                }
                // Every grouped event carries the same location and uses the 4/1/8 codes that
                // addPolygonGeofence reads as transition bits.
                intent.putExtra("com.fenrelio.geofencingevent.coordinate", location);
                intent.putExtra("com.fenrelio.geofencingevent.geofences", events);
                intent.putExtra(
                        "com.fenrelio.geofencingevent.geofenceTransition", GeofenceTransition.DWELL);
                res.add(GeofencingEvent.fromIntent(intent));
            }
            if (transitionsIn != null) {
                Intent intent = new Intent();

                Parcelable[] events = new Parcelable[transitionsIn.size()];
                for (int i = 0; i < transitionsIn.size(); i++) {
                    events[i] = transitionsIn.get(i);
                }
                intent.putExtra("com.fenrelio.geofencingevent.coordinate", location);
                intent.putExtra("com.fenrelio.geofencingevent.geofences", events);
                intent.putExtra(
                        "com.fenrelio.geofencingevent.geofenceTransition", GeofenceTransition.ENTER);
                res.add(GeofencingEvent.fromIntent(intent));
            }
            if (transitionsOut != null) {
                Intent intent = new Intent();

                Parcelable[] events = new Parcelable[transitionsOut.size()];
                for (int i = 0; i < transitionsOut.size(); i++) {
                    events[i] = transitionsOut.get(i);
                }
                intent.putExtra("com.fenrelio.geofencingevent.coordinate", location);
                intent.putExtra("com.fenrelio.geofencingevent.geofences", events);
                intent.putExtra(
                        "com.fenrelio.geofencingevent.geofenceTransition", GeofenceTransition.EXIT);
                res.add(GeofencingEvent.fromIntent(intent));
            }
        }

        return res;
    }

    /**
     * An empty list from collectBeaconEvents passes the null check but posts nothing, since
     * notifyListeners loops over no events.
     */
    private void dispatchPendingBeacons() {
        List<GeofencingEvent> events = collectBeaconEvents();
        if (events != null) {
            notifyListeners(events);
        }
    }

    /**
     * Runs on the main thread; reposting at the end keeps the poll going about once a second after
     * start.
     */
    private void pollBeacons() {
        dispatchPendingBeacons();
        handler.postDelayed(pollTask, 1000);
    }

    /**
     * Returns null when the beacon engine had no events, and an empty list when events came but
     * none matched a registered beacon geofence and its transition bits.
     */
    private List<GeofencingEvent> collectBeaconEvents() {
        List<GeofencingEvent> res = null;
        synchronized (nativeLock) {
            BeaconfenceEngine.update(beaconHandle, System.currentTimeMillis() / 1000);
            while (BeaconfenceEngine.nextEvent(beaconHandle) == 0) {
                String id = BeaconfenceEngine.eventId(beaconHandle);
                int transition = BeaconfenceEngine.eventTransition(beaconHandle);

                if (res == null) {
                    res = new ArrayList<>();
                }

                // Beacon events are matched by the BeaconGeofence name, not by request id.
                Geofence beaconfence = findBeaconGeofence(id);
                if (beaconfence != null) {
                    // For example, a beacon geofence with types 1 (enter only) and a native dwell
                    // event maps to 4; 1 & 4 = 0, so no event is added.
                    int transitionValue = transitionType(transition);
                    if (matchesTransition(beaconfence, transitionValue)) {
                        res.add(GeofencingEvent.create(beaconfence, transitionValue, id));
                    }
                }
            }
            BeaconfenceEngine.endEvents(beaconHandle);
            // Expiry runs after the events are drained, with the time in seconds.
            BeaconfenceEngine.expire(beaconHandle, System.currentTimeMillis() / 1000);
        }
        return res;
    }

    /* package */ void setLocationSource(final SdkConfig options) {
        // Every location update from the wrapped listener ends in onLocationUpdate, which only
        // sets the pending location.
        locationListener = LocationCodec.getInstance().wrap(this::onLocationUpdate);

        // Replays registrations queued by addListenerDeferred before a listener existed; each one
        // calls addListener, so the first starts location requests.
        if (pendingRunnables != null && !pendingRunnables.isEmpty()) {
            for (final Runnable r : pendingRunnables) {
                r.run();
            }
            // Cleared so the queued registrations run only once.
            pendingRunnables = null;
        }
    }

    /* package */ void unregisterAll() {
        // Walks the copy-on-write list, so removeGeofence may delete entries while the loop reads
        // a snapshot; the final clear empties the list.
        listeners.clear();
        for (Geofence geofence : geofences) {
            removeGeofence(geofence.getRequestId());
        }
        geofences.clear();
    }

    @Override
    public void run() {
        // Each pass waits for a location, takes it, and checks it against the geofence engine
        // outside pendingLock so setPendingLocation is not blocked by native work.
        while (!interrupted()) {
            SteerLocation item;
            synchronized (pendingLock) {
                try {
                    // The loop re-checks after each wake-up, so a spurious wake-up with no
                    // location goes back to waiting.
                    while (pending == null) {
                        pendingLock.wait();
                    }
                    item = pending;
                    // Clearing the slot makes the next pass wait for a fresh update instead of
                    // rechecking the same location.
                    pending = null;
                } catch (InterruptedException e) {
                    // An interrupt during the wait goes back to the interrupted() check at the top
                    // of the loop.
                    continue;
                }
            }
            final byte[] xy = LocationCodec.getInstance().findCoordinates(item);
            // Coordinates are built from latitude and longitude only when none are found for this
            // location; getGeofencesAt does the same before computeCoordinates.
            if (xy.length == 0) {
                LocationCodec.getInstance().storeCoordinates(item, LocationCodec.getInstance().buildCoordinates(item.getLatitude(), item.getLongitude()));
            }
            // Null means no registered geofence had a matching transition, so nothing is posted.
            List<GeofencingEvent> events = checkGeofenceTransitions(item);
            if (events != null) {
                notifyListeners(events);
            }
        }
    }

    @Override
    public void start() {
        super.start();
        // Schedules the first beacon poll one second after the thread starts; each poll schedules
        // the next.
        handler.postDelayed(pollTask, 1000);
    }

    /**
     * Returns the first BeaconGeofence whose name equals the id, or null; other geofence types are
     * skipped.
     */
    private Geofence findBeaconGeofence(String id) {
        for (Geofence region : geofences) {
            if (region instanceof BeaconGeofence) {
                BeaconGeofence beaconfence = (BeaconGeofence) region;
                if (beaconfence.getName().compareTo(id) == 0) {
                    return region;
                }
            }
        }
        return null;
    }

    /* package */ void removeListener(final GeofenceListener listener) {
        // Removing the last listener stops location requests; removing one that was not present
        // still stops them if the set is empty.
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            stopListening();
        }
    }

    private void addListener(final GeofenceListener listener) {
        // Checked before the add, so location requests start only when the set goes from empty to
        // one listener.
        final boolean first = listeners.isEmpty();
        listeners.add(listener);
        if (first) {
            startListening();
        }
    }

    /* package */ void stopListening() {
        // Uses the same locationListener passed to startListening, so the request it made can be
        // found and removed.
        SmartSdk.getDelegate().removeRequest(locationListener);
    }

    /* package */ void startListening() {
        final LocationRequest request = LocationRequest.createDefault();
        SmartSdk.getDelegate().request(request, locationListener);
    }

    /* package */ void setPendingLocation(SteerLocation location) {
        // notifyAll wakes run, which may be waiting for a location.
        synchronized (pendingLock) {
            pending = location;
            pendingLock.notifyAll();
        }
    }

    /**
     * Posts in event order, and within each event to every listener, all on the main thread.
     */
    private void notifyListeners(List<GeofencingEvent> events) {
        if (events != null) {
            for (GeofencingEvent event : events) {
                for (GeofenceListener listener : listeners) {
                    postToListener(listener, event);
                }
            }
        }
    }

    /* package */ void removeGeofence(final String id) {
        // Removes the id from the native geofence engine and every matching entry from the
        // registered list, both under nativeLock.
        synchronized (nativeLock) {
            GeofenceEngine.remove(geofenceHandle, id);
            removeGeofenceById(id);
        }
    }

    /* package */ void clearAll() {
        // Same steps as unregisterAll.
        listeners.clear();
        for (Geofence geofence : geofences) {
            removeGeofence(geofence.getRequestId());
        }
        geofences.clear();
    }

    private static void notifyListener(final GeofenceListener listener,
                                       final GeofencingEvent event) {
        // Any exception from a listener is printed and swallowed, so later posted runnables still
        // run.
        try {
            listener.onGeofencingEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* package */ static boolean matchesTransition(final Geofence geofence, int transition) {
        // Example: transition types 5 (enter 1 + dwell 4) with transition 4 gives 4, a match. With
        // transition 8 (exit) it gives 0, no match.
        return (geofence.getTransitionTypes() & transition) != 0;
    }

    /* package */ static int transitionType(int nativeValue) {
        // Only the native dwell value maps to dwell; every other native value is reported as
        // enter.
        if (nativeValue == BeaconfenceTransition.DWELL) {
            return GeofenceTransition.DWELL;
        }
        return GeofenceTransition.ENTER;
    }

    /* package */ void addListenerDeferred(final GeofenceListener listener) {
        // Until a location source is set, registrations are queued.
        if (locationListener == null) {
            if (pendingRunnables == null) {
                pendingRunnables = new ArrayList<>();
            }
            // The queued runnable calls registerListener, which calls addListener, when
            // setLocationSource replays it.
            pendingRunnables.add((Runnable) () -> {
                registerListener(listener);
            });
        } else {
            // With a location source already set, the listener is added at once and may start
            // location requests.
            addListener(listener);
        }
    }

    private void addPolygonGeofence(final PolygonGeofence region, final long now) {

        // Map the geofence's notification flags to native transition bits.
        int transitionTypes = region.getTransitionTypes();
        int transition = 0;
        // Only bits 1, 4 and 8 are read. For example, transition types 13 (1 + 4 + 8) sets all three
        // native bits, and 0 sets none.
        transition |= (transitionTypes & GeofenceTransition.DWELL) != 0 ? GeofenceTransition.DWELL : 0;
        transition |= (transitionTypes & GeofenceTransition.ENTER) != 0 ? GeofenceTransition.ENTER : 0;
        transition |= (transitionTypes & GeofenceTransition.EXIT) != 0 ? GeofenceTransition.EXIT : 0;

        // Zero stays zero, any negative value becomes -1, and a positive value becomes an absolute
        // time: with now 5,000 and expiration 30,000, the engine gets 35,000.
        long expiration = region.getExpirationTime() == 0 ? 0 :
                region.getExpirationTime() < 0 ? -1 : now + region.getExpirationTime();
        // beginPolygon must come before the rings and endPolygon after them; every ring added
        // between them belongs to this polygon.
        GeofenceEngine.beginPolygon(geofenceHandle, region.getRequestId(), transition, region.getLoiterDelay(), region.getFloor(), expiration, region.getInfo());

        List<double[][]> outerRings = region.getOuterRings();
        for (double[][] outer : outerRings) {
            // Each ring is flattened to x0, y0, x1, y1 and so on: a 4-point ring becomes an
            // 8-element array, and the point count 4 is passed with it.
            double[] coordinates = new double[outer.length * 2];
            for (int i = 0; i < outer.length; i++) {
                int idx = i * 2;
                coordinates[idx + 0] = outer[i][0];
                coordinates[idx + 1] = outer[i][1];
            }
            // Every outer and inner ring is passed the region's initial trigger.
            GeofenceEngine.addOuterRing(geofenceHandle, coordinates, outer.length, region.getInitialTrigger());
        }

        List<double[][]> innerRings = region.getInnerRings();
        for (double[][] ring : innerRings) {
            double[] coordinates = new double[ring.length * 2];
            for (int i = 0; i < ring.length; i++) {
                int idx = i * 2;
                coordinates[idx + 0] = ring[i][0];
                coordinates[idx + 1] = ring[i][1];
            }
            GeofenceEngine.addInnerRing(geofenceHandle, coordinates, ring.length, region.getInitialTrigger());
        }

        // Closes the polygon opened by beginPolygon.
        GeofenceEngine.endPolygon(geofenceHandle);
    }

    private void addCircleGeofence(final CircleGeofence region, final long now) {

        // Map the geofence's notification flags to native transition bits.
        int transitionTypes = region.getTransitionTypes();
        int transition = 0;
        // As in addPolygonGeofence, only bits 1, 4 and 8 are read; transition types 3 (1 + 2) give
        // 1, since bit 2 is ignored.
        transition |= (transitionTypes & GeofenceTransition.DWELL) != 0 ? GeofenceTransition.DWELL : 0;
        transition |= (transitionTypes & GeofenceTransition.ENTER) != 0 ? GeofenceTransition.ENTER : 0;
        transition |= (transitionTypes & GeofenceTransition.EXIT) != 0 ? GeofenceTransition.EXIT : 0;

        // Same rule as for polygons: 0 stays 0, negative becomes -1, positive is added to now in
        // milliseconds.
        long expiration = region.getExpiration() == 0 ? 0 :
                region.getExpiration() < 0 ? -1 : now + region.getExpiration();
        GeofenceEngine.addCircle(geofenceHandle,
                region.getRequestId(),
                transition,
                region.getLatitude(), region.getLongitude(),
                region.getRadius(), region.getInitialTrigger(),
                region.getLoiterDelay(),
                0,
                expiration,
                region.getInfo());
    }

    private void addBeaconGeofence(final BeaconGeofence region, final long now) {
        // Beacon geofences go only to the beacon engine, so queries on the geofence engine never
        // return them.
        int res = BeaconfenceEngine.add(beaconHandle, region.getName(),
                region.getRange(), region.getRadius(),
                region.getLoiterDelaySeconds(),
                region.getDurationSeconds(),
                region.getInfo());
        // A nonzero result is only logged; addGeofence still adds the region to the registered
        // list.
        if (res != 0) {
            Logger.logError("[ ERROR ]", "failed to add Beaconfence: " + region);
        }
    }

    private void registerListener(final GeofenceListener listener) {
        addListener(listener);
    }

    private void removeGeofenceById(String id) {
        // Iterates a copy and removes every entry whose request id matches, so duplicates with the
        // same id all go.
        final ArrayList<Geofence> list = new ArrayList<>(geofences);
        for (final Geofence r : list) {
            if (r.getRequestId().compareTo(id) == 0) {
                geofences.remove(r);
            }
        }
    }

    /* package */ void addGeofence(Geofence region) {
        synchronized (nativeLock) {
            // A request id that is already known leaves the call with no effect; hasGeofence takes
            // nativeLock again, which works because Java monitors are reentrant.
            if (!hasGeofence(region.getRequestId())) {
                final long now = System.currentTimeMillis();
                // The subtype decides which engine receives the geofence; only after the engine
                // call is the region added to the registered list.
                if (region instanceof CircleGeofence) {
                    addCircleGeofence((CircleGeofence) region, now);
                    geofences.add(region);
                } else if (region instanceof PolygonGeofence) {
                    addPolygonGeofence((PolygonGeofence) region, now);
                    geofences.add(region);
                } else if (region instanceof BeaconGeofence) {
                    // The beacon path is given the time in seconds, matching the beacon engine.
                    addBeaconGeofence((BeaconGeofence) region, now / 1000);
                    geofences.add(region);
                } else {
                    // Any other Geofence subtype is rejected before anything is stored.
                    throw new IllegalArgumentException("Geofence not created by " +
                            "Acme Geofence.Builder");
                }
            }
        }
    }

    /* package */ List<Geofence> getGeofencesAt(final SteerLocation location) {
        // Returns RequestInfo objects built from native query results, not the registered Geofence
        // instances.
        final LinkedList<Geofence> list = new LinkedList<>();
        synchronized (nativeLock) {
            final byte[] xy = LocationCodec.getInstance().findCoordinates(location);
            if (xy.length == 0) {
                LocationCodec.getInstance().storeCoordinates(location, LocationCodec.getInstance().buildCoordinates(location.getLatitude(), location.getLongitude()));
            }
            final double[] xy2 = LocationCodec.getInstance().computeCoordinates(location);
            // Queries with the same projected coordinates, accuracy and floor that update uses.
            GeofenceEngine.query(geofenceHandle, xy2[0], xy2[1], location.getAccuracy(), location.getFloor());
            while (GeofenceEngine.nextResult(geofenceHandle) == 0) {
                list.add(new RequestInfo(
                        GeofenceEngine.resultId(geofenceHandle),
                        GeofenceEngine.resultInfo(geofenceHandle),
                        GeofenceEngine.resultTransition(geofenceHandle)));
            }
            // Ends the result read; nextResult returned nonzero once the results ran out.
            GeofenceEngine.endResults(geofenceHandle);
        }
        return list;
    }

    /* package */ List<Geofence> getAllGeofences() {
        // Starts from the native geofence engine's list, then appends registered geofences it
        // lacks, such as beacon geofences, which live only in the beacon engine.
        LinkedList<Geofence> list = new LinkedList<>();
        synchronized (nativeLock) {
            GeofenceEngine.queryAll(geofenceHandle);
            while (GeofenceEngine.nextResult(geofenceHandle) == 0) {
                list.add(new RequestInfo(
                        GeofenceEngine.resultId(geofenceHandle),
                        GeofenceEngine.resultInfo(geofenceHandle),
                        GeofenceEngine.resultTransition(geofenceHandle)));
            }
            GeofenceEngine.endResults(geofenceHandle);
            // The id comparison runs only when the counts differ. For example, two circles and one
            // beacon geofence give a native count of 2 and a registered count of 3, so the beacon
            // geofence is appended.
            if (list.size() != geofences.size()) {
                List<Geofence> resultList = new ArrayList<>();
                for (Geofence geofence : geofences) {
                    boolean isFound = false;
                    for (Geofence items : list) {
                        if (geofence.getRequestId().compareTo(items.getRequestId()) == 0) {
                            isFound = true;
                            break;
                        }
                    }
                    if (!isFound) {
                        resultList.add(geofence);
                    }
                }
                list.addAll(resultList); // add geofences not in native database
            }
        }
        return list;
    }


    /* package */ void setBeaconState(String id, int rssi) {
        // Feeds a beacon's signal strength with the time in seconds; the resulting transitions
        // come out in the next collectBeaconEvents.
        synchronized (nativeLock) {
            BeaconfenceEngine.setState(beaconHandle, id, rssi, System.currentTimeMillis() / 1000);
        }
    }

    /* package */ boolean hasGeofence(final String id) {
        // Goes through getAllGeofences, so a beacon geofence counts as present through the
        // appended registered entries.
        for (final Geofence r : getAllGeofences()) {
            if (r.getRequestId().compareTo(id) == 0)
                return true;
        }
        return false;
    }
}
