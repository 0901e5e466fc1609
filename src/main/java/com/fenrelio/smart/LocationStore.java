package com.fenrelio.smart;

import java.util.HashMap;
import java.util.Map;

/**
 * Central hub of the positioning core: the guide (BeaconReporter) and the positioning options
 * registered by LocationSource, the guide's settings, the latest fix object per provider and the
 * user's position as PositioningManager accepted it.
 */
final class LocationStore {

    private static final LocationStore instance = new LocationStore();
    private static final Settings settings = new Settings();
    private static BeaconReporter reporter;
    private static OptionsSetter optionsSetter;
    private static final Map<String, SteerLocation> latest = new HashMap<>();
    private static SteerLocation userLocation;
    private static SteerLocation lastLocation;

    private LocationSource source;

    private LocationStore() {
    }

    static LocationStore getInstance() {
        return instance;
    }

    static void register(OptionsSetter options) {
        optionsSetter = options;
    }

    static void register(BeaconReporter guide) {
        reporter = guide;
    }

    static OptionsSetter getOptionsSetter() {
        return optionsSetter;
    }

    static BeaconReporter getReporter() {
        return reporter;
    }

    static Settings getSettings() {
        return settings;
    }

    void register(LocationSource locationSource) {
        this.source = locationSource;
    }

    /**
     * Starts the guide's reporting; positioning may then start.
     */
    void start() {
        if (reporter != null) {
            reporter.start();
        }
    }

    void stop() {
        if (reporter != null) {
            reporter.stopGuide();
        }
    }

    boolean isReady() {
        return reporter != null && reporter.isRunning();
    }

    /**
     * Applies the positioning options to the guide again.
     */
    void refresh() {
        if (optionsSetter != null && reporter != null) {
            optionsSetter.applyOptions();
        }
    }

    /**
     * One positioning round: the guide reports what it misses and computes a position, which
     * reaches its listeners through onLocation.
     */
    void poll() {
        if (isReady()) {
            reporter.requestPoll();
            reporter.requestPosition();
        }
    }

    /**
     * The fix object of this provider. It is created once and then reused, so every round of the
     * guide updates the same object.
     */
    static synchronized SteerLocation latest(String provider) {
        SteerLocation location = latest.get(provider);
        if (location == null) {
            location = LocationFactory.create(provider);
            latest.put(provider, location);
        }
        return location;
    }

    static SteerLocation getUserLocation() {
        return userLocation;
    }

    static void setUserLocation(SteerLocation location) {
        userLocation = location;
    }

    static SteerLocation getLastLocation() {
        return lastLocation;
    }

    /**
     * A fix PositioningManager delivered: it is the user's location and the last one.
     */
    static void updateLocation(SteerLocation location) {
        userLocation = location;
        lastLocation = location;
    }

    static void reset() {
        userLocation = null;
        lastLocation = null;
    }

    /**
     * The guide's configuration: each value goes to the guide as one {key: value} update.
     */
    static final class Settings {

        private Settings() {
        }

        void put(String key, Object value) {
            if (reporter != null) {
                reporter.sendField(key, value);
            }
        }

        boolean isAvailable() {
            return reporter != null;
        }
    }
}
