/*
 * Feeds Bluetooth scans, motion, headings and locations into a native indoor guide and hands its
 * results to listeners. Every public request method only enqueues work on the single GuideThread,
 * either as a numbered Message decoded in handleMessage or as a posted Runnable, so all native
 * calls run one at a time on that thread. initialize must run before any request method, since it
 * creates both the native guide and the handler; start and stopGuide only toggle running and the
 * HealthMonitor registration. Three latency averages, for advertisements, message polls and
 * positions, are updated on the guide thread and reported by describe and toString.
 */
package com.fenrelio.smart;

import android.bluetooth.le.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import com.fenrelio.sdk.common.internal.NativeLogger;
import com.fenrelio.sdk.internal.jni.DataSource;
import com.fenrelio.sdk.internal.jni.IndoorGuide;
import com.fenrelio.sdk.internal.jni.IndoorGuideBridge;
import com.fenrelio.sdk.internal.jni.LocationSource;
import com.fenrelio.sdk.internal.jni.MeasurementResult;
import com.fenrelio.sdk.internal.jni.TrackingConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

final class LowLevelGuide implements BeaconReporter, HealthMonitor.Reportable, Handler.Callback {
    private HandlerThread guideThread;
    private Handler handler;
    /**
     * Scratch buffer refilled for each beacon in processBeacon; only the guide thread touches it,
     * one beacon at a time.
     */
    private byte[] macAddressBytes = new byte[6];
    /**
     * Zero-length array handed to toArray, which then allocates a correctly sized array on each
     * call.
     */
    private String[] emptyStringArray = new String[0];
    private boolean running = false;
    private NativeLogger nativeLogger;
    private IndoorGuide nativeHandle;
    /**
     * Copy-on-write, so listeners can be added or removed from other threads while the guide
     * thread iterates over them.
     */
    private List<GuideListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Each count and total pair yields an average by integer division, e.g. totals of 25 ms over 2
     * samples average 12 ms.
     */
    private volatile long advCount = 0L;
    private long advTotal = 0L;
    private long avgAdvLatency = 0L;
    private volatile long posCount = 0L;
    private long posTotal = 0L;
    private long avgPosLatency = 0L;
    private volatile long resCount = 0L;
    private long resTotal = 0L;
    private long avgResLatency = 0L;
    private CoordinateDecoder decoder = new CoordinateDecoder();

    private void pushGyroHeading(int degrees) {
        IndoorGuideBridge.addGyroHeadingDeg(nativeHandle, degrees);
    }
    private void resetNative() {
        IndoorGuideBridge.writeAndResetTrackingData(nativeHandle);
    }
    /**
     * Also called by ThreadRestarter after a crash: any old looper is quit and a fresh handler is
     * created, so messages still queued on the old looper are not carried over.
     */
    private void startThread() {
        if (this.guideThread != null) {
            this.guideThread.quit();
        }
        this.guideThread = new HandlerThread("GuideThread", Process.THREAD_PRIORITY_BACKGROUND);
        this.guideThread.setUncaughtExceptionHandler(new ThreadRestarter(this));
        this.guideThread.start();
        this.handler = new Handler(this.guideThread.getLooper(), this);
    }

    /**
     * Only clears running and unregisters from HealthMonitor; the thread and native guide stay
     * alive until dispose.
     */
    @Override public void stopGuide() { this.running = false; HealthMonitor.unregister(this); }
    @Override public boolean isRunning() { return this.running; }
    @Override public String describe() { return DescriptionFormatter.describe("LowLevelGuide", this, "avg.adv=" + DescriptionFormatter.formatLatency(this.avgAdvLatency), "avg.res=" + DescriptionFormatter.formatLatency(this.avgResLatency), "avg.pos=" + DescriptionFormatter.formatLatency(this.avgPosLatency)); }

    @Override
    public void requestPoll() {
        Message message = this.handler.obtainMessage(4);
        Bundle data = message.getData();
        // Stamped when queued, so the recorded poll latency includes the time spent waiting in the
        // queue.
        data.putLong("requestTimestamp", System.currentTimeMillis());
        message.setData(data);
        this.handler.sendMessage(message);
    }

    @Override
    public void requestPosition() {
        Message message = this.handler.obtainMessage(5);
        Bundle data = message.getData();
        data.putLong("requestTimestamp", System.currentTimeMillis());
        message.setData(data);
        this.handler.sendMessage(message);
    }

    @Override
    public void initialize() {
        this.nativeLogger = new NativeLogger();
        // Creates the native guide with the logger and the beacons.db and telemetry.db paths from
        // the file store; the handler does not exist until startThread below, so any request made
        // before this point throws.
        this.nativeHandle = IndoorGuideBridge.initGuide(IndoorGuideBridge.allocGuide(), this.nativeLogger.get(), FileServices.getFileStore().fetchFile("beacons.db").getAbsolutePath(), FileServices.getFileStore().fetchFile("telemetry.db").getAbsolutePath(), System.currentTimeMillis());
        IndoorGuideBridge.setPlatform(this.nativeHandle, DescriptionFormatter.platformName());
        startThread();
    }
    @Override
    public boolean handleMessage(Message message) {
        Bundle data = message.getData();
        switch (message.what) {
            case 1:
                // "rx" is in elapsed-realtime nanoseconds; convert it to wall-clock milliseconds
                this.processBeacon(data.getString("macAddress"), data.getByteArray("scanRecord"), data.getInt("rssi"), System.currentTimeMillis() - SystemClock.elapsedRealtime() + data.getLong("rx") / 1000000, data.getLong("requestTimestamp"));
                return true;
            case 2:
                this.pushAccelerometer(data.getFloatArray("accelerometerData"));
                return true;
            case 3:
                this.pushLocation((SteerLocation)data.getParcelable("location"));
                return true;
            case 4:
                this.pollMessages(data.getLong("requestTimestamp"));
                return true;
            case 5:
                this.computePosition(data.getLong("requestTimestamp"));
                return true;
        }
        return false;
    }

    @Override
    public void dispose() {
        // Order matters: stop reporting, quit the looper and wait for the message it is running,
        // drop the handler, then free the native guide, and only then delete the logger it was
        // given. After this, every request method throws on the null handler.
        this.stopGuide();
        if (this.guideThread != null) {
            this.guideThread.quit();
            try {
                this.guideThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        this.handler = null;
        IndoorGuideBridge.freeGuide(this.nativeHandle);
        this.nativeLogger.delete();
        this.nativeHandle = null;
    }

    @Override public String toString() { return DescriptionFormatter.describe(this, "avg.adv=" + DescriptionFormatter.formatLatency(this.avgAdvLatency), "avg.res=" + DescriptionFormatter.formatLatency(this.avgResLatency), "avg.pos=" + DescriptionFormatter.formatLatency(this.avgPosLatency)); }

    /**
     * Drains the native nearby list into a map keyed by beacon id, so a repeated id keeps its last
     * RSSI, and calls clearNearby after ending the iteration, before the callback receives the
     * ids.
     */
    private void reportKnownDevices(GuideListener callback) {
        HashMap<String, Integer> rssiByBeacon = new HashMap<>();
        IndoorGuideBridge.startNearbyIter(this.nativeHandle);
        while(true) {
            // A nonzero return ends the iteration; the id and RSSI getters read the entry that was
            // just advanced to.
            if(IndoorGuideBridge.nextNearbyIter(this.nativeHandle) != 0) {
                break;
            }
            else {
                rssiByBeacon.put(IndoorGuideBridge.getNearbyBeaconId(this.nativeHandle), IndoorGuideBridge.getNearbyRssi(this.nativeHandle));
            }
        }
        IndoorGuideBridge.endNearbyIter(this.nativeHandle);
        IndoorGuideBridge.clearNearby(this.nativeHandle);
        // Ids are ordered with the strongest RSSI first, e.g. {a:-80, b:-60} gives [b, a].
        callback.onDevices(sortedKeysByValue(rssiByBeacon));
    }

    @Override
    public void start() {
        this.running = true;
        HealthMonitor.register(this);
    }

    @Override
    public void addListener(GuideListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Collects the ids returned by getNextMissingBeaconInfo until it yields null, then records the
     * time since requestTimestamp as a poll latency sample before notifying listeners.
     */
    private void pollMessages(long requestTimestamp) {
        LinkedList<String> missingBeaconIds = new LinkedList<>();
        IndoorGuideBridge.startMissingInfoIter(this.nativeHandle,System.currentTimeMillis());
        String id;
        do {
            id = IndoorGuideBridge.getNextMissingBeaconInfo(this.nativeHandle);
            if (id != null) {
                missingBeaconIds.add(id);
            }
        } while (id != null);
        IndoorGuideBridge.endMissingInfoIter(this.nativeHandle);
        this.resTotal += System.currentTimeMillis() - requestTimestamp;
        ++this.resCount;
        this.avgResLatency = this.resTotal / this.resCount;
        Iterator<GuideListener> iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            // When no ids were found, each listener is still called, with an empty array.
            iterator.next().onMessages(missingBeaconIds.toArray(this.emptyStringArray));
        }
    }

    private void pushCompassHeading(int degrees) {
        IndoorGuideBridge.addCompassHeadingDeg(this.nativeHandle, degrees);
    }
    private void pushMissingBeaconInfo(String name, String value, long timestamp) {
        IndoorGuideBridge.addMissingBeaconInfo(this.nativeHandle, name, value, System.currentTimeMillis(), timestamp);
    }

    @Override
    public void removeListener(GuideListener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public void scanBeacon(String macAddress, byte[] scanRecord, int rssi, long rx) {
        Message message = this.handler.obtainMessage(1);
        Bundle data = message.getData();
        data.putString("macAddress", macAddress);
        data.putByteArray("scanRecord", scanRecord);
        data.putInt("rssi", rssi);
        // rx goes in unconverted; handleMessage turns it into wall-clock milliseconds when the
        // message runs.
        data.putLong("rx", rx);
        data.putLong("requestTimestamp", System.currentTimeMillis());
        message.setData(data);
        this.handler.sendMessage(message);
    }

    @Override
    public void onScanResults(List<ScanResult> results) {
        // Taken on the calling thread, so the batch latency includes its wait in the queue.
        long scanTime = System.currentTimeMillis();

        this.handler.post(() -> this.processScanResults(results,scanTime));
    }

    private void processScanResults(List<ScanResult> results, long startTimestamp) {
        Iterator<ScanResult> iterator = results.iterator();

        while(iterator.hasNext()) {
            ScanResult result = iterator.next();
            String address = result.getDevice().getAddress();
            byte[] bytes = result.getScanRecord().getBytes();
            int rssi = result.getRssi();
            // Offset between the wall clock and elapsed realtime, recomputed for each result: with
            // a wall clock of 50,000 ms and elapsed time of 20,000 ms, a result stamped
            // 15,000,000,000 ns maps to 30,000 + 15,000 = 45,000 ms.
            long clockOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
            // Passing -1 keeps processBeacon from counting each result; the whole batch adds a
            // single latency sample below.
            this.processBeacon(address, bytes, rssi, clockOffset + result.getTimestampNanos() / 1000000L, -1L);
        }

        this.advTotal += System.currentTimeMillis() - startTimestamp;
        ++this.advCount;
        this.avgAdvLatency = this.advTotal / this.advCount;
    }

    private void notifyQueryResult(String beaconId) {
        Iterator<GuideListener> iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            GuideListener listener = iterator.next();
            // Fetched separately for each listener, each time with the current clock; with no
            // listeners nothing is fetched.
            String dataRef = IndoorGuideBridge.getBeaconDataRef(this.nativeHandle, beaconId,System.currentTimeMillis());
            listener.onQueryResult(dataRef);
        }

    }

    private void loadFileInternal(File file, String name) {
        // Zero from the native load means success; any other code is reported to each listener as
        // an IOException carrying that code.
        int result = IndoorGuideBridge.setNddFile(this.nativeHandle, file.getAbsolutePath(), name);
        Iterator<GuideListener> iterator;
        GuideListener listener;
        if (result != 0) {
            iterator = this.listeners.iterator();
            while (iterator.hasNext()) {
                listener = iterator.next();
                listener.onLoadError(name, new IOException("NDD " + file.toString() + " could not be loaded: " + result));
            }
            return;
        }

        iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            listener = iterator.next();
            listener.onLoaded(file, name);
        }
    }

    private void pushEidBeaconMapping(String name, String value, long timestamp) {
        // Both of the first two time arguments are the current wall clock; the caller's timestamp
        // goes last.
        IndoorGuideBridge.addEidBeaconMapping(this.nativeHandle, name, value, System.currentTimeMillis(), System.currentTimeMillis(), timestamp);
    }

    @Override
    public void writeAndResetTrackingData() {
        this.handler.post(() -> this.resetNative());
    }

    // converts m/s^2 to multiples of g
    private void pushAccelerometer(float[] values){
        IndoorGuideBridge.addAcceleration(this.nativeHandle,values[0] / 9.81F,values[1] / 9.81F,values[2] / 9.81F);
    }
    @Override
    public void addGyroHeading(int degrees) {
        this.handler.post(() -> this.pushGyroHeading(degrees));
    }

    private void processBeacon(String macAddress, byte[] scanRecord, int rssi, long rxTimestamp, long requestTimestamp) {
        // Readings whose rssi equals -127 are dropped before any parsing or native call.
        if(rssi != -127) {
            String[] octets = macAddress.split(":");
            String id = null;
            int index;
            // Each of the first six colon-separated parts is parsed as hex, e.g. "AA" gives 170,
            // stored as byte -86; an address with fewer parts or non-hex text throws.
            for (index = 0; index < 6; ++index) {
                Integer octet = Integer.parseInt(octets[index], 16);
                this.macAddressBytes[index] = octet.byteValue();
            }
            String beaconUse = null;

            // The rssi is narrowed to a byte, which keeps values from -128 to 127, such as -70,
            // unchanged.
            int measurementResult = IndoorGuideBridge.addBeaconMeasurement(this.nativeHandle, this.macAddressBytes, this.macAddressBytes.length, DataSource.ADVERTISEMENT , scanRecord, scanRecord.length, ((byte) rssi), rxTimestamp);
            // Only a RESOLVED result yields an id and use; any other result still counts toward
            // latency but notifies no listener.
            if (measurementResult == MeasurementResult.RESOLVED) {
                id = IndoorGuideBridge.getResolvedBeaconId(this.nativeHandle);
                beaconUse = IndoorGuideBridge.getResolvedBeaconUse(this.nativeHandle);
            }
            // -1 marks beacons that came from a scan result batch without their own request timestamp
            if(requestTimestamp > -1) {
                this.advTotal += System.currentTimeMillis() - requestTimestamp;
                ++this.advCount;
                this.avgAdvLatency = this.advTotal / this.advCount;
            }
            if(id != null) {
                Iterator<GuideListener> iterator = this.listeners.iterator();
                while (iterator.hasNext()) {
                    GuideListener listener = iterator.next();
                    // Listeners get a two-element array, id then use, plus the rssi as an int.
                    listener.onBeaconMatch(new String[]{id, beaconUse}, rssi);
                }
            }
        }
    }

    @Override
    public void requestKnownDevices(GuideListener callback) {
        this.handler.post(() -> this.reportKnownDevices(callback));
    }

    private void postJson(JSONObject json){
        this.handler.post(()->this.pushJson(json));
    }

    @Override
    public void addEidBeaconMapping(String name, String value, long timestamp) {
        this.handler.post(() -> this.pushEidBeaconMapping(name,value,timestamp));
    }

    private void addBeaconDatabase(File file, GuideListener callback) {
        String absolutePath = file.getAbsolutePath();
        long systemStart = System.currentTimeMillis();
        int addEidMappingsResult = IndoorGuideBridge.addBeaconMappings(this.nativeHandle, absolutePath, systemStart);

        // Zero means the mappings were added; a failure is logged with its code and path, and the
        // callback, when present, learns only success or failure.
        if (addEidMappingsResult != 0) {
            Logger.logError("addEidMappings() failed to add beacon sqlite:" + addEidMappingsResult + ", " + absolutePath);
        }

        if (callback != null) {
            callback.onBeaconDbAdded(addEidMappingsResult == 0);
        }
    }

    private void pushLocation(SteerLocation location){
        int floor = location.getFloor();
        String building = location.getBuilding();
        String provider = location.getProvider();
        LocationSource source = LocationSource.UNKNOWN;
        // Substring matching is case-sensitive, and "Fenrelio" is checked first. A provider name
        // containing both markers counts as BLUETOOTH. A null provider throws.
        if(provider.contains("Fenrelio")) {
            source = LocationSource.BLUETOOTH;
        }
        else if(provider.contains("gps") || provider.contains("network")) {
            source = LocationSource.GPS;
        }
        byte[] payload = LocationCodec.getInstance().findCoordinates(location);
        // The encoded payload is cached on the location, so later pushes of the same location
        // reuse it.
        if(payload.length == 0) {
            payload = PayloadEncoder.encode(location.getLatitude(), location.getLongitude());
            LocationCodec.getInstance().storeCoordinates(location, payload);
        }
        // The decoded pair and the current wall-clock time, not the location's own fix time, go to
        // the native tracking location.
        double[] coordinates = this.decoder.decodeCoordinates(location);
        IndoorGuideBridge.setTrackingLocation(this.nativeHandle, coordinates[0], coordinates[1], location.getAccuracy(), floor, source,System.currentTimeMillis(), building);
    }
    @Override
    public void query(String beaconId) {
        this.handler.post(() -> this.notifyQueryResult(beaconId));
    }

    @Override
    public void loadFile(File file, String name) {
        this.handler.post(() -> this.loadFileInternal(file,name));
    }

    /**
     * Runs the native positioning update, copies its cache into the latest "Fenrelio" location,
     * and fills that object's fields in place before each listener receives the same object.
     */
    private void computePosition(long requestTimestamp) {
        long startTime = System.currentTimeMillis();
        IndoorGuideBridge.updatePositioning(this.nativeHandle);
        // This is a fixed 2216-byte buffer filled by getCache. It is also stored as the latest
        // payload of the "Fenrelio" location.
        byte[] cache = new byte[2216];
        IndoorGuideBridge.getCache(this.nativeHandle, cache);
        SteerLocation location = LocationStore.latest("Fenrelio");
        LocationCodec.getInstance().storeCoordinates(location, cache);
        double[] coordinates;
        // Latitude and longitude are overwritten only when no checksum token is present; otherwise
        // the location keeps its previous coordinates while time, accuracy, altitude and bearing
        // are still updated.
        if(!IntegrityChecks.hasChecksumToken()) {
            coordinates = this.decoder.decodeCoordinates(cache);
            double latitude = coordinates[0];
            double longitude = coordinates[1];
            location.setLatitude(latitude);
            location.setLongitude(longitude);
        }

        long timestamp = IndoorGuideBridge.getPositioningTimestampMs(this.nativeHandle);
        location.setTime(timestamp);
        float accuracy = (float)IndoorGuideBridge.getPositioningAccuracy(this.nativeHandle);
        location.setAccuracy(accuracy);
        double altitude = IndoorGuideBridge.getPositioningAltitude(this.nativeHandle);
        location.setAltitude(altitude);
        long bearing = IndoorGuideBridge.getInertiaHeadingDeg(this.nativeHandle);
        // 65535 means no heading is available
        if (bearing != 65535L) {
            location.setBearing(bearing);
        } else {
            location.removeBearing();
        }

        float bearingAccuracy = IndoorGuideBridge.getInertiaHeadingAccuracyDeg(this.nativeHandle);
        location.setBearingAccuracyDegrees(bearingAccuracy);
        // Latency counts from the request, including queue time, and the warning uses the same
        // span: a position started 400 ms after its request that runs for 150 ms is logged at 550
        // ms total.
        this.posTotal += System.currentTimeMillis() - requestTimestamp;
        ++this.posCount;
        this.avgPosLatency = this.posTotal / this.posCount;
        if(System.currentTimeMillis() - requestTimestamp > 500L) {
            Logger.log("[PRFRMNC]", "WARNING - slow position calculation, took: " + DescriptionFormatter.formatDuration(startTime) + ", total: " + DescriptionFormatter.formatDuration(requestTimestamp));
        }

        Iterator<GuideListener> iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            GuideListener listener = iterator.next();
            listener.onLocation(location);
        }

    }

    @Override
    public void sendAccelerometer(float[] values) {
        // values must hold at least three entries, because pushAccelerometer reads indexes 0 to 2.
        Message message = this.handler.obtainMessage(2);
        Bundle data = message.getData();
        data.putFloatArray("accelerometerData", values);
        message.setData(data);
        this.handler.sendMessage(message);
    }

    @Override
    public void addCompassHeading(int degrees) {
        this.handler.post(() -> this.pushCompassHeading(degrees));
    }

    /**
     * Sorts the keys ascending by value and then reverses them, so the largest value comes first;
     * keys with equal values have no defined order, since HashMap key order is not defined.
     */
    private static ArrayList<String> sortedKeysByValue(HashMap<String, Integer> values) {
        ArrayList<String> keys = new ArrayList<>();
        keys.addAll(values.keySet());
        Collections.sort(keys, (first, second) -> compareByValue(values,first,second));
        Collections.reverse(keys);
        return keys;
    }

    /**
     * Uses Integer.compareTo when both values exist; when only the first is null it returns 1, and
     * every other case, both null or only the second null, returns 0.
     */
    private static int compareByValue(HashMap<String, Integer> values, String first, String second) {
        int result = 0;
        Integer firstValue = values.get(first);
        Integer secondValue = values.get(second);
        if(firstValue == null) {
            if(secondValue != null) {
                result = 1;
            }
        } else if(firstValue != null && secondValue != null) {
            return firstValue.compareTo(secondValue);
        }

        return result;
    }
    @Override
    public void sendField(String key, Object value) {
        // A JSONException is logged and the object is still posted, without the failed key;
        // pushJson then passes its text and character length to the native config.
        JSONObject json = new JSONObject();

        try {
            json.put(key,value);
        } catch (JSONException e) {
            Logger.logException(e);
        }

        this.postJson(json);
    }

    private void pushJson(JSONObject json){
        IndoorGuideBridge.updateConfig(this.nativeHandle,json.toString(),json.toString().length());
    }

    @Override
    public void addMissingBeaconInfo(String name, String value, long timestamp) {
        this.handler.post(() -> this.pushMissingBeaconInfo(name,value,timestamp));
    }

    @Override
    public void loadBeaconDatabase(File file, GuideListener callback) {
        this.handler.post(() -> this.addBeaconDatabase(file,callback));
    }

    @Override
    public void setOptions(Object opts) {
        // Any other options type is ignored without notice.
        if(opts instanceof TelemetryConfig) {
            this.handler.post(() -> this.applyOptions((TelemetryConfig)opts));
        }
    }

    /**
     * Builds a TrackingConfig from two string levels: beaconLevel KNOWN turns on the six beacon
     * formats and ALL also collects unknown data; locationType INDOOR turns on Bluetooth location
     * at locationInterval seconds and ALL also adds GPS. Any other value leaves those settings at
     * TrackingConfig's defaults, and a null level throws in the switch.
     */
    private void applyOptions(TelemetryConfig opts){
        TrackingConfig tracking = new TrackingConfig();
        String level = opts.beaconLevel;

        switch (level) {
            case "KNOWN": {
                tracking.setEid(1);
                tracking.setUid(1);
                tracking.setTlm(1);
                tracking.setEtlm(1);
                tracking.setUrl(1);
                tracking.setIbeacon(1);
                break;
            }
            case "ALL": {
                tracking.setEid(1);
                tracking.setUid(1);
                tracking.setTlm(1);
                tracking.setEtlm(1);
                tracking.setUrl(1);
                tracking.setIbeacon(1);
                tracking.setCollectUnknownData(1);
            }
        }
        String levelType = opts.locationType;
        switch (levelType) {
            case "INDOOR": {
                tracking.setBluetoothLocation(1);
                tracking.setLocationIntervalS(opts.locationInterval);
                break;
            }
            case "ALL": {
                tracking.setBluetoothLocation(1);
                tracking.setLocationIntervalS(opts.locationInterval);
                tracking.setGpsLocation(1);
            }
        }
        IndoorGuideBridge.setTrackingConfig(this.nativeHandle,tracking);
    }


    @Override
    public void sendLocation(SteerLocation location) {
        // The location travels as a Parcelable in the Bundle and is cast back to SteerLocation in
        // handleMessage.
        Message message = handler.obtainMessage(3);
        Bundle data = message.getData();
        data.putParcelable("location", location);
        message.setData(data);
        handler.sendMessage(message);
    }

    private void checkAccess(GuideListener callback, String buildingId, long time){
        int accessResult = IndoorGuideBridge.hasValidEidMappings(this.nativeHandle,buildingId,time,20);
        boolean access;
        // A nonzero native result means access is granted; the callback receives a boolean in
        // every case.
        if(accessResult != 0) {
            access = true;
        }
        else {
            access = false;
        }
        callback.onAccessResult(access);
    }
    @Override
    public void queryAccess(String buildingId, long time, GuideListener callback) {
        this.handler.post(() -> this.checkAccess(callback, buildingId, time));
    }

    /**
     * Installed on each guide thread; when that thread dies from an uncaught exception, it logs
     * the exception and starts a replacement thread and handler, so later requests reach the new
     * looper.
     */
    private static class ThreadRestarter implements Thread.UncaughtExceptionHandler {
        private final LowLevelGuide guide;

        @Override public void uncaughtException(Thread thread, Throwable e) { Logger.logException(e); Logger.log("[SERVICE]", "Restarting " + thread.getName()); this.guide.startThread(); }
        private ThreadRestarter(LowLevelGuide guide) { super(); this.guide = guide; }
    }
}
