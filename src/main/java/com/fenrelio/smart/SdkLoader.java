/*
 * Drives SDK start-up. start validates the API key, prepares the module registry and loads a
 * config asynchronously. Depending on the callback, it then uses either the fetched config or the
 * caller's, may install an offline bundle, and finally loads search and floor-fence data. Progress
 * reaches the Listener as steps 1, 4 and 5, the chosen config through onConfigLoaded, and failures
 * through onError. The bundle installer calls back into this instance; the failed flag set by
 * failWith makes several of those callbacks stop or undo work.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

final class SdkLoader implements BundleInstaller.InstallCallback {
    private Context appContext;
    private BundleInstaller bundleLoader = new OfflineBundleManager();
    private com.fenrelio.smart.SdkLoader.Listener listener;
    /**
     * Parsed from the API key in start; it is separate from the SdkConfig parameters and supplies
     * hasConfig, hasChecksum and getConfig to later callbacks.
     */
    private LicenseToken config;
    /**
     * Set by failWith; onBundleFound, onOnlineReady and onOfflineBundle check it to skip or undo
     * work after an error.
     */
    private boolean failed = false;
    /**
     * Set only in applyConfig, when no remote config was found and the caller's config is used;
     * onBundleFound and onMissingConfigError act only when it is non-null.
     */
    private SdkConfig loadedConfig = null;

    interface Listener {
        void onError(SdkLoadException exception);
        void onStep(int progress);
        void onConfigLoaded(SdkConfig sdkConfig);
    }

    /**
     * Reached from onNotFound only after it has confirmed that an offline bundle or the default
     * one is configured. The config is remembered so onBundleFound can merge into it.
     */
    private void applyConfig(Context context, SdkConfig sdkConfig) {
        this.loadedConfig = sdkConfig;
        maybeRunSetup(context, sdkConfig);
        BundleInfo bundleInfo = bundleTaskFor(sdkConfig);
        loadTask(bundleInfo);
    }

    /**
     * Skipped when search is disabled; otherwise it queries points of interest and chains into a
     * buildings query, so the search store receives both lists.
     */
    private static void loadPointsOfInterest(Context context, SdkConfig config) {
        if (!config.isSearchEnabled()) {
            return;
        }

        MetaQuery poiRequest = new MetaQuery.Builder(context, MetaQuery.QueryType.POINTS_OF_INTEREST)
                .setTitle("search-repository")
                .build();
        MetaQueryCache.query(poiRequest, (ApiResponse result) -> loadBuildings(context, result));
    }

    /**
     * Has a side effect: it records the config's bundle version under setup-version whenever the
     * two differ, so a version change triggers setup once. A change counts only when both versions
     * are non-zero; for example, saved 3 and new 4 is an update, while saved 0 and new 4 is a
     * first run that just stores 4. Forced setup or a recorded upgrade also returns true.
     */
    private static boolean needsSetup(Context context, SdkConfig config) {
        long savedVersion = PrefsStore.getInstance().getLong("setup-version", 0L);
        boolean isUpdate = false;

        int minVersion = config.getOfflineBundleVersion();
        if (savedVersion != 0
                && minVersion != 0
                && minVersion != savedVersion) {

            Logger.debug("[SERVICE]", "offlineBundleVersion changed from " + savedVersion + " to " + minVersion);

            isUpdate = true;
        }

        if (savedVersion != minVersion) {
            PrefsStore.getInstance().putLong("setup-version", (long) minVersion);
        }

        return config.isSetupForced() || OnUpgradeReceiver.wasUpgraded(context) || isUpdate;
    }

    /**
     * Both queries are asynchronous, so step 5 is reported when they are issued, not when search
     * or floor-fence data is ready.
     */
    private void finishLoad(Context context, SdkConfig config) {
        loadPointsOfInterest(context, config);
        loadFloorFences(context);
        listener.onStep(5);
    }

    /**
     * Requires exactly three non-empty dot-separated parts: a.b.c passes, a..c fails on its empty
     * middle part, and a.b. fails because split drops the trailing empty part and leaves two.
     */
    private static boolean isValidApiKey(String apiKey) {
        if (apiKey == null) return false;
        if (apiKey.isEmpty()) return false;
        String[] split = apiKey.split("\\.");
        if (split.length != 3) return false;
        for (String s : split) {
            if (s.isEmpty()) return false;
        }
        return true;
    }

    /**
     * The registry is initialised and configured with the caller's config before any remote config
     * arrives, and step 1 is reported afterwards.
     */
    private void notifyConfigReady(Context context, SdkConfig config) {
        ModuleRegistry.getInstance().init(context);
        ModuleRegistry.getInstance().configure(context, config);
        listener.onStep(1);
    }

    /**
     * A malformed key fails with -103 before the token is parsed or the registry touched; the
     * listener must be stored first, because failWith reports through it.
     */
    void start(Context context, SdkConfig config, Listener listener) {
        this.appContext = context;
        this.listener = listener;

        if (!isValidApiKey(config.getApiKey())) {
            failWith(new SdkLoadException(-103, 0, "bad API Key"));
            return;
        }

        this.config = LicenseToken.parse(config.getApiKey());

        IntegrityChecks.setToken(config.getApiKey());

        if (this.config.hasChecksum()) {
            if (!IntegrityChecks.hasSuspiciousFrame()) {
                failWith(new SdkLoadException(-100, 4,
                        "Warning! The Fenrelio Access Token you are using is not compatible with this SDK version."));
                return;
            }
        }

        notifyConfigReady(context, config);

        SdkConfigLoader configLoader = new SdkConfigLoader(context);
        configLoader.loadConfig(this.config, config, new SdkConfigLoader.ConfigCallback() {
            @Override
            public void onFallback(SdkConfig fallbackConfig) {
                onConfigLoaded(context, fallbackConfig);
            }

            @Override
            public void onLoaded(SdkConfig.Builder builder) {
                Logger.debug("with this API Key, custom SdkConfig is not allowed (1)");
                // mergeConfig keeps the fetched settings but takes profile, key, flags, bundle
                // settings and forced setup from the caller's config.
                SdkConfig merged = mergeConfig(builder, config);
                onConfigLoaded(context, merged);
            }

            @Override
            public void onNotFound() {
                if (config.getOfflineBundle() == null
                        && !config.useDefaultOfflineBundle()) {
                    failWith(new SdkLoadException(-100, 5, "Expecting specific SdkConfig but don't know where to look for it"));
                    return;
                }
                Logger.debug("with this API Key, custom SdkConfig is not allowed (2)");
                applyConfig(context, config);
            }

            @Override
            public void onError(SdkLoadException loadException) {
                failWith(loadException);
            }
        });
    }

    private static void loadBuildings(Context context, ApiResponse result) {
        populateSearch(context, result.getFeatures());
    }

    /**
     * Called by the installer with the config path it found. The loader reloads the config without
     * a caller config and merges it over loadedConfig, so the result replaces the current config
     * in SdkConfig and the registry. Any outcome other than onLoaded fails the load.
     */
    @Override
    public void onBundleFound(final String configPath) {
        if (failed) {
            return;
        }

        if (loadedConfig == null) {
            return;
        }

        SdkConfigLoader configLoader = new SdkConfigLoader(appContext);
        configLoader.loadConfig(config, null, new SdkConfigLoader.ConfigCallback() {
            @Override
            public void onFallback(SdkConfig fallbackConfig) {
                failWith(new SdkLoadException(-100, 10, "Internal error: trying to use illegal config"));
            }

            @Override
            public void onLoaded(SdkConfig.Builder builder) {
                SdkConfig config = mergeConfig(builder, loadedConfig);
                SdkConfig.setCurrent(config);
                ModuleRegistry.getInstance().updateConfig(appContext, config);
            }

            @Override
            public void onNotFound() {
                failWith(new SdkLoadException(-100, 11, "Internal error: missing config file. Found: " + configPath + ", expecting: " + config.getConfig()));
            }

            @Override
            public void onError(SdkLoadException loadException) {
                failWith(loadException);
            }
        });
    }

    /**
     * Publishes the config globally and to the registry before notifying the listener. With no
     * offline bundle, services are readied and the final loads start at once; with one, that work
     * waits for the installer's onOfflineReady or onOfflineBundle callback.
     */
    private void onConfigLoaded(Context context, SdkConfig config) {
        SdkConfig.setCurrent(config);
        ModuleRegistry.getInstance().updateConfig(context, config);
        listener.onConfigLoaded(config);

        maybeRunSetup(context, config);

        BundleInfo bundleInfo = bundleTaskFor(config);
        if (bundleInfo != null) {
            loadTask(bundleInfo);
        } else {
            ServiceRegistry.getInstance().onConfigReady(context, config);
            finishLoad(context, config);
        }
    }

    @Override
    public void onOnlineReady() {
        if (failed) {
            return;
        }

        SdkConfig config = SdkConfig.getCurrent();
        ServiceRegistry.getInstance().onConfigReady(appContext, config);

        // The listener is told about the current config again only when the parsed token reports
        // hasConfig.
        if (this.config.hasConfig()) {
            listener.onConfigLoaded(config);
        }
    }

    private static SdkConfig mergeConfig(SdkConfig.Builder builder, SdkConfig config) {
        return builder.setProfile(config.getProfile())
                .setClientToken(config.getApiKey())
                .setLoggingFlags(config.getFlags())
                .setOfflineBundleVersion(config.getOfflineBundleVersion())
                .setBUseOffline(config.useDefaultOfflineBundle())
                .setOfflineBundle(config.getOfflineBundle())
                .setForceSetup(config.isSetupForced())
                .build();
    }

    @Override
    public void onOfflineReady() {
        SdkConfig config = SdkConfig.getCurrent();
        ServiceRegistry.getInstance().onConfigReady(appContext, config);

        finishLoad(appContext, config);
    }

    /**
     * An explicit offline bundle takes priority over the default one; null means no bundle is to
     * be installed.
     */
    private static BundleInfo bundleTaskFor(SdkConfig config) {
        if (config.getOfflineBundle() != null) {
            return BundleInfo.from(config.getOfflineBundle());
        } else if (config.useDefaultOfflineBundle()) {
            return BundleInfo.from(config.getDefaultOfflineBundle());
        } else {
            return null;
        }
    }

    /**
     * Reports step 4 and then hands the bundle to the installer, with this loader as the callback.
     */
    private void loadTask(BundleInfo bundleInfo) {
        listener.onStep(4);
        bundleLoader.install(appContext, bundleInfo, this);
    }

    /**
     * When setup is needed, any installed bundle is removed and the upgrade marker cleared, so the
     * next install starts fresh and the same upgrade does not trigger setup twice.
     */
    private void maybeRunSetup(Context context, SdkConfig config) {
        if (needsSetup(context, config)) {
            bundleLoader.uninstall();
            OnUpgradeReceiver.setUpgraded(context, false);
        }
    }

    private static void populateSearch(Context context, final List<VenueFeature> extraBuildings) {
        MetaQuery request = new MetaQuery.Builder(context, MetaQuery.QueryType.BUILDINGS)
                .setTitle("search-repository")
                .build();
        MetaQueryCache.query(request, (ApiResponse result) -> populateSearchRepository(extraBuildings, result));
    }

    /**
     * Runs the store inserts off the main thread. Secondary items are inserted before primary
     * ones, and the feature loader is built from the primary list only.
     */
    private static class PopulateSearchTask extends AsyncTask<Void, Void, Void> {

        private final List<VenueFeature> primary;
        private final List<VenueFeature> secondary;

        private PopulateSearchTask(List<VenueFeature> primary, List<VenueFeature> secondary) {
            this.primary = primary;
            this.secondary = secondary;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            SuggestionManager.getStore().insertAll(VenueMapper.convertAll(secondary));
            SuggestionManager.getStore().insertAll(VenueMapper.convertAll(primary));
            SuggestionManager.setFeatureLoader(new PersonFeatureLoader(primary));
            Logger.debug("SearchRepository is now populated: " + SuggestionManager.getStore().count());
            return null;
        }
    }

    /**
     * The points-of-interest features arrive here as the raw extraBuildings list and become the
     * secondary list, while the buildings result is the primary one. THREAD_POOL_EXECUTOR lets
     * this task run in parallel instead of on AsyncTask's serial default executor.
     */
    private static void populateSearchRepository(List extraBuildings, ApiResponse result) {
        new PopulateSearchTask(result.getFeatures(), extraBuildings)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static void loadFloorFences(Context context) {
        MetaQuery request = new MetaQuery.Builder(context, MetaQuery.QueryType.BUILDINGS)
                .setTitle("floorfence-tester")
                .build();
        MetaQueryCache.query(request, (ApiResponse result) -> registerFloorFences(context, result));
    }

    /**
     * The tester is handed to the route module's dispatchEvent, which takes it as an SdkListener.
     */
    private static void registerFloorFences(Context context, ApiResponse result) {
        FloorFenceTester tester = new FloorFenceTester(context, result.getFeatures());
        RouteDatabaseModule.getInstance().dispatchEvent(tester);
    }

    /**
     * Ignored unless the caller's config was used through applyConfig; in that case it fails with
     * -101 and names the config file the token expects.
     */
    @Override
    public void onMissingConfigError() {
        if (loadedConfig != null) {
            failWith(new SdkLoadException(-101, 4, "Check your OfflineBundle for required configuration file: " + config.getConfig()));
        }
    }

    /**
     * After a failure, the newly installed bundle is uninstalled. Otherwise the bundle's region
     * and URIs are checked against the current config before the final loads start.
     */
    @Override
    public void onOfflineBundle(OfflineBundle offlineBundle) {
        if (!failed) {
            SdkConfig config = SdkConfig.getCurrent();
            try {
                UriValidator.validateRegion(config, offlineBundle);
                UriValidator.validateUris(config, offlineBundle);
            } catch (SdkLoadException e) {
                failWith(e);
                return;
            }
            finishLoad(appContext, config);
        } else {
            bundleLoader.uninstall();
        }
    }

    @Override
    public void onLoadError(String error) {
        failWith(new SdkLoadException(-102, 0, error));
    }

    /**
     * The flag is set after the listener has been notified; later installer callbacks read it.
     */
    private void failWith(SdkLoadException sdkLoadException) {
        listener.onError(sdkLoadException);
        failed = true;
    }
}
