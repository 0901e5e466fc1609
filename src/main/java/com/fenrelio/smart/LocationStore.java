package com.fenrelio.smart;

/**
 * Central hub of the positioning core: the guide (BeaconReporter) and the positioning options
 * registered by LocationSource, the guide's settings, a new fix object per round and the user's
 * position as PositioningManager accepted it.
 */
final class LocationStore {

    private static final LocationStore instance = new LocationStore();
    private static final Settings settings = new Settings();
    private static BeaconReporter reporter;
    private static OptionsSetter optionsSetter;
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
     * A new fix object of this provider for one round of the guide, so a fix handed on keeps its
     * values.
     */
    static SteerLocation latest(String provider) {
        return LocationFactory.create(provider);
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
