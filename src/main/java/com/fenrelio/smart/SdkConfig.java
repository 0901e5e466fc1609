/*
 * Holds one SDK configuration and the process-wide current one, kept in a static field that
 * setInstance replaces and getInstance reads. A Builder starts from fixed defaults. newBuilder,
 * fromAssets and fromFile fill it from a JSON object through fromJson, which hands the object to
 * the nested SdkConfigParser, and callers can then adjust it with setters. build() checks the API
 * key, the offline settings and the required URIs, rewrites the host segment of most URIs for the
 * region, and passes the builder to the private constructor, which copies each field and derives
 * the all_routes URI. Lists, the header map and the extra-paths array are assigned by reference,
 * so the built config shares them with its builder.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Container for SDK configuration parameters.</p>
 *
 * <p>Use {@linkplain SdkConfig.Builder} as a builder to create a concrete configuration object.</p>
 *
 * <p>To start using defaults, use {@linkplain SdkConfig#newBuilder(android.content.Context)}.</p>
 *
 */
@SuppressWarnings({"WeakerAccess", "unused"})
final class SdkConfig {

    // The current configuration, null until setInstance is given one. Each static accessor below
    // reads or writes only this field.
    private static SdkConfig instance;

    // Accepts null, which makes hasCurrent() false again and getInstance() throw.
    static void setInstance(SdkConfig sdkConfig) {
        // The new value is logged through string concatenation before it is stored, so a null
        // argument is logged as the text null.
        Logger.log("SdkConfig changed: " + sdkConfig);
        instance = sdkConfig;
    }

    public static SdkConfig getInstance() {
        // The field is read once into a local, so the null check and the returned value refer to
        // the same object even if setInstance runs on another thread in between.
        SdkConfig current = instance;
        if (current == null) {
            // Code must set a configuration before calling any accessor that needs one. hasCurrent
            // lets callers test for one without catching this exception.
            throw new SdkNotStartedRuntimeException();
        }
        return current;
    }

    public static boolean hasCurrent() {
        return (instance != null);
    }

    // Callers name the current configuration getCurrent/current/setCurrent and ask isEnabled for
    // hasCurrent; these are the same static state as getInstance/setInstance.
    public static SdkConfig getCurrent() {
        return getInstance();
    }

    static SdkConfig current() {
        return getInstance();
    }

    static void setCurrent(SdkConfig sdkConfig) {
        setInstance(sdkConfig);
    }

    static boolean isEnabled() {
        return hasCurrent();
    }

    /**
     * Builder for SdkConfig.
     */
    public static final class Builder {

        /**
         * Endpoint URIs. Only data, tiles, routing, map and base must be non-null for build().
         * Buildings, pois and assets have no setters of their own; setBBaseUri derives them.
         */
        private Uri bDataUri;
        private Uri bTilesUri;
        private Uri bRoutingUri;
        private Uri bSearchUri;
        private Uri bGeocodeUri;
        private Uri bElevationUri;
        private Uri bMapUri;
        private Uri bRoomsUri;
        private Uri bSessionUri;
        private Uri bBaseUri;
        private Uri bBuildingsUri;
        private Uri bPoisUri;
        private Uri bAssetsUri;
        private String label;
        private String bDefaultBuilding;
        private int bMode;
        /**
         * Bounds come from the bounds key or the four bound setters. getInitialLocation needs both
         * initial values set.
         */
        private double boundsLat1;
        private double boundsLng1;
        private double boundsLat2;
        private double boundsLng2;
        private double initialLat;
        private double initialLng;
        /**
         * Names are appended by addBName in call order, and duplicates are kept.
         */
        private List<String> bNames;
        private boolean bCacheEnabled;
        private boolean bAutoStart;
        private int bZoomMin;
        private int bZoomMax;
        private double bMapZoom1;
        private double bMapZoom2;
        private double bRoutingZoom1;
        private double bRoutingZoom2;
        private double bProviderZoom1;
        private double bProviderZoom2;
        private String bPoiType;
        private String bIndoorType;
        private int bMinIntervalSec;
        private int bMaxIntervalSec;
        private boolean bEnableRouting;
        private String bLocale;
        private String bCountry;
        private boolean bEnableElevation;
        private int bTimeoutMs;
        private boolean bUseCache;
        private boolean bDebugMode;
        private boolean bEnableSearch;
        private boolean bEnableRooms;
        private int bLimit;
        private boolean strictMode;
        /**
         * The array reference given to setBExtraPaths or built by the parser.
         * getNonSearchableCssClasses returns it as is.
         */
        private String[] bExtraPaths;
        /**
         * The features array kept as JSON text, so the built config parses it again on each
         * getFeatures call.
         */
        private String jsonConfig;
        private boolean bAutoRefresh;
        private String triggerMode;
        private List<String> geofencePatterns;
        private List<String> autoGeofencePatterns;
        private String pathPrefix;
        private List<String> ignoredLayers;
        private String sheetState;
        private String siteId;
        private String version;
        /**
         * Written by fromJson from its second argument and shown by toString as base=. No getter
         * returns it.
         */
        private String updateMode;
        private int bRetryCount;
        private String bApiKey;
        private Uri calculatorUri;
        private boolean analyticsEnabled;
        /**
         * Keyed by header name. putHeaders replaces the list of a name that is already present,
         * and the LinkedHashMap keeps insertion order.
         */
        private HashMap<String, List<String>> headers;
        private int cacheSize;
        private boolean useDefaults;
        private UUID uuid;
        private boolean secure;
        /**
         * The region segment that build() writes into most URIs. Only the parser's region key
         * changes it.
         */
        private String regionCode;
        private String bundlePath;
        private int bundleVersion;
        private boolean useOffline;
        private boolean downloadBundle;
        private String customHeader;
        private String bLifecycle;
        private int bRetryDelay;
        private boolean showMarkers;
        private boolean debugTrace;
        private int flags;
        private String senderId;
        private String profile;
        private boolean forceSetup;
        /**
         * Apart from the defaults below, only SdkConfigParser writes the fields from here to the
         * padding pair. The builder has no setters for them.
         */
        private String defaultOfflineBundle;
        private String accessToken;
        private String mapCode;
        private Uri assetUri;
        private Uri nddUri;
        private Uri beaconsUri;
        private Uri telemetryUri;
        private Uri endpoint;
        private long gpsInterval;
        private long networkInterval;
        private long passiveInterval;
        private long beaconInterval;
        private boolean backgroundEnabled;
        private boolean taskMode;
        private boolean autoRecovery;
        private boolean requiresLocation;
        private boolean bluetoothEnabled;
        private boolean gpsEnabled;
        private boolean sortByDistance;
        private boolean liveEnabled;
        private boolean highPriorityTracking;
        private boolean lowPriorityTracking;
        private int mapUpdateIntervalMs;
        private int numUpdates;
        private List<String> languages;
        private double viewLimitLat1;
        private double viewLimitLng1;
        private double viewLimitLat2;
        private double viewLimitLng2;
        /**
         * The padding pair from the boundsPadding array, x first. Both stay 0 when the key is
         * absent.
         */
        private int boundsPaddingX;
        private int boundsPaddingY;

        /**
         * Defaults apply to everything the parser or setters leave untouched. NaN marks an unset
         * coordinate or zoom value. Every URI except the calculator URI starts null, so build()
         * fails unless data, tiles, routing, map and base are set, which is why newBuilder() is
         * the usual entry point.
         */
        public Builder() {
            geofencePatterns = new ArrayList<>();
            // Match-everything default. setGeofencePatterns clears the list first, so passing
            // patterns replaces this entry rather than adding to it.
            geofencePatterns.add(".*");
            autoGeofencePatterns = new ArrayList<>();
            bDefaultBuilding = "no-building";
            bMode = 0;
            boundsLat1 = Double.NaN;
            boundsLng1 = Double.NaN;
            boundsLat2 = Double.NaN;
            boundsLng2 = Double.NaN;
            initialLat = Double.NaN;
            initialLng = Double.NaN;
            bNames = new ArrayList<>();
            bCacheEnabled = true;
            bAutoStart = false;
            // Minimum and maximum zoom both start at 3, so a config without zoomMin and zoomMax
            // keys reports 3 from both getMinZoom and getMaxZoom.
            bZoomMin = 3;
            bZoomMax = 3;
            bMapZoom1 = Double.NaN;
            bMapZoom2 = Double.NaN;
            bRoutingZoom1 = Double.NaN;
            bRoutingZoom2 = Double.NaN;
            bProviderZoom1 = Double.NaN;
            bProviderZoom2 = Double.NaN;
            bPoiType = "all";
            bIndoorType = "indoor";
            // The parser has no key for these two intervals, so only their setters change 30 and
            // 1800.
            bMinIntervalSec = 30;
            bMaxIntervalSec = 1800;
            bEnableRouting = true;
            bLocale = "";
            bCountry = "";
            bEnableElevation = false;
            bTimeoutMs = 4000;
            bUseCache = true;
            bDebugMode = false;
            bEnableSearch = false;
            bEnableRooms = false;
            bLimit = 10;
            strictMode = false;
            // Null rather than an empty array. Callers of getNonSearchableCssClasses receive this
            // null unless a value is set.
            bExtraPaths = null;
            // Null makes getFeatures return a new empty array.
            jsonConfig = null;
            bAutoRefresh = true;
            triggerMode = "on_map_enter";
            pathPrefix = null;
            ignoredLayers = new ArrayList<>();
            sheetState = "halfExpanded";
            siteId = null;
            // The parser's version key replaces this. In the built config only toString reads it.
            version = "1.0.0";
            // manual survives only when the builder comes from new Builder(). fromJson overwrites
            // it with its base argument.
            updateMode = "manual";
            // Nothing in the builder or the parser changes this default.
            bRetryCount = 5;
            // An empty key, not null, so build() passes the API key check unless a caller
            // explicitly sets null.
            bApiKey = "";
            // The only URI with a default. It has no setter, applyRegion does not rewrite it, and
            // getDomainUris includes it.
            calculatorUri = Uri.parse("https://calculator2.northwind.example/calculate/binary");
            analyticsEnabled = true;
            headers = new LinkedHashMap<>();
            cacheSize = 0;
            useDefaults = true;
            uuid = null;
            secure = true;
            // This default region is written into the URIs by build() when the JSON has no region
            // key.
            regionCode = "eu";
            bundlePath = null;
            bundleVersion = 0;
            useOffline = false;
            downloadBundle = false;
            customHeader = null;
            bLifecycle = "activity";
            bRetryDelay = 10;
            showMarkers = false;
            debugTrace = false;
            flags = 0;
            // Provider intervals in milliseconds, handed to the positioning settings.
            gpsInterval = 1000;
            networkInterval = 5000;
            passiveInterval = 1000;
            beaconInterval = 1000;
            bluetoothEnabled = true;
            gpsEnabled = true;
            mapUpdateIntervalMs = 5000;
            // Location requests keep delivering unless the config limits them.
            numUpdates = Integer.MAX_VALUE;
            languages = new ArrayList<>();
            // The default supported-language list. The parser's languages key replaces the whole
            // list rather than adding to it.
            languages.add("en");
            viewLimitLat1 = Double.NaN;
            viewLimitLng1 = Double.NaN;
            viewLimitLat2 = Double.NaN;
            viewLimitLng2 = Double.NaN;
        }

        /**
         * Package-private reads of builder state. applyRegion uses the URI getters to feed each
         * value through transform.
         */
        String getBIndoorType() {
            return bIndoorType;
        }

        int getBMinIntervalSec() {
            return bMinIntervalSec;
        }

        int getBMaxIntervalSec() {
            return bMaxIntervalSec;
        }

        Uri getBSearchUri() {
            return bSearchUri;
        }

        boolean isShowMarkers() {
            return showMarkers;
        }

        boolean isDebugTrace() {
            return debugTrace;
        }

        double getBProviderZoom1() {
            return bProviderZoom1;
        }

        double getBProviderZoom2() {
            return bProviderZoom2;
        }

        double getBRoutingZoom1() {
            return bRoutingZoom1;
        }

        double getBRoutingZoom2() {
            return bRoutingZoom2;
        }

        double getBMapZoom1() {
            return bMapZoom1;
        }

        double getBMapZoom2() {
            return bMapZoom2;
        }

        double getBoundsLat1() {
            return boundsLat1;
        }

        double getInitialLat() {
            return initialLat;
        }

        double getInitialLng() {
            return initialLng;
        }

        double getBoundsLat2() {
            return boundsLat2;
        }

        double getBoundsLng2() {
            return boundsLng2;
        }

        String getBDefaultBuilding() {
            return bDefaultBuilding;
        }

        int getBMode() {
            return bMode;
        }

        double getBoundsLng1() {
            return boundsLng1;
        }

        boolean isBEnableElevation() {
            return bEnableElevation;
        }

        boolean isBEnableRooms() {
            return bEnableRooms;
        }

        boolean isBUseCache() {
            return bUseCache;
        }

        boolean isBEnableSearch() {
            return bEnableSearch;
        }

        boolean isBDebugMode() {
            return bDebugMode;
        }

        boolean isBEnableRouting() {
            return bEnableRouting;
        }

        boolean isBCacheEnabled() {
            return bCacheEnabled;
        }

        boolean isBAutoStart() {
            return bAutoStart;
        }

        int getBZoomMin() {
            return bZoomMin;
        }

        int getBZoomMax() {
            return bZoomMax;
        }

        Uri getBGeocodeUri() {
            return bGeocodeUri;
        }

        String getBTriggerMode() {
            return triggerMode;
        }

        Uri getBMapUri() {
            return bMapUri;
        }

        Uri getBSessionUri() {
            return bSessionUri;
        }

        int getBLimit() {
            return bLimit;
        }

        Uri getBRoomsUri() {
            return bRoomsUri;
        }

        Uri getBRoutingUri() {
            return bRoutingUri;
        }

        List<String> getIgnoredLayers() {
            return ignoredLayers;
        }

        String getBLocale() {
            return bLocale;
        }

        String getBPoiType() {
            return bPoiType;
        }

        Uri getBTilesUri() {
            return bTilesUri;
        }

        Uri getBBaseUri() {
            return bBaseUri;
        }

        String getLabel() {
            return label;
        }

        int getBRetryDelay() {
            return bRetryDelay;
        }

        List<String> getGeofencePatterns() {
            return geofencePatterns;
        }

        String getSheetState() {
            return sheetState;
        }

        String getBCountry() {
            return bCountry;
        }

        int getBTimeoutMs() {
            return bTimeoutMs;
        }

        Uri getBElevationUri() {
            return bElevationUri;
        }

        Uri getBDataUri() {
            return bDataUri;
        }

        String getBPathPrefix() {
            return pathPrefix;
        }

        boolean isBUseOffline() {
            return useOffline;
        }

        List<String> getAutoGeofencePatterns() {
            return autoGeofencePatterns;
        }

        public Builder setBProviderZoom1(double bProviderZoom1) {
            this.bProviderZoom1 = bProviderZoom1;
            return this;
        }

        public Builder setBProviderZoom2(double bProviderZoom2) {
            this.bProviderZoom2 = bProviderZoom2;
            return this;
        }

        /**
         * Null here makes build() throw; any non-null value passes that check.
         */
        public Builder setBApiKey(String bApiKey) {
            this.bApiKey = bApiKey;
            return this;
        }

        // The client token is the API key of the config.
        public Builder setClientToken(String clientToken) {
            return setBApiKey(clientToken);
        }

        /**
         * The parser's flags key also writes this. The built config returns it from both getFlags
         * and getStatusFlags.
         */
        public Builder setLoggingFlags(int flags) {
            this.flags = flags;
            return this;
        }

        // Kept on the builder only; no config field reads it.
        public Builder setSenderId(String senderId) {
            this.senderId = senderId;
            return this;
        }

        /**
         * The parser's profile key also writes this. The built config returns it from getProfile.
         */
        public Builder setProfile(String profile) {
            this.profile = profile;
            return this;
        }

        /**
         * The parser's forceSetup key also writes this; isSetupForced returns it.
         */
        public Builder setForceSetup(boolean forceSetup) {
            this.forceSetup = forceSetup;
            return this;
        }

        /**
         * Package-private. fromJson uses it to store its base argument before parsing.
         */
        Builder setBUpdateMode(String mode) {
            this.updateMode = mode;
            return this;
        }

        /**
         * Sets the base uri and derives the buildings, pois and assets uris from it.
         */
        public Builder setBBaseUri(Uri uri) {
            // A null uri throws NullPointerException at toString, so callers must pass a value.
            this.bBaseUri = uri;
            String baseUrl = bBaseUri.toString();
            // File.separator is / on Android. A separator is added only when it is missing, so a
            // base ending in meta or in meta/ both give meta/buildings.
            if (!baseUrl.endsWith(File.separator)) {
                baseUrl += File.separator;
            }
            // All three are rebuilt on every call, so a later base, including the region-rewritten
            // one from build(), replaces earlier derived values.
            this.bBuildingsUri = Uri.parse(baseUrl + "buildings");
            this.bPoisUri = Uri.parse(baseUrl + "pois");
            this.bAssetsUri = Uri.parse(baseUrl + "assets");
            return this;
        }

        public Builder setBGeocodeUri(Uri bGeocodeUri) {
            this.bGeocodeUri = bGeocodeUri;
            return this;
        }

        public Builder setBMapUri(Uri bMapUri) {
            this.bMapUri = bMapUri;
            return this;
        }

        public Builder setBSessionUri(Uri bSessionUri) {
            this.bSessionUri = bSessionUri;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setSiteId(String siteId) {
            this.siteId = siteId;
            return this;
        }

        public Builder setBMode(int bMode) {
            this.bMode = bMode;
            return this;
        }

        public Builder setBoundsLng2(double boundsLng2) {
            this.boundsLng2 = boundsLng2;
            return this;
        }

        public Builder setBoundsLng1(double boundsLng1) {
            this.boundsLng1 = boundsLng1;
            return this;
        }

        public Builder setBIndoorType(String bIndoorType) {
            this.bIndoorType = bIndoorType;
            return this;
        }

        public Builder setBDefaultBuilding(String bDefaultBuilding) {
            this.bDefaultBuilding = bDefaultBuilding;
            return this;
        }

        public Builder setBStrictMode(boolean bStrictMode) {
            this.strictMode = bStrictMode;
            return this;
        }

        /**
         * Appends the name; the same name can be added more than once.
         */
        public Builder addBName(String name) {
            this.bNames.add(name);
            return this;
        }

        public Builder setBDataUri(Uri bDataUri) {
            this.bDataUri = bDataUri;
            return this;
        }

        public Builder setBTilesUri(Uri bTilesUri) {
            this.bTilesUri = bTilesUri;
            return this;
        }

        public Builder setBZoomMax(int bZoomMax) {
            this.bZoomMax = bZoomMax;
            return this;
        }

        public Builder setBMapZoom2(double bMapZoom2) {
            this.bMapZoom2 = bMapZoom2;
            return this;
        }

        public Builder setBoundsLat1(double boundsLat1) {
            this.boundsLat1 = boundsLat1;
            return this;
        }

        public Builder setBRoomsUri(Uri bRoomsUri) {
            this.bRoomsUri = bRoomsUri;
            return this;
        }

        public Builder setBRoutingUri(Uri routingURI) {
            this.bRoutingUri = routingURI;
            return this;
        }

        public Builder setBoundsLat2(double boundsLat2) {
            this.boundsLat2 = boundsLat2;
            return this;
        }

        public Builder setBEnableRouting(boolean enable) {
            this.bEnableRouting = enable;
            return this;
        }

        public Builder setBPoiType(String bPoiType) {
            this.bPoiType = bPoiType;
            return this;
        }

        public Builder setBDebugTrace(boolean debugTrace) {
            this.debugTrace = debugTrace;
            return this;
        }

        public Builder setBDownloadBundle(boolean bDownloadBundle) {
            this.downloadBundle = bDownloadBundle;
            return this;
        }

        public Builder setBElevationUri(Uri bElevationUri) {
            this.bElevationUri = bElevationUri;
            return this;
        }

        public Builder setBCacheEnabled(boolean bCacheEnabled) {
            this.bCacheEnabled = bCacheEnabled;
            return this;
        }

        public Builder setBMapZoom1(double bMapZoom1) {
            this.bMapZoom1 = bMapZoom1;
            return this;
        }

        public Builder setBUseCache(boolean useCache) {
            this.bUseCache = useCache;
            return this;
        }

        public Builder setBCountry(String country) {
            this.bCountry = country;
            return this;
        }

        public Builder setInitialLat(double initialLat) {
            this.initialLat = initialLat;
            return this;
        }

        public Builder setInitialLng(double initialLng) {
            this.initialLng = initialLng;
            return this;
        }

        public Builder setBSearchUri(Uri bSearchUri) {
            this.bSearchUri = bSearchUri;
            return this;
        }

        public Builder setBLocale(String bLocale) {
            this.bLocale = bLocale;
            return this;
        }

        public Builder setBShowMarkers(boolean markers) {
            this.showMarkers = markers;
            return this;
        }

        /**
         * Serialises the array to text now, so later changes to the passed JSONArray do not reach
         * the config. A null array throws NullPointerException.
         */
        public Builder setBJsonConfig(JSONArray jsonArray) {
            this.jsonConfig = jsonArray.toString();
            return this;
        }

        public Builder setBEnableElevation(boolean enable) {
            this.bEnableElevation = enable;
            return this;
        }

        public Builder setBRoutingZoom1(double bRoutingZoom1) {
            this.bRoutingZoom1 = bRoutingZoom1;
            return this;
        }

        public Builder setBEnableRooms(boolean enable) {
            this.bEnableRooms = enable;
            return this;
        }

        /**
         * A bundle path combined with setBUseOffline(true) makes build() throw.
         */
        public Builder setOfflineBundle(String path) {
            this.bundlePath = path;
            return this;
        }

        public Builder setBEnableSearch(boolean enable) {
            this.bEnableSearch = enable;
            return this;
        }

        public Builder setBMinIntervalSec(int min) {
            this.bMinIntervalSec = min;
            return this;
        }

        public Builder setBMaxIntervalSec(int max) {
            this.bMaxIntervalSec = max;
            return this;
        }

        public Builder setBAnalyticsEnabled(boolean enable) {
            this.analyticsEnabled = enable;
            return this;
        }

        /**
         * Stores the caller's list itself and replaces any list already under that name.
         */
        public Builder putHeaders(String name, List<String> headers) {
            this.headers.put(name, headers);
            return this;
        }

        public Builder setBTimeoutMs(int bTimeoutMs) {
            this.bTimeoutMs = bTimeoutMs;
            return this;
        }

        /**
         * Keeps the caller's array, so later edits to it show through getNonSearchableCssClasses.
         */
        public Builder setBExtraPaths(String[] bExtraPaths) {
            this.bExtraPaths = bExtraPaths;
            return this;
        }

        public Builder setBSheetState(String state) {
            this.sheetState = state;
            return this;
        }

        public Builder setOfflineBundleVersion(int version) {
            this.bundleVersion = version;
            return this;
        }

        public Builder setBLimit(int bLimit) {
            this.bLimit = bLimit;
            return this;
        }

        public Builder setBDebugMode(boolean debugMode) {
            this.bDebugMode = debugMode;
            return this;
        }

        public Builder setBAutoRefresh(boolean refresh) {
            this.bAutoRefresh = refresh;
            return this;
        }

        public Builder setTriggerMode(String triggerMode) {
            this.triggerMode = triggerMode;
            return this;
        }

        public Builder setBCacheSize(int bCacheSize) {
            this.cacheSize = bCacheSize;
            return this;
        }

        /**
         * With no arguments the list ends up empty, which drops the match-everything default. A
         * null array throws NullPointerException in Arrays.asList.
         */
        public Builder setGeofencePatterns(String... patterns) {
            this.geofencePatterns.clear();
            this.geofencePatterns.addAll(Arrays.asList(patterns));
            return this;
        }

        public Builder setBRetryDelay(int bRetryDelay) {
            this.bRetryDelay = bRetryDelay;
            return this;
        }

        public Builder setBUseOffline(boolean offline) {
            this.useOffline = offline;
            return this;
        }

        /**
         * Replaces the whole list, the same way setGeofencePatterns does, starting from an empty
         * default list.
         */
        public Builder setAutoGeofencePatterns(String... patterns) {
            this.autoGeofencePatterns.clear();
            this.autoGeofencePatterns.addAll(Arrays.asList(patterns));
            return this;
        }

        /**
         * Keeps the list reference, and the built config's isSIgnored walks that same list.
         */
        public Builder setBIgnoredLayers(List<String> ignoredLayers) {
            this.ignoredLayers = ignoredLayers;
            return this;
        }

        public Builder setBAutoStart(boolean autoStart) {
            this.bAutoStart = autoStart;
            return this;
        }

        public Builder setBZoomMin(int bZoomMin) {
            this.bZoomMin = bZoomMin;
            return this;
        }

        public Builder setBRoutingZoom2(double bRoutingZoom2) {
            this.bRoutingZoom2 = bRoutingZoom2;
            return this;
        }

        public Builder setBPathPrefix(String prefix) {
            this.pathPrefix = prefix;
            return this;
        }

        /**
         * Checks run in this order and the first failure wins: the API key, the offline conflict,
         * then the five required URIs. applyRegion changes the builder only after all checks pass,
         * so a rejected builder keeps its URIs.
         */
        public SdkConfig build() {
            if (bApiKey == null) {
                throw new IllegalArgumentException("Missing Northwind API Key");
            } else if (useOffline && bundlePath != null) {
                throw new IllegalArgumentException("Cannot use installOfflineBundle() and downloadOfflineBundle() at the same time.");
            } else if (bDataUri == null || bTilesUri == null || bRoutingUri == null || bMapUri == null || bBaseUri == null) {
                throw new IllegalArgumentException("Invalid uri configuration. Consider using static factory SdkConfig.newBuilder() instead of default constructor new SdkConfig.Builder()");
            } else {
                // Rewrites the URIs on this builder itself. A second build() with the same region
                // gives the same URIs, because the already-rewritten segment is replaced by
                // itself.
                applyRegion(regionCode, this);
                return new SdkConfig(this);
            }
        }

        private static void applyRegion(String regionCode, Builder b) {
            // transform passes a null URI through, so rooms, session and geocode may be left
            // unset, as build() allows. Base goes last through setBBaseUri so buildings, pois and
            // assets are re-derived from the rewritten base. Search, elevation and calculator URIs
            // are left as they are.
            b.setBRoomsUri(transform(regionCode, b.getBRoomsUri()))
                    .setBMapUri(transform(regionCode, b.getBMapUri()))
                    .setBSessionUri(transform(regionCode, b.getBSessionUri()))
                    .setBRoutingUri(transform(regionCode, b.getBRoutingUri()))
                    .setBDataUri(transform(regionCode, b.getBDataUri()))
                    .setBTilesUri(transform(regionCode, b.getBTilesUri()))
                    .setBGeocodeUri(transform(regionCode, b.getBGeocodeUri()))
                    .setBBaseUri(transform(regionCode, b.getBBaseUri()));
        }

        /**
         * Replaces the part between the first and the second dot of the uri with the region code.
         * A null uri stays null.
         */
        private static Uri transform(String region, Uri uri) {
            if (uri == null) {
                return null;
            }
            try {
                String url = uri.toString();
                // Worked example with region eu: for the text p.xx.q.r/s, begin is the dot after p
                // and end is the dot after xx. x is then .xx., and the result is p.eu.q.r/s.
                int begin = url.indexOf(".");
                // If no second dot is found, end is -1 and substring gets a range that it rejects.
                // The catch below then returns the uri unchanged.
                int end = url.indexOf(".", begin + 1);
                String x = url.substring(begin, end + 1);
                String tmpl = "." + region + ".";
                // replace swaps every occurrence of the segment, not only the first, so the same
                // text appearing later in the URI changes too.
                url = url.replace(x, tmpl);
                return Uri.parse(url);
            } catch (StringIndexOutOfBoundsException sioob) {
                Logger.warn("Failed to replace region: " + region + ", " + uri);
                return uri;
            }
        }

    }

    // Always 5 in a built config, since the builder never changes its default.
    public int getBRetryCount() {
        return bRetryCount;
    }

    // Returns the array from the nonSearchableCssClasses key or setBExtraPaths, not a copy. The
    // value is null when neither was given.
    public String[] getNonSearchableCssClasses() {
        return bExtraPaths;
    }

    // This is the builder's own list, so names added to that builder afterwards appear here too.
    public List<String> getBNames() {
        return bNames;
    }

    // The path from the offlineBundle key or setOfflineBundle, or null when neither was set.
    public String getOfflineBundle() {
        return bundlePath;
    }

    public int getOfflineBundleVersion() {
        return bundleVersion;
    }

    public Uri getBGeocodeUri() {
        return bGeocodeUri;
    }

    // The trigger mode from the triggerMode key or setTriggerMode.
    public String getStartTrigger() {
        return triggerMode;
    }

    // The map URI from the mapUri key, region-rewritten by build().
    public Uri getStyleUri() {
        return bMapUri;
    }

    public Uri getBSessionUri() {
        return bSessionUri;
    }

    public Uri getBRoomsUri() {
        return bRoomsUri;
    }

    // The region code that build() wrote into the URIs, eu by default.
    public String getRegion() {
        return regionCode;
    }

    // The routing URI itself. getRouteSummaryUri returns the all_routes URI derived from it.
    public Uri getMapRouteDataUri() {
        return bRoutingUri;
    }

    // Parses the stored text on each call, so callers get a new array and editing it does not
    // alter the config. A JSONException, or no JSON config at all, yields an empty array.
    public JSONArray getFeatures() {
        try {
            return jsonConfig != null ? new JSONArray(jsonConfig) : new JSONArray();
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    // The language key as given, empty by default. isLanguageSupported uses the separate languages
    // list instead.
    public String getLanguage() {
        return bLocale;
    }

    // Always activity, because nothing sets it.
    public String getBLifecycle() {
        return bLifecycle;
    }

    // all by default, changed only by setBPoiType, since the parser has no key for it.
    public String getBPoiType() {
        return bPoiType;
    }

    // indoor unless the indoorType key or setBIndoorType changes it. isIndoorEnabled compares
    // against this value.
    public String getBIndoorType() {
        return bIndoorType;
    }

    public int getBMinIntervalSec() {
        return bMinIntervalSec;
    }

    public int getBMaxIntervalSec() {
        return bMaxIntervalSec;
    }

    // The search URI from the searchUri key. build() neither requires nor rewrites it.
    public Uri getBSearchUri() {
        return bSearchUri;
    }

    // Always null, because nothing in the builder assigns customHeader.
    public String getBCustomHeader() {
        return customHeader;
    }

    // NaN until the matching setter is called, since the parser has no key for either provider
    // zoom.
    public double getBProviderZoom1() {
        return bProviderZoom1;
    }

    public double getBProviderZoom2() {
        return bProviderZoom2;
    }

    // NaN until setBRoutingZoom1 or setBRoutingZoom2 is called, since the parser has no key for
    // them.
    public double getBRoutingZoom1() {
        return bRoutingZoom1;
    }

    public double getBRoutingZoom2() {
        return bRoutingZoom2;
    }

    // The initialZoom key, stored as the first map zoom, or NaN when unset.
    public double getInitialZoom() {
        return bMapZoom1;
    }

    // NaN unless setBMapZoom2 is called.
    public double getBMapZoom2() {
        return bMapZoom2;
    }

    // Derived in the constructor as the routing URI plus /all_routes.
    public Uri getAllRoutesUri() {
        return bAllRoutesUri;
    }

    public double getBoundsLat1() {
        return boundsLat1;
    }

    // Collects eleven URIs in a fixed order. Rooms, session, elevation and geocode entries may be
    // null. Search, buildings, pois and assets are not included.
    public List<Uri> getDomainUris() {
        List<Uri> all = new ArrayList<>();
        all.add(bRoomsUri);
        all.add(bMapUri);
        all.add(bSessionUri);
        all.add(bRoutingUri);
        all.add(bAllRoutesUri);
        all.add(bDataUri);
        all.add(bBaseUri);
        all.add(bTilesUri);
        all.add(calculatorUri);
        all.add(bElevationUri);
        all.add(bGeocodeUri);
        return all;
    }

    public double getInitialLat() {
        return initialLat;
    }

    // The key passed to setBApiKey or setClientToken. It is empty by default and never null after
    // build().
    public String getApiKey() {
        return bApiKey;
    }

    public double getInitialLng() {
        return initialLng;
    }

    // Always the builder default. No setter or parser key changes it, and build() does not rewrite
    // it.
    public Uri getBCalculatorUri() {
        return calculatorUri;
    }

    public double getBoundsLat2() {
        return boundsLat2;
    }

    // Null unless setBPathPrefix is called.
    public String getBPathPrefix() {
        return pathPrefix;
    }

    public double getBoundsLng2() {
        return boundsLng2;
    }

    // 0 by default; setBCacheSize changes it.
    public int getBCacheSize() {
        return cacheSize;
    }

    public String getBDefaultBuilding() {
        return bDefaultBuilding;
    }

    // The builder's LinkedHashMap under its HashMap type, so insertion order is kept. The map is
    // shared with the builder, not copied.
    public HashMap<String, List<String>> getHeaders() {
        return headers;
    }

    public int getBMode() {
        return bMode;
    }

    // A builder list, shared rather than copied, and empty by default.
    public List<String> getAutoGeofencePatterns() {
        return autoGeofencePatterns;
    }

    public double getBoundsLng1() {
        return boundsLng1;
    }

    // A builder list, shared rather than copied. It holds the single .* entry unless replaced.
    public List<String> getGeofencePatterns() {
        return geofencePatterns;
    }

    // Always true, because nothing sets useDefaults.
    public boolean isUseDefaults() {
        return useDefaults;
    }

    // Always null, because nothing sets uuid.
    public UUID getUuid() {
        return uuid;
    }

    public boolean isBEnableElevation() {
        return bEnableElevation;
    }

    public String getInitialSheetState() {
        return sheetState;
    }

    // Always true, because nothing sets secure.
    public boolean isSecure() {
        return secure;
    }

    public String getBCountry() {
        return bCountry;
    }

    // True unless setBAnalyticsEnabled(false) was called.
    public boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }

    // 4000 unless setBTimeoutMs changes it; the parser has no key for it.
    public int getBTimeoutMs() {
        return bTimeoutMs;
    }

    // True by default; only setBAutoRefresh changes it.
    public boolean isBAutoRefresh() {
        return bAutoRefresh;
    }

    public Uri getBElevationUri() {
        return bElevationUri;
    }

    // The enableRouting key or setBEnableRouting, true by default.
    public boolean isPrimaryRoutingEnabled() {
        return bEnableRouting;
    }

    // The same value as getApiUri and getMapDataUri.
    public Uri getConfigUri() {
        return bDataUri;
    }

    public boolean isShowMarkers() {
        return showMarkers;
    }

    public String getLabel() {
        return label;
    }

    public boolean isDebugTrace() {
        return debugTrace;
    }

    public int getBRetryDelay() {
        return bRetryDelay;
    }

    public boolean isBCacheEnabled() {
        return bCacheEnabled;
    }

    public Uri getTilesUri() {
        return bTilesUri;
    }

    public boolean isBAutoStart() {
        return bAutoStart;
    }

    // The base URI plus /assets, as setBBaseUri derived it after the region rewrite.
    public Uri getAssetsManifestUri() {
        return bAssetsUri;
    }

    // Backed by bEnableRooms, which the enableSecondaryRouting key or setBEnableRooms sets.
    public boolean isSecondaryRoutingEnabled() {
        return bEnableRooms;
    }

    @Override
    public String toString() {
        // base= shows updateMode, which is manual for new Builder() or else the second argument
        // given to fromJson. ToStringHelper receives these two parts along with the object.
        return ToStringHelper.describe(this, "base=" + updateMode, "version=" + version);
    }

    // The base URI plus /buildings, derived by setBBaseUri.
    public Uri getBuildingsUri() {
        return bBuildingsUri;
    }

    // Offline use of the map data: the cache may stand in for the network.
    public boolean isOfflineAllowed() {
        return bUseCache;
    }

    // The base URI plus /pois, derived by setBBaseUri.
    public Uri getPoisUri() {
        return bPoisUri;
    }

    public boolean isSearchEnabled() {
        return bEnableSearch;
    }

    public Uri getBaseUri() {
        return bBaseUri;
    }

    public boolean isBDebugMode() {
        return bDebugMode;
    }

    // The projectId key, stored as siteId, or null when absent.
    public String getProjectId() {
        return siteId;
    }

    // No parser key sets it, so it is false unless setBDownloadBundle(true) was called.
    public boolean isBDownloadBundle() {
        return downloadBundle;
    }

    // 3 unless zoomMin or setBZoomMin changes it.
    public int getMinZoom() {
        return bZoomMin;
    }

    // 3 unless zoomMax or setBZoomMax changes it.
    public int getMaxZoom() {
        return bZoomMax;
    }

    // These fields mirror builder fields of the same name and are assigned only in the
    // constructor.
    private final String bDefaultBuilding;
    private final int bMode;
    private final double boundsLat1;
    private final double boundsLng1;
    private final double boundsLat2;
    private final double boundsLng2;
    private final double initialLat;
    private final double initialLng;
    private final List<String> bNames;
    private final Uri bDataUri;
    private final String label;
    private final Uri bTilesUri;
    private final Uri bRoutingUri;
    // This field has no builder counterpart; the constructor derives it from the routing URI.
    private final Uri bAllRoutesUri;
    private final Uri bSearchUri;
    private final Uri bGeocodeUri;
    private final Uri bMapUri;
    private final Uri bRoomsUri;
    private final Uri bSessionUri;
    private final Uri bBaseUri;
    private final Uri bBuildingsUri;
    private final Uri bPoisUri;
    private final Uri bAssetsUri;
    private final boolean bCacheEnabled;
    private final boolean bAutoStart;
    private final int bZoomMin;
    private final int bZoomMax;
    private final double bMapZoom1;
    private final double bMapZoom2;
    private final double bRoutingZoom1;
    private final double bRoutingZoom2;
    private final double bProviderZoom1;
    private final double bProviderZoom2;
    private final String bPoiType;
    private final String bIndoorType;
    private final int bMinIntervalSec;
    private final int bMaxIntervalSec;
    private final boolean bEnableRouting;
    private final String bLocale;
    private final Uri bElevationUri;
    private final String bCountry;
    private final boolean bEnableElevation;
    private final boolean bUseCache;
    private final boolean bDebugMode;
    private final boolean bEnableSearch;
    private final String[] bExtraPaths;
    private final String jsonConfig;
    private final boolean bAutoRefresh;
    private final int bTimeoutMs;
    private final String siteId;
    private String version;
    private final String updateMode;
    private final int bRetryCount;
    private final String bApiKey;
    private final Uri calculatorUri;
    private final boolean analyticsEnabled;
    private final HashMap<String, List<String>> headers;
    private final int cacheSize;
    private final boolean useDefaults;
    private final UUID uuid;
    private final boolean secure;
    private final String regionCode;
    private final String bundlePath;
    private final int bundleVersion;
    private final boolean useOffline;
    private final boolean downloadBundle;
    private final String customHeader;
    private final String bLifecycle;
    private final boolean bEnableRooms;
    private final String triggerMode;
    private final List<String> geofencePatterns;
    private final List<String> autoGeofencePatterns;
    private final int bRetryDelay;
    private boolean showMarkers;
    private boolean debugTrace;
    private final String pathPrefix;
    private final List<String> ignoredLayers;
    private final String sheetState;
    private final int flags;
    private final String profile;
    private final boolean forceSetup;
    private final String defaultOfflineBundle;
    private final String accessToken;
    private final String mapCode;
    private final Uri assetUri;
    private final Uri nddUri;
    private final Uri beaconsUri;
    private final Uri telemetryUri;
    private final Uri endpoint;
    private final long gpsInterval;
    private final long networkInterval;
    private final long passiveInterval;
    private final long beaconInterval;
    private final boolean backgroundEnabled;
    private final boolean taskMode;
    private final boolean autoRecovery;
    private final boolean requiresLocation;
    private final boolean bluetoothEnabled;
    private final boolean gpsEnabled;
    private final boolean sortByDistance;
    private final boolean liveEnabled;
    private final boolean highPriorityTracking;
    private final boolean lowPriorityTracking;
    private final int mapUpdateIntervalMs;
    private final int numUpdates;
    private final List<String> languages;
    private final double viewLimitLat1;
    private final double viewLimitLng1;
    private final double viewLimitLat2;
    private final double viewLimitLng2;
    private final int boundsPaddingX;
    private final int boundsPaddingY;

    // Copies by assignment, so lists, the header map and arrays are shared with the builder rather
    // than copied. build() calls it only after the required URIs are checked and the region
    // rewrite is done.
    private SdkConfig(Builder builder) {
        this.bDefaultBuilding = builder.bDefaultBuilding;
        this.bMode = builder.bMode;
        this.boundsLat1 = builder.boundsLat1;
        this.boundsLng1 = builder.boundsLng1;
        this.boundsLat2 = builder.boundsLat2;
        this.boundsLng2 = builder.boundsLng2;
        this.initialLat = builder.initialLat;
        this.initialLng = builder.initialLng;
        this.bNames = builder.bNames;
        this.bDataUri = builder.bDataUri;
        this.label = builder.label;
        this.bTilesUri = builder.bTilesUri;
        this.bRoutingUri = builder.bRoutingUri;
        // The routing URI is non-null here because build() rejects a null one. A missing trailing
        // separator is added, so routes becomes routes/all_routes.
        String tmp = builder.bRoutingUri.toString();
        if (!tmp.endsWith(File.separator)) {
            tmp += File.separator;
        }
        this.bAllRoutesUri = Uri.parse(tmp + "all_routes");
        this.bSearchUri = builder.bSearchUri;
        this.bGeocodeUri = builder.bGeocodeUri;
        this.bMapUri = builder.bMapUri;
        this.bRoomsUri = builder.bRoomsUri;
        this.bSessionUri = builder.bSessionUri;
        this.bBaseUri = builder.bBaseUri;
        this.bBuildingsUri = builder.bBuildingsUri;
        this.bPoisUri = builder.bPoisUri;
        this.bAssetsUri = builder.bAssetsUri;
        this.bCacheEnabled = builder.bCacheEnabled;
        this.bAutoStart = builder.bAutoStart;
        this.bZoomMin = builder.bZoomMin;
        this.bZoomMax = builder.bZoomMax;
        this.bMapZoom1 = builder.bMapZoom1;
        this.bMapZoom2 = builder.bMapZoom2;
        this.bRoutingZoom1 = builder.bRoutingZoom1;
        this.bRoutingZoom2 = builder.bRoutingZoom2;
        this.bProviderZoom1 = builder.bProviderZoom1;
        this.bProviderZoom2 = builder.bProviderZoom2;
        this.bPoiType = builder.bPoiType;
        this.bIndoorType = builder.bIndoorType;
        this.bMinIntervalSec = builder.bMinIntervalSec;
        this.bMaxIntervalSec = builder.bMaxIntervalSec;
        this.bEnableRouting = builder.bEnableRouting;
        this.bLocale = builder.bLocale;
        this.bElevationUri = builder.bElevationUri;
        this.bCountry = builder.bCountry;
        this.bEnableElevation = builder.bEnableElevation;
        this.bUseCache = builder.bUseCache;
        this.bDebugMode = builder.bDebugMode;
        this.bEnableSearch = builder.bEnableSearch;
        int limit = builder.bLimit;
        boolean strict = builder.strictMode;
        this.bExtraPaths = builder.bExtraPaths;
        this.jsonConfig = builder.jsonConfig;
        this.bAutoRefresh = builder.bAutoRefresh;
        this.bTimeoutMs = builder.bTimeoutMs;
        this.siteId = builder.siteId;
        this.version = builder.version;
        this.updateMode = builder.updateMode;
        this.bRetryCount = builder.bRetryCount;
        this.bApiKey = builder.bApiKey;
        this.calculatorUri = builder.calculatorUri;
        this.analyticsEnabled = builder.analyticsEnabled;
        this.headers = builder.headers;
        this.cacheSize = builder.cacheSize;
        this.useDefaults = builder.useDefaults;
        this.uuid = builder.uuid;
        this.secure = builder.secure;
        this.regionCode = builder.regionCode;
        this.bundlePath = builder.bundlePath;
        this.bundleVersion = builder.bundleVersion;
        this.useOffline = builder.useOffline;
        this.downloadBundle = builder.downloadBundle;
        this.customHeader = builder.customHeader;
        this.bLifecycle = builder.bLifecycle;
        this.bEnableRooms = builder.bEnableRooms;
        this.triggerMode = builder.triggerMode;
        this.geofencePatterns = builder.geofencePatterns;
        this.autoGeofencePatterns = builder.autoGeofencePatterns;
        this.bRetryDelay = builder.bRetryDelay;
        this.showMarkers = builder.showMarkers;
        this.debugTrace = builder.debugTrace;
        this.pathPrefix = builder.pathPrefix;
        this.ignoredLayers = builder.ignoredLayers;
        this.sheetState = builder.sheetState;
        this.flags = builder.flags;
        this.profile = builder.profile;
        this.forceSetup = builder.forceSetup;
        this.defaultOfflineBundle = builder.defaultOfflineBundle;
        this.accessToken = builder.accessToken;
        this.mapCode = builder.mapCode;
        this.assetUri = builder.assetUri;
        this.nddUri = builder.nddUri;
        this.beaconsUri = builder.beaconsUri;
        this.telemetryUri = builder.telemetryUri;
        this.endpoint = builder.endpoint;
        this.gpsInterval = builder.gpsInterval;
        this.networkInterval = builder.networkInterval;
        this.passiveInterval = builder.passiveInterval;
        this.beaconInterval = builder.beaconInterval;
        this.backgroundEnabled = builder.backgroundEnabled;
        this.taskMode = builder.taskMode;
        this.autoRecovery = builder.autoRecovery;
        this.requiresLocation = builder.requiresLocation;
        this.bluetoothEnabled = builder.bluetoothEnabled;
        this.gpsEnabled = builder.gpsEnabled;
        this.sortByDistance = builder.sortByDistance;
        this.liveEnabled = builder.liveEnabled;
        this.highPriorityTracking = builder.highPriorityTracking;
        this.lowPriorityTracking = builder.lowPriorityTracking;
        this.mapUpdateIntervalMs = builder.mapUpdateIntervalMs;
        this.numUpdates = builder.numUpdates;
        this.languages = builder.languages;
        this.viewLimitLat1 = builder.viewLimitLat1;
        this.viewLimitLng1 = builder.viewLimitLng1;
        this.viewLimitLat2 = builder.viewLimitLat2;
        this.viewLimitLng2 = builder.viewLimitLng2;
        this.boundsPaddingX = builder.boundsPaddingX;
        this.boundsPaddingY = builder.boundsPaddingY;
    }

    public static Builder newBuilder(Context context) {
        // fromAssets returns null on a JSON error. This turns that null into an exception, so
        // callers never receive null from here.
        Builder builder = fromAssets(context, "fenrelio_default_config.json");
        if (builder == null) {
            throw new Resources.NotFoundException("default config not found!");
        } else {
            return builder;
        }
    }

    // Reads the named asset as a JSON object and parses it into a builder, with the asset name as
    // the base argument. A JSONException, which readAssetJsonObject can throw, is logged and
    // turned into null, and fromJson returns null for its own parse errors.
    public static Builder fromAssets(Context context, String name) {
        try {
            AssetManager assets = context.getAssets();
            JSONObject json = JsonFileLoader.readAssetJsonObject(assets, name);
            Builder builder = fromJson(json, name);
            return builder;
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.log(e);
            return null;
        }
    }

    // Same result as fromFile with the same arguments.
    public static Builder newBuilderFromFile(File file, String overrideBase) {
        return fromFile(file, overrideBase);
    }

    // Unlike fromAssets, nothing is caught here. A null from fromJson is returned as is, so
    // callers must check it.
    public static Builder fromFile(File file, String overrideBase) {
        JSONObject json = JsonFileLoader.readJsonObject(file);
        Builder builder = fromJson(json, overrideBase);
        return builder;
    }

    // Starting from the defaults means keys missing from json keep them. A JSONException during
    // parsing drops the partly filled builder and returns null.
    public static Builder fromJson(JSONObject json, String base) {
        try {
            Builder target = new Builder();
            target.setBUpdateMode(base);
            SdkConfigParser.parse(json, target);
            return target;
        } catch (JSONException e) {
            Logger.log(e);
            e.printStackTrace();
            return null;
        }
    }

    // Backed by useOffline, which the useDefaultOfflineBundle key sets; isOfflineMode returns the
    // same value.
    public boolean useDefaultOfflineBundle() {
        return useOffline;
    }

    // True when some ignored entry begins with layerName, so layerName acts as a prefix. With the
    // ignored entry roads_main, roads matches but roads_main_2 does not. An empty list gives
    // false.
    public boolean isSIgnored(String layerName) {
        for (String ignored : ignoredLayers) {
            if (ignored.startsWith(layerName)) {
                return true;
            }
        }
        return false;
    }


    public int getFlags() {
        return flags;
    }

    // The flags under the name the map controller uses.
    public int getStatusFlags() {
        return flags;
    }

    // From the profile key or setProfile, or null if neither was given.
    public String getProfile() {
        return profile;
    }

    // From the forceSetup key or setForceSetup, false by default.
    public boolean isSetupForced() {
        return forceSetup;
    }

    // The bundle reference (asset, file:// or URL, see BundleInfo) used when useDefaultOfflineBundle().
    public String getDefaultOfflineBundle() {
        return defaultOfflineBundle;
    }

    // The explicit offline bundle and the default-bundle switch, as the file services name them.
    public String getOfflineSource() {
        return bundlePath;
    }

    public boolean isOfflineMode() {
        return useOffline;
    }

    // The accessToken key, or null when absent. getAuthorization returns the same value.
    public String getAccessToken() {
        return accessToken;
    }

    // Requests made without a live login authorize with the configured access token.
    public String getAuthorization() {
        return accessToken;
    }

    // The permission trigger ("on_sdk_start" or "on_map_enter") under the map view's name.
    public String getRefreshPolicy() {
        return triggerMode;
    }

    // The mapCode key, or null when absent.
    public String getMapCode() {
        return mapCode;
    }

    // The data URI serves the config files and the map data, so the map server and the offline
    // bundle check name it too.
    public Uri getApiUri() {
        return bDataUri;
    }

    public Uri getMapDataUri() {
        return bDataUri;
    }

    // The metadata (buildings, pois, assets) lives under the base URI.
    public Uri getMetaDataUri() {
        return bBaseUri;
    }

    // The route summary is the all_routes file of the routing URI.
    public Uri getRouteSummaryUri() {
        return bAllRoutesUri;
    }

    // The last path segment of the derived route summary URI, which is all_routes.
    public String getRouteSummaryFileName() {
        return bAllRoutesUri.getLastPathSegment();
    }

    // These five URIs come only from their parser keys and are null when the keys are absent.
    // build() does not rewrite them.
    public Uri getAssetUri() {
        return assetUri;
    }

    public Uri getNddUri() {
        return nddUri;
    }

    public Uri getBeaconsUri() {
        return beaconsUri;
    }

    public Uri getTelemetryUri() {
        return telemetryUri;
    }

    public Uri getEndpoint() {
        return endpoint;
    }

    // From the gpsInterval key, or 1000 when it is absent.
    public long gpsInterval() {
        return gpsInterval;
    }

    // From the networkInterval key, or 5000 when it is absent.
    public long networkInterval() {
        return networkInterval;
    }

    // From the passiveInterval key, or 1000 when it is absent.
    public long passiveInterval() {
        return passiveInterval;
    }

    // From the beaconInterval key, or 1000 when it is absent.
    public long beaconInterval() {
        return beaconInterval;
    }

    // This flag and the next three default to false. Only their parser keys of the same names set
    // them.
    public boolean isBackgroundEnabled() {
        return backgroundEnabled;
    }

    public boolean isTaskMode() {
        return taskMode;
    }

    public boolean isAutoRecoveryEnabled() {
        return autoRecovery;
    }

    public boolean requiresLocation() {
        return requiresLocation;
    }

    // Bluetooth and GPS default to true, and their keys can turn them off.
    public boolean isBluetoothEnabled() {
        return bluetoothEnabled;
    }

    public boolean isGpsEnabled() {
        return gpsEnabled;
    }

    // The sortByDistance key, false by default.
    public boolean isSortByDistance() {
        return sortByDistance;
    }

    // The four live settings come from the nested live object. A missing object or key keeps the
    // defaults of false and 5000.
    public boolean isLiveEnabled() {
        return liveEnabled;
    }

    public boolean isHighPriorityTracking() {
        return highPriorityTracking;
    }

    public boolean isLowPriorityTracking() {
        return lowPriorityTracking;
    }

    public int getMapUpdateIntervalMs() {
        return mapUpdateIntervalMs;
    }

    // Integer.MAX_VALUE unless the numUpdates key is given.
    public int getNumUpdates() {
        return numUpdates;
    }

    // Indoor map content is on while the indoor type is "indoor" (the default).
    public boolean isIndoorEnabled() {
        // The match is exact and case-sensitive, so any other indoor type returns false. A null
        // type also returns false.
        return "indoor".equals(bIndoorType);
    }

    // Matches the language code before any region part: "en_US" and "en-GB" both ask for "en".
    public boolean isLanguageSupported(String language) {
        // A null language throws NullPointerException. The list comes from the languages key, or
        // holds only en by default.
        return languages.contains(language.split("[_-]")[0]);
    }

    // Null while the initial latitude or longitude is unset (NaN).
    public LatLng getInitialLocation() {
        if (Double.isNaN(initialLat) || Double.isNaN(initialLng)) {
            return null;
        }
        // LatLng takes latitude first, the reverse of the JSON array order.
        return new LatLng(initialLat, initialLng);
    }

    // The view limits are NaN unless the viewLimits key is present.
    public double getViewLimitLat1() {
        return viewLimitLat1;
    }

    public double getViewLimitLng1() {
        return viewLimitLng1;
    }

    public double getViewLimitLat2() {
        return viewLimitLat2;
    }

    public double getViewLimitLng2() {
        return viewLimitLng2;
    }

    // The padding is 0 unless boundsPadding gives values.
    public int getBoundsPaddingX() {
        return boundsPaddingX;
    }

    public int getBoundsPaddingY() {
        return boundsPaddingY;
    }

    /**
     * Reads the config JSON into a builder. Only keys that are present are applied, so the
     * builder's defaults stand for the others. A key with a value of the wrong type throws
     * JSONException. Areas ("bounds", "viewLimits") are [lng1, lat1, lng2, lat2], a location
     * ("initialLocation") is [lng, lat], as in GeoJSON.
     */
    private static final class SdkConfigParser {

        /**
         * Keys are applied in a fixed order. The first value of the wrong type or a short array
         * throws, and fromJson then discards the builder, so no partial result escapes. Private
         * builder fields are written directly where no setter exists.
         */
        static void parse(JSONObject json, Builder b) throws JSONException {
            if (json.has("version")) b.version = json.getString("version");
            // The region is only stored here. build() applies it to the URIs later, so the URI
            // keys below are read in their unrewritten form.
            if (json.has("region")) b.regionCode = json.getString("region");
            if (json.has("mapCode")) b.mapCode = json.getString("mapCode");
            if (json.has("projectId")) b.setSiteId(json.getString("projectId"));
            if (json.has("label")) b.setLabel(json.getString("label"));
            if (json.has("accessToken")) b.accessToken = json.getString("accessToken");
            if (json.has("profile")) b.profile = json.getString("profile");
            if (json.has("flags")) b.flags = json.getInt("flags");

            // baseUri goes through setBBaseUri, so buildings, pois and assets are derived at once.
            // build() derives them again from the rewritten base.
            if (json.has("baseUri")) b.setBBaseUri(uri(json, "baseUri"));
            if (json.has("dataUri")) b.setBDataUri(uri(json, "dataUri"));
            if (json.has("tilesUri")) b.setBTilesUri(uri(json, "tilesUri"));
            if (json.has("routingUri")) b.setBRoutingUri(uri(json, "routingUri"));
            if (json.has("mapUri")) b.setBMapUri(uri(json, "mapUri"));
            if (json.has("roomsUri")) b.setBRoomsUri(uri(json, "roomsUri"));
            if (json.has("sessionUri")) b.setBSessionUri(uri(json, "sessionUri"));
            if (json.has("geocodeUri")) b.setBGeocodeUri(uri(json, "geocodeUri"));
            if (json.has("searchUri")) b.setBSearchUri(uri(json, "searchUri"));
            if (json.has("elevationUri")) b.setBElevationUri(uri(json, "elevationUri"));
            if (json.has("nddUri")) b.nddUri = uri(json, "nddUri");
            if (json.has("beaconsUri")) b.beaconsUri = uri(json, "beaconsUri");
            if (json.has("telemetryUri")) b.telemetryUri = uri(json, "telemetryUri");
            if (json.has("assetUri")) b.assetUri = uri(json, "assetUri");
            if (json.has("endpoint")) b.endpoint = uri(json, "endpoint");

            if (json.has("defaultBuilding")) b.setBDefaultBuilding(json.getString("defaultBuilding"));
            if (json.has("indoorType")) b.setBIndoorType(json.getString("indoorType"));
            if (json.has("bounds")) {
                JSONArray a = json.getJSONArray("bounds");
                // A bounds array with fewer than four entries throws JSONException from getDouble.
                b.setBoundsLng1(a.getDouble(0)).setBoundsLat1(a.getDouble(1)).setBoundsLng2(a.getDouble(2)).setBoundsLat2(a.getDouble(3));
            }
            if (json.has("boundsPadding")) {
                JSONArray a = json.getJSONArray("boundsPadding");
                // Needs at least two integers, x before y.
                b.boundsPaddingX = a.getInt(0);
                b.boundsPaddingY = a.getInt(1);
            }
            if (json.has("viewLimits")) {
                JSONArray a = json.getJSONArray("viewLimits");
                b.viewLimitLng1 = a.getDouble(0);
                b.viewLimitLat1 = a.getDouble(1);
                b.viewLimitLng2 = a.getDouble(2);
                b.viewLimitLat2 = a.getDouble(3);
            }
            if (json.has("initialLocation")) {
                JSONArray a = json.getJSONArray("initialLocation");
                b.setInitialLng(a.getDouble(0)).setInitialLat(a.getDouble(1));
            }
            // initialZoom is stored as the first map zoom, which getInitialZoom returns.
            if (json.has("initialZoom")) b.setBMapZoom1(json.getDouble("initialZoom"));
            if (json.has("zoomMin")) b.setBZoomMin(json.getInt("zoomMin"));
            if (json.has("zoomMax")) b.setBZoomMax(json.getInt("zoomMax"));
            if (json.has("sheetState")) b.setBSheetState(json.getString("sheetState"));
            if (json.has("triggerMode")) b.setTriggerMode(json.getString("triggerMode"));

            if (json.has("enableSearch")) b.setBEnableSearch(json.getBoolean("enableSearch"));
            if (json.has("enableRouting")) b.setBEnableRouting(json.getBoolean("enableRouting"));
            // The key name differs from the field: it sets bEnableRooms.
            if (json.has("enableSecondaryRouting")) b.setBEnableRooms(json.getBoolean("enableSecondaryRouting"));
            // setBJsonConfig stores the array as text, and getFeatures parses it again on each
            // call.
            if (json.has("features")) b.setBJsonConfig(json.getJSONArray("features"));
            if (json.has("nonSearchableCssClasses")) b.setBExtraPaths(strings(json.getJSONArray("nonSearchableCssClasses")).toArray(new String[0]));
            if (json.has("sortByDistance")) b.sortByDistance = json.getBoolean("sortByDistance");
            // Replaces the default .* list entirely, so an empty array leaves no patterns.
            if (json.has("geofencePatterns")) b.setGeofencePatterns(strings(json.getJSONArray("geofencePatterns")).toArray(new String[0]));
            if (json.has("autoGeofencePatterns")) b.setAutoGeofencePatterns(strings(json.getJSONArray("autoGeofencePatterns")).toArray(new String[0]));
            if (json.has("language")) b.setBLocale(json.getString("language"));
            // Replaces the default list with a new list holding only the given codes.
            if (json.has("languages")) b.languages = strings(json.getJSONArray("languages"));

            if (json.has("live")) {
                JSONObject live = json.getJSONObject("live");
                if (live.has("enabled")) b.liveEnabled = live.getBoolean("enabled");
                if (live.has("mapUpdateIntervalMs")) b.mapUpdateIntervalMs = live.getInt("mapUpdateIntervalMs");
                if (live.has("highPriorityTracking")) b.highPriorityTracking = live.getBoolean("highPriorityTracking");
                if (live.has("lowPriorityTracking")) b.lowPriorityTracking = live.getBoolean("lowPriorityTracking");
            }
            if (json.has("numUpdates")) b.numUpdates = json.getInt("numUpdates");
            if (json.has("gpsInterval")) b.gpsInterval = json.getLong("gpsInterval");
            if (json.has("networkInterval")) b.networkInterval = json.getLong("networkInterval");
            if (json.has("passiveInterval")) b.passiveInterval = json.getLong("passiveInterval");
            if (json.has("beaconInterval")) b.beaconInterval = json.getLong("beaconInterval");
            if (json.has("backgroundEnabled")) b.backgroundEnabled = json.getBoolean("backgroundEnabled");
            if (json.has("taskMode")) b.taskMode = json.getBoolean("taskMode");
            if (json.has("autoRecovery")) b.autoRecovery = json.getBoolean("autoRecovery");
            if (json.has("requiresLocation")) b.requiresLocation = json.getBoolean("requiresLocation");
            if (json.has("bluetoothEnabled")) b.bluetoothEnabled = json.getBoolean("bluetoothEnabled");
            if (json.has("gpsEnabled")) b.gpsEnabled = json.getBoolean("gpsEnabled");

            if (json.has("offlineBundle")) b.setOfflineBundle(json.getString("offlineBundle"));
            if (json.has("offlineBundleVersion")) b.setOfflineBundleVersion(json.getInt("offlineBundleVersion"));
            // Setting this true together with offlineBundle makes build() throw.
            if (json.has("useDefaultOfflineBundle")) b.setBUseOffline(json.getBoolean("useDefaultOfflineBundle"));
            if (json.has("defaultOfflineBundle")) b.defaultOfflineBundle = json.getString("defaultOfflineBundle");
            if (json.has("forceSetup")) b.forceSetup = json.getBoolean("forceSetup");
            // The offlineAllowed key controls bUseCache, which isOfflineAllowed returns.
            if (json.has("offlineAllowed")) b.setBUseCache(json.getBoolean("offlineAllowed"));
        }

        /**
         * Uri.parse does not validate its input, so any text stored under the key becomes a Uri.
         */
        private static Uri uri(JSONObject json, String key) throws JSONException {
            return Uri.parse(json.getString(key));
        }

        /**
         * Copies the array element by element into a new list, keeping order and duplicates.
         */
        private static List<String> strings(JSONArray array) throws JSONException {
            List<String> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
            return list;
        }
    }

}
