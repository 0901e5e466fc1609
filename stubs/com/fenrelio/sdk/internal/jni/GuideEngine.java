// Stands in for the maker's native library part IndoorGuide (the guide behind indoorguideJNI): beacons, sensors and venue data in, a position out.
package com.fenrelio.sdk.internal.jni;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The position is the signal-weighted centroid of the beacons heard in the last few seconds whose
 * places the loaded venue data holds (NDD file or beacon table: JSON with a "beacons" array of
 * {id, uuid, major, minor | namespace, instance, latitude, longitude, floor, buildingRef,
 * placeRef, rssi1m, use}), on the floor whose beacons weigh most. The altitude is floor * 3 m, as
 * the callers take floor = (int)(altitude / 3).
 */
final class GuideEngine {
    static final int MEASURED = 0;
    static final int NOT_A_BEACON = -1;
    static final int NO_FIX = -1;
    static final long NO_HEADING = 65535L;

    private static final double METRES_PER_FLOOR = 3.0;
    /** Beacon readings older than this (by arrival) no longer count for the position. */
    private static final long WINDOW_MS = 5000L;
    /** Path-loss exponent of the log-distance model turning RSSI into metres. */
    private static final double PATH_LOSS = 2.0;
    private static final long HEADING_MAX_AGE_MS = 5000L;
    private static final int HEADING_SAMPLES = 10;
    private static final Random random = new Random();

    static final class Beacon {
        String id;
        String use;
        String uuid;
        int major;
        int minor;
        String namespace;
        String instance;
        double latitude;
        double longitude;
        int floor;
        String building;
        String placeRef;
        int rssi1m;
    }

    private static final class Reading {
        final Beacon beacon;
        final int rssi;
        final long rxMs;
        final long arrivalMs;

        Reading(Beacon beacon, int rssi, long rxMs, long arrivalMs) {
            this.beacon = beacon;
            this.rssi = rssi;
            this.rxMs = rxMs;
            this.arrivalMs = arrivalMs;
        }
    }

    /** Per-beacon tally of the sightings since the tracking data was last written. */
    private static final class Sightings {
        final String beacon;
        final String frame;
        int count;
        int rssiSum;
        long first;
        long last;

        Sightings(String beacon, String frame) {
            this.beacon = beacon;
            this.frame = frame;
        }

        void add(int rssi, long ts) {
            if (count == 0) {
                first = ts;
            }
            count++;
            rssiSum += rssi;
            last = ts;
        }
    }

    private static final class Pending {
        final int type;
        final String objectId;
        final String data;
        final long ts;

        Pending(int type, String objectId, String data, long ts) {
            this.type = type;
            this.objectId = objectId;
            this.data = data;
            this.ts = ts;
        }
    }

    /** A copy of the TrackingConfig struct given last. */
    static final class Tracking {
        int collectUnknownData;
        int eid;
        int etlm;
        int gpsLocation;
        int ibeacon;
        int locationIntervalS;
        int tlm;
        int uid;
        int url;
        int bluetoothLocation;

        Tracking copy() {
            Tracking t = new Tracking();
            t.collectUnknownData = collectUnknownData;
            t.eid = eid;
            t.etlm = etlm;
            t.gpsLocation = gpsLocation;
            t.ibeacon = ibeacon;
            t.locationIntervalS = locationIntervalS;
            t.tlm = tlm;
            t.uid = uid;
            t.url = url;
            t.bluetoothLocation = bluetoothLocation;
            return t;
        }
    }

    private long loggerPtr;
    private String platform;
    private String beaconsDbPath;
    private TelemetryTable telemetry;
    private final JSONObject config = new JSONObject();

    /** Beacon tables by the name they were loaded under (NDD data set or beacon database). */
    private final Map<String, List<Beacon>> tables = new LinkedHashMap<>();
    /** Ephemeral ids (hex) to the beacon id they stand for, with the time they expire (0 = never). */
    private final Map<String, String> eidToBeacon = new HashMap<>();
    private final Map<String, Long> eidExpiry = new HashMap<>();
    /** Identifiers the Java side gave information about, with that information. */
    private final Map<String, String> missingInfoGiven = new HashMap<>();

    private final Deque<Reading> readings = new ArrayDeque<>();
    private String resolvedId;
    private String resolvedUse;
    private final Map<String, Integer> nearby = new LinkedHashMap<>();
    private Iterator<Map.Entry<String, Integer>> nearbyIter;
    private Map.Entry<String, Integer> nearbyCurrent;
    /** Identifiers heard that no loaded beacon matches, with when they were last heard. */
    private final Map<String, Long> unknownHeard = new LinkedHashMap<>();
    private Iterator<String> missingIter;

    private float[] acceleration;
    private final Deque<double[]> compass = new ArrayDeque<>();
    private final Deque<double[]> gyro = new ArrayDeque<>();

    private boolean hasFix;
    private double fixLatitude = Double.NaN;
    private double fixLongitude = Double.NaN;
    private double fixAccuracy = -1;
    private double fixAltitude = Double.NaN;
    private long fixTime;

    private Tracking tracking = new Tracking();
    private long lastLocationRecordMs;
    private final Map<String, Sightings> known = new LinkedHashMap<>();
    private final Map<String, Sightings> unknown = new LinkedHashMap<>();
    private final List<Pending> pending = new ArrayList<>();

    synchronized void init(long loggerPtr, String beaconsDbPath, String telemetryDbPath, long nowMs) {
        this.loggerPtr = loggerPtr;
        this.beaconsDbPath = beaconsDbPath;
        if (beaconsDbPath != null && new File(beaconsDbPath).isFile()) {
            try {
                tables.put(beaconsDbPath, readBeacons(beaconsDbPath));
            } catch (IOException | JSONException e) {
                log(Log.WARN, "beacon database " + beaconsDbPath + " not read: " + e.getMessage());
            }
        }
        if (telemetryDbPath != null) {
            try {
                telemetry = TelemetryTable.acquire(telemetryDbPath);
            } catch (RuntimeException e) {
                log(Log.WARN, "telemetry database " + telemetryDbPath + " not opened: " + e);
            }
        }
        log(Log.INFO, "guide initialised, beacons known: " + beaconCount());
    }

    synchronized void free() {
        if (telemetry != null) {
            telemetry.release();
            telemetry = null;
        }
    }

    synchronized void setPlatform(String platform) {
        this.platform = platform;
        log(Log.DEBUG, "platform " + platform);
    }

    // ---- venue data

    /**
     * Loads a venue data set under its name, replacing one loaded under that name before.
     * 0 = loaded, -1 = unreadable, -2 = not venue data.
     */
    synchronized int setNddFile(String path, String name) {
        try {
            List<Beacon> beacons = readBeacons(path);
            tables.put(name, beacons);
            log(Log.INFO, "venue data " + name + " loaded: " + beacons.size() + " beacons");
            return 0;
        } catch (IOException e) {
            log(Log.ERROR, "venue data " + path + " unreadable: " + e.getMessage());
            return -1;
        } catch (JSONException e) {
            log(Log.ERROR, "venue data " + path + " malformed: " + e.getMessage());
            return -2;
        }
    }

    /**
     * Adds the beacons of a beacon table file to the guide's own beacon database (kept in the
     * file init was given). 0 = added, -1 = unreadable, -2 = not a beacon table.
     */
    synchronized int addBeaconMappings(String path, long nowMs) {
        try {
            Map<String, Beacon> merged = new LinkedHashMap<>();
            List<Beacon> own = tables.get(beaconsDbPath);
            if (own != null) {
                for (Beacon b : own) {
                    merged.put(b.id, b);
                }
            }
            for (Beacon b : readBeacons(path)) {
                merged.put(b.id, b);
            }
            List<Beacon> beacons = new ArrayList<>(merged.values());
            tables.put(beaconsDbPath, beacons);
            if (beaconsDbPath != null && !new File(path).getAbsolutePath().equals(new File(beaconsDbPath).getAbsolutePath())) {
                writeBeacons(beaconsDbPath, beacons);
            }
            return 0;
        } catch (IOException e) {
            log(Log.ERROR, "beacon table " + path + " unreadable: " + e.getMessage());
            return -1;
        } catch (JSONException e) {
            log(Log.ERROR, "beacon table " + path + " malformed: " + e.getMessage());
            return -2;
        }
    }

    private static List<Beacon> readBeacons(String path) throws IOException, JSONException {
        String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        JSONArray array = new JSONObject(text).getJSONArray("beacons");
        List<Beacon> beacons = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Beacon b = new Beacon();
            b.id = o.getString("id");
            b.use = o.optString("use", "positioning");
            b.uuid = o.has("uuid") ? o.getString("uuid").toLowerCase(Locale.ROOT) : null;
            b.major = o.optInt("major", -1);
            b.minor = o.optInt("minor", -1);
            b.namespace = o.has("namespace") ? o.getString("namespace").toLowerCase(Locale.ROOT) : null;
            b.instance = o.has("instance") ? o.getString("instance").toLowerCase(Locale.ROOT) : null;
            b.latitude = o.optDouble("latitude");
            b.longitude = o.optDouble("longitude");
            b.floor = o.optInt("floor", 0);
            b.building = o.optString("buildingRef", null);
            b.placeRef = o.optString("placeRef", null);
            b.rssi1m = o.optInt("rssi1m", -59);
            beacons.add(b);
        }
        return beacons;
    }

    private static void writeBeacons(String path, List<Beacon> beacons) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Beacon b : beacons) {
            JSONObject o = new JSONObject();
            o.put("id", b.id);
            o.put("use", b.use);
            o.putOpt("uuid", b.uuid);
            if (b.major >= 0) {
                o.put("major", b.major);
                o.put("minor", b.minor);
            }
            o.putOpt("namespace", b.namespace);
            o.putOpt("instance", b.instance);
            if (!Double.isNaN(b.latitude)) {
                o.put("latitude", b.latitude);
                o.put("longitude", b.longitude);
            }
            o.put("floor", b.floor);
            o.putOpt("buildingRef", b.building);
            o.putOpt("placeRef", b.placeRef);
            o.put("rssi1m", b.rssi1m);
            array.put(o);
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Files.write(file.toPath(), new JSONObject().put("beacons", array).toString().getBytes(StandardCharsets.UTF_8));
    }

    private int beaconCount() {
        int n = 0;
        for (List<Beacon> t : tables.values()) {
            n += t.size();
        }
        return n;
    }

    private Beacon findBeacon(String key) {
        for (List<Beacon> table : tables.values()) {
            for (Beacon b : table) {
                if (key.equals(b.id) || key.equals(identifier(b))) {
                    return b;
                }
            }
        }
        return null;
    }

    private static String identifier(Beacon b) {
        if (b.uuid != null && b.major >= 0) {
            return "ibeacon:" + b.uuid + ":" + b.major + ":" + b.minor;
        }
        if (b.namespace != null && b.instance != null) {
            return "eddystone:" + b.namespace + ":" + b.instance;
        }
        return null;
    }

    synchronized void updateConfig(String json) {
        try {
            JSONObject update = new JSONObject(json);
            for (Iterator<String> keys = update.keys(); keys.hasNext(); ) {
                String key = keys.next();
                config.put(key, update.get(key));
            }
        } catch (JSONException e) {
            log(Log.WARN, "config update ignored: " + e.getMessage());
        }
    }

    // ---- beacons

    /**
     * Reads the beacon frame of a scan record (iBeacon, Eddystone UID / EID / TLM) and matches it
     * against the loaded data.
     */
    synchronized int addMeasurement(byte[] mac, int macLength, int source, byte[] record, int recordLength, byte rssiByte, long rxMs) {
        long now = System.currentTimeMillis();
        int rssi = rssiByte + config.optInt("guide_rssi_correction", 0);
        String macText = macText(mac, macLength);
        resolvedId = null;
        resolvedUse = null;

        Frame frame = Frame.parse(record, Math.min(recordLength, record == null ? 0 : record.length));
        if (frame == null) {
            return NOT_A_BEACON;
        }
        if (frame.kind.equals("etlm")) {
            if (tracking.etlm != 0) {
                pending.add(new Pending(TelemetryEventType.ETLM.getValue(), macText,
                        record("etlm", rxMs).put2("mac", macText).put2("data", frame.key).put2("rssi", rssi).toString(), rxMs));
            }
            return MEASURED;
        }
        if (frame.kind.equals("tlm")) {
            return MEASURED;
        }
        String wantedUuid = config.optString("guide_ibeacon_uuid", "").toLowerCase(Locale.ROOT);
        if (frame.kind.equals("ibeacon") && !wantedUuid.isEmpty() && !frame.key.startsWith("ibeacon:" + wantedUuid + ":")) {
            return MEASURED;
        }
        String wantedNamespace = config.optString("guide_eddystone_namespace", "").toLowerCase(Locale.ROOT);
        if (frame.kind.equals("uid") && !wantedNamespace.isEmpty() && !frame.key.startsWith("eddystone:" + wantedNamespace + ":")) {
            return MEASURED;
        }

        Beacon beacon;
        if (frame.kind.equals("eid")) {
            String id = eidToBeacon.get(frame.key);
            Long expiry = eidExpiry.get(frame.key);
            beacon = id != null && (expiry == 0 || expiry >= now) ? findBeacon(id) : null;
        } else {
            beacon = findBeacon(frame.key);
        }
        if (beacon == null) {
            unknownHeard.put(frame.key, now);
            if (tracking.collectUnknownData != 0) {
                sighting(unknown, frame.key, frame.kind).add(rssi, rxMs);
            }
            return MEASURED;
        }
        resolvedId = beacon.id;
        resolvedUse = beacon.use;
        nearby.put(beacon.id, rssi);
        readings.addLast(new Reading(beacon, rssi, rxMs, now));
        trimReadings(now);
        if (tracks(frame.kind)) {
            sighting(known, beacon.id, frame.kind).add(rssi, rxMs);
        }
        return MeasurementResult.RESOLVED;
    }

    private boolean tracks(String kind) {
        switch (kind) {
            case "ibeacon":
                return tracking.ibeacon != 0;
            case "uid":
                return tracking.uid != 0;
            case "eid":
                return tracking.eid != 0;
            default:
                return false;
        }
    }

    private static Sightings sighting(Map<String, Sightings> map, String id, String frame) {
        Sightings s = map.get(id);
        if (s == null) {
            s = new Sightings(id, frame);
            map.put(id, s);
        }
        return s;
    }

    private void trimReadings(long now) {
        while (!readings.isEmpty() && readings.peekFirst().arrivalMs < now - WINDOW_MS) {
            readings.removeFirst();
        }
    }

    synchronized String getResolvedBeaconId() {
        return resolvedId;
    }

    synchronized String getResolvedBeaconUse() {
        return resolvedUse;
    }

    synchronized void nearbyIterStart() {
        nearbyIter = new ArrayList<>(nearby.entrySet()).iterator();
        nearbyCurrent = null;
    }

    synchronized int nearbyIterNext() {
        if (nearbyIter != null && nearbyIter.hasNext()) {
            nearbyCurrent = nearbyIter.next();
            return 0;
        }
        nearbyCurrent = null;
        return 1;
    }

    synchronized String nearbyBeaconId() {
        return nearbyCurrent != null ? nearbyCurrent.getKey() : null;
    }

    synchronized int nearbyRssi() {
        return nearbyCurrent != null ? nearbyCurrent.getValue() : 0;
    }

    synchronized void nearbyIterEnd() {
        nearbyIter = null;
        nearbyCurrent = null;
    }

    synchronized void nearbyClear() {
        nearby.clear();
    }

    /**
     * Lists the identifiers heard up to the time that no loaded beacon matches and that no
     * information was given for yet.
     */
    synchronized void missingInfoIterStart(long thresholdMs) {
        List<String> missing = new ArrayList<>();
        for (Map.Entry<String, Long> e : unknownHeard.entrySet()) {
            if (e.getValue() <= thresholdMs && !missingInfoGiven.containsKey(e.getKey())) {
                missing.add(e.getKey());
            }
        }
        missingIter = missing.iterator();
    }

    synchronized String nextMissingInfo() {
        return missingIter != null && missingIter.hasNext() ? missingIter.next() : null;
    }

    synchronized void missingInfoIterEnd() {
        missingIter = null;
    }

    synchronized void addMissingBeaconInfo(String name, String value, long nowMs, long ts) {
        missingInfoGiven.put(name, value);
        unknownHeard.remove(name);
    }

    /**
     * The ephemeral id (value, hex) stands for beacon name until ts (0 = no end).
     */
    synchronized void addEidMapping(String name, String value, long nowMs, long ts) {
        String key = "eid:" + value.toLowerCase(Locale.ROOT);
        eidToBeacon.put(key, name);
        eidExpiry.put(key, ts);
    }

    /**
     * 1 when beacons of the building can be resolved at the time: it has beacons with fixed ids,
     * or ephemeral ids mapped to its beacons that are still valid then.
     */
    synchronized int hasValidEidMappings(String building, long timeMs, int count) {
        for (List<Beacon> table : tables.values()) {
            for (Beacon b : table) {
                if (building != null && building.equals(b.building) && identifier(b) != null) {
                    return 1;
                }
            }
        }
        for (Map.Entry<String, String> e : eidToBeacon.entrySet()) {
            Beacon b = findBeacon(e.getValue());
            long expiry = eidExpiry.get(e.getKey());
            if (b != null && building != null && building.equals(b.building) && (expiry == 0 || expiry >= timeMs)) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * The place the beacon stands at, null for an unknown beacon.
     */
    synchronized String getBeaconDataRef(String beaconId, long nowMs) {
        Beacon b = beaconId == null ? null : findBeacon(beaconId);
        return b != null ? b.placeRef : null;
    }

    // ---- sensors

    synchronized int addAcceleration(float x, float y, float z) {
        acceleration = new float[]{x, y, z};
        return 0;
    }

    synchronized void addCompassHeading(int degrees) {
        addHeading(compass, degrees);
    }

    synchronized void addGyroHeading(int degrees) {
        addHeading(gyro, degrees);
    }

    private static void addHeading(Deque<double[]> samples, int degrees) {
        samples.addLast(new double[]{((degrees % 360) + 360) % 360, System.currentTimeMillis()});
        while (samples.size() > HEADING_SAMPLES) {
            samples.removeFirst();
        }
    }

    /** The heading samples in use: the compass's, else the gyro's, while recent and enabled. */
    private Deque<double[]> headingSamples() {
        long now = System.currentTimeMillis();
        if (config.optBoolean("guide_use_compass", true) && !compass.isEmpty() && now - compass.peekLast()[1] <= HEADING_MAX_AGE_MS) {
            return compass;
        }
        if (config.optBoolean("guide_use_gyro", true) && !gyro.isEmpty() && now - gyro.peekLast()[1] <= HEADING_MAX_AGE_MS) {
            return gyro;
        }
        return null;
    }

    synchronized long getHeadingDeg() {
        Deque<double[]> samples = headingSamples();
        return samples == null ? NO_HEADING : Math.round(samples.peekLast()[0]) % 360;
    }

    /**
     * The circular spread of the recent samples, in degrees.
     */
    synchronized long getHeadingAccuracyDeg() {
        Deque<double[]> samples = headingSamples();
        if (samples == null) {
            return NO_HEADING;
        }
        double s = 0;
        double c = 0;
        for (double[] sample : samples) {
            s += Math.sin(Math.toRadians(sample[0]));
            c += Math.cos(Math.toRadians(sample[0]));
        }
        double r = Math.min(1, Math.hypot(s, c) / samples.size());
        return Math.round(Math.toDegrees(Math.sqrt(-2 * Math.log(Math.max(r, 1e-9)))));
    }

    // ---- position

    /**
     * 0 with a fix from the beacons heard in the window, -1 (no fix) without any.
     */
    synchronized int updatePositioning() {
        trimReadings(System.currentTimeMillis());
        // mean RSSI of each beacon over the window
        Map<Beacon, int[]> perBeacon = new LinkedHashMap<>();
        long newest = 0;
        for (Reading r : readings) {
            if (Double.isNaN(r.beacon.latitude) || Double.isNaN(r.beacon.longitude)) {
                continue;
            }
            int[] sum = perBeacon.get(r.beacon);
            if (sum == null) {
                sum = new int[2];
                perBeacon.put(r.beacon, sum);
            }
            sum[0] += r.rssi;
            sum[1]++;
            newest = Math.max(newest, r.rxMs);
        }
        if (perBeacon.isEmpty()) {
            hasFix = false;
            fixLatitude = Double.NaN;
            fixLongitude = Double.NaN;
            fixAccuracy = -1;
            fixAltitude = Double.NaN;
            fixTime = 0;
            return NO_FIX;
        }
        // weight 1/d^2 with d from the log-distance model; the floor whose beacons weigh most wins
        Map<Integer, Double> floorWeight = new HashMap<>();
        Map<Beacon, double[]> weightAndDistance = new HashMap<>();
        for (Map.Entry<Beacon, int[]> e : perBeacon.entrySet()) {
            double rssi = (double) e.getValue()[0] / e.getValue()[1];
            double d = Math.max(0.5, Math.pow(10, (e.getKey().rssi1m - rssi) / (10 * PATH_LOSS)));
            double w = 1 / (d * d);
            weightAndDistance.put(e.getKey(), new double[]{w, d});
            floorWeight.merge(e.getKey().floor, w, Double::sum);
        }
        int floor = 0;
        double best = -1;
        for (Map.Entry<Integer, Double> e : floorWeight.entrySet()) {
            if (e.getValue() > best) {
                best = e.getValue();
                floor = e.getKey();
            }
        }
        double lat = 0;
        double lng = 0;
        double distance = 0;
        double total = 0;
        for (Map.Entry<Beacon, double[]> e : weightAndDistance.entrySet()) {
            if (e.getKey().floor != floor) {
                continue;
            }
            double w = e.getValue()[0];
            lat += w * e.getKey().latitude;
            lng += w * e.getKey().longitude;
            distance += w * e.getValue()[1];
            total += w;
        }
        hasFix = true;
        fixLatitude = lat / total;
        fixLongitude = lng / total;
        fixAccuracy = Math.max(1.0, distance / total);
        fixAltitude = floor * METRES_PER_FLOOR;
        fixTime = newest;
        return 0;
    }

    /**
     * Writes the last fix into the buffer the way the SDK's payloads are laid out: random bytes,
     * latitude and longitude as doubles at double index k and k + 1, and k as a double in the last
     * 8 bytes, all in native byte order. Without a fix the pair is NaN and -1 is returned.
     */
    synchronized int getCache(byte[] buffer) {
        if (buffer == null || buffer.length < 24) {
            return -2;
        }
        random.nextBytes(buffer);
        int slots = (buffer.length - 8) / 8 - 1;
        int k = random.nextInt(slots);
        ByteBuffer out = ByteBuffer.wrap(buffer).order(ByteOrder.nativeOrder());
        out.putDouble(8 * k, hasFix ? fixLatitude : Double.NaN);
        out.putDouble(8 * (k + 1), hasFix ? fixLongitude : Double.NaN);
        out.putDouble(buffer.length - 8, k);
        return hasFix ? 0 : NO_FIX;
    }

    synchronized double getAccuracy() {
        return fixAccuracy;
    }

    synchronized double getAltitude() {
        return fixAltitude;
    }

    synchronized long getTimestampMs() {
        return fixTime;
    }

    // ---- tracking data for telemetry

    synchronized void setTracking(Tracking config) {
        tracking = config == null ? new Tracking() : config.copy();
    }

    /**
     * Records the user's location when location tracking is on for its source, at most once per
     * location interval.
     */
    synchronized void setTrackingLocation(double latitude, double longitude, float accuracy, int floor, int source, long nowMs, String building) {
        boolean on = (source == LocationSource.BLUETOOTH.getValue() && tracking.bluetoothLocation != 0)
                || (source == LocationSource.GPS.getValue() && tracking.gpsLocation != 0);
        if (!on || nowMs - lastLocationRecordMs < tracking.locationIntervalS * 1000L) {
            return;
        }
        lastLocationRecordMs = nowMs;
        String sourceName = source == LocationSource.BLUETOOTH.getValue() ? "bluetooth" : "gps";
        pending.add(new Pending(TelemetryEventType.USER_LOCATION.getValue(), null,
                record("userlocation", nowMs).put2("latitude", latitude).put2("longitude", longitude)
                        .put2("accuracy", accuracy).put2("floor", floor).put2("building", building).put2("source", sourceName).toString(),
                nowMs));
    }

    /**
     * Writes the records gathered since the last call to the telemetry database and starts over.
     */
    synchronized void writeAndResetTrackingData() {
        for (Sightings s : known.values()) {
            pending.add(new Pending(TelemetryEventType.KNOWN_BEACON.getValue(), s.beacon, sightingRecord("known_beacon", s), s.last));
        }
        for (Sightings s : unknown.values()) {
            pending.add(new Pending(TelemetryEventType.UNKNOWN_BEACON.getValue(), s.beacon, sightingRecord("unknown_beacon", s), s.last));
        }
        known.clear();
        unknown.clear();
        if (telemetry == null) {
            log(Log.WARN, "no telemetry database, tracking records dropped: " + pending.size());
        } else {
            for (Pending p : pending) {
                telemetry.insert(p.type, p.objectId, p.data, p.ts);
            }
            log(Log.DEBUG, "tracking records written: " + pending.size());
        }
        pending.clear();
    }

    private String sightingRecord(String type, Sightings s) {
        return record(type, s.last).put2("beacon", s.beacon).put2("frame", s.frame).put2("count", s.count)
                .put2("rssi", Math.round((float) s.rssiSum / s.count)).put2("first_seen", s.first).toString();
    }

    private Record record(String type, long ts) {
        Record r = new Record();
        r.put2("type", type).put2("timestamp", ts).put2("platform", platform);
        return r;
    }

    private static final class Record extends JSONObject {
        Record put2(String key, Object value) {
            try {
                putOpt(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }
    }

    private static String macText(byte[] mac, int length) {
        if (mac == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(length, mac.length); i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(String.format(Locale.ROOT, "%02X", mac[i] & 0xff));
        }
        return sb.toString();
    }

    private void log(int priority, String message) {
        GuideOptions.log(loggerPtr, priority, message);
    }

    /**
     * The beacon frame of a BLE scan record (a list of length-type-data structures).
     */
    private static final class Frame {
        final String kind;
        final String key;

        private Frame(String kind, String key) {
            this.kind = kind;
            this.key = key;
        }

        static Frame parse(byte[] record, int length) {
            int i = 0;
            while (i < length) {
                int len = record[i] & 0xff;
                if (len == 0 || i + 1 + len > length) {
                    break;
                }
                int type = record[i + 1] & 0xff;
                int start = i + 2;
                int dataLength = len - 1;
                // manufacturer data, Apple, iBeacon (0x02, 0x15)
                if (type == 0xff && dataLength >= 25 && (record[start] & 0xff) == 0x4c && record[start + 1] == 0
                        && record[start + 2] == 0x02 && record[start + 3] == 0x15) {
                    String uuid = uuid(record, start + 4);
                    int major = ((record[start + 20] & 0xff) << 8) | (record[start + 21] & 0xff);
                    int minor = ((record[start + 22] & 0xff) << 8) | (record[start + 23] & 0xff);
                    return new Frame("ibeacon", "ibeacon:" + uuid + ":" + major + ":" + minor);
                }
                // service data, Eddystone (0xFEAA)
                if (type == 0x16 && dataLength >= 3 && (record[start] & 0xff) == 0xaa && (record[start + 1] & 0xff) == 0xfe) {
                    int frameType = record[start + 2] & 0xff;
                    if (frameType == 0x00 && dataLength >= 20) {
                        return new Frame("uid", "eddystone:" + hex(record, start + 4, 10) + ":" + hex(record, start + 14, 6));
                    }
                    if (frameType == 0x30 && dataLength >= 12) {
                        return new Frame("eid", "eid:" + hex(record, start + 4, 8));
                    }
                    if (frameType == 0x20 && dataLength >= 4) {
                        boolean encrypted = record[start + 3] == 0x01;
                        return new Frame(encrypted ? "etlm" : "tlm", hex(record, start + 4, dataLength - 4));
                    }
                }
                i += len + 1;
            }
            return null;
        }

        private static String uuid(byte[] b, int at) {
            String h = hex(b, at, 16);
            return h.substring(0, 8) + "-" + h.substring(8, 12) + "-" + h.substring(12, 16) + "-" + h.substring(16, 20) + "-" + h.substring(20);
        }

        private static String hex(byte[] b, int at, int n) {
            StringBuilder sb = new StringBuilder();
            for (int i = at; i < at + n; i++) {
                sb.append(String.format(Locale.ROOT, "%02x", b[i] & 0xff));
            }
            return sb.toString();
        }
    }
}
