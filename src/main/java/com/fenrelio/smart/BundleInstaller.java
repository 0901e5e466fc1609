package com.fenrelio.smart;

import android.content.Context;

/**
 * Installs an offline bundle (a zip with manifest.json) into the file store; OfflineBundleManager.
 */
interface BundleInstaller {

    void install(Context context, BundleInfo info, InstallCallback callback);

    /**
     * Removes an installed bundle; false when none is installed.
     */
    boolean uninstall();

    /**
     * Progress of an install. onBundleFound and onMissingConfigError, then onOnlineReady, come
     * from the worker thread once the meta files are registered; the others on the main thread.
     */
    interface InstallCallback {

        /**
         * The bundle carries a config file of that name.
         */
        void onBundleFound(String configPath);

        /**
         * The bundle carries no config file.
         */
        void onMissingConfigError();

        /**
         * The meta files are registered, the SDK can go on before the rest is recorded.
         */
        void onOnlineReady();

        /**
         * The bundle was installed before and is used as it is.
         */
        void onOfflineReady();

        void onOfflineBundle(OfflineBundle offlineBundle);

        void onLoadError(String error);
    }
}
