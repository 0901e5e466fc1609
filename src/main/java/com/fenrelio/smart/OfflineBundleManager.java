/*
 * Installs and removes an offline data bundle, a zip whose manifest.json lists the files it
 * contains. install picks a source by request type: an APK asset, a file, or a download that is
 * then installed as a file. It then starts an InstallTask on AsyncTask's thread pool. The task
 * extracts the zip into the file store root, records each manifest entry in the store, fires the
 * early callbacks from the worker thread, and reports the final result from onPostExecute. A
 * manifest already in the store counts as an installed bundle: the task then skips extraction, and
 * uninstall uses that manifest to delete the listed files and directories.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages offline bundle.
 */

final class OfflineBundleManager implements BundleInstaller {

    /**
     * Holds the most recently started task; each install or finished download replaces it without
     * cancelling the one before.
     */
    private InstallTask task;

    /**
     * Returns null when the manifest is absent or empty, so a zero-length file counts as no
     * installed bundle. doInBackground and uninstall both rely on this.
     */
    private static File manifestFile() {
        File f = FileServices.getFileStore().getFile("manifest.json");
        if (f == null || !f.exists() || f.length() == 0) {
            return null;
        }
        return f;
    }

    private void downloadBundle(final Context context, final BundleInfo info, final InstallCallback callback) {
        // The progress indicator stays on through the download and is turned off by the install
        // task or by onError.
        Progress.getInstance().setShowing(true);
        Logger.info("[ CACHE ]", "downloading OfflineBundle");
        // The bundle is saved under a fixed name and installed as type file from that same name,
        // so uninstall can later delete it by that name.
        FileServices.downloadAsset(info.getDownloadUrl(), "sp_offline_data.sff", new QueryCallback<File>() {
            @Override
            public void onResult(Query specification, File result) {
                Logger.info("[ CACHE ]", "OfflineBundle downloaded: " + result.getAbsolutePath());
                task = new InstallTask(context, info, SdkInstanceHolder.getInstance().getReporter(), callback);
                // Started from the download callback, so the task begins only once the file has
                // arrived.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "sp_offline_data.sff", "install_from_file");
            }

            @Override
            public void onError(Query specification, QueryException e) {
                Logger.warn("OfflineBundle download failed: " + e);
                Progress.getInstance().setShowing(false);
                if (callback != null) {
                    // The callback receives the error's message followed by ", code=" and its
                    // error code.
                    callback.onLoadError(e.getMessage() + ", code=" + e.getErrorCode());
                }
            }
        });
    }

    // utility methods

    private static void copyAsset(Context context, String assetName, File target) throws ZipException {
        // Try-with-resources closes both streams even when a read or write fails. The loop copies
        // up to 8192 bytes per pass until read returns -1.
        try (InputStream in = context.getAssets().open(assetName); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // The IOException is wrapped as a ZipException so that installFile's single catch
            // turns it into errorMessage.
            throw new ZipException("cannot read asset " + assetName + ": " + e.getMessage(), e);
        }
    }

    private static String parentDir(String src) {
        // Cuts at the last separator, so "a/b/c.json" gives "a/b". A string with no separator
        // makes substring throw StringIndexOutOfBoundsException.
        return src.substring(0, src.lastIndexOf(File.separator));
    }

    private static void checkEntryName(File rootDir, String entryName) throws ZipException {
        try {
            // Canonical paths resolve ".." and symbolic links, so an entry like "../x" maps
            // outside the root and is rejected. Comparing against base plus the separator keeps a
            // sibling such as "/store2" from passing as a prefix of "/store".
            String base = rootDir.getCanonicalPath();
            String target = new File(rootDir, entryName).getCanonicalPath();
            if (!target.equals(base) && !target.startsWith(base + File.separator)) {
                throw new ZipException("zip entry is outside of target directory: " + entryName);
            }
        } catch (IOException e) {
            throw new ZipException(e.getMessage(), e);
        }
    }

    @Override
    public void install(final Context context, final BundleInfo request, final InstallCallback callback) {
        // Turned on before dispatch; the install task and the download error path turn it off
        // again.
        Progress.getInstance().setShowing(true);

        // Types 1 and 2 start the same task and differ only in the name passed and the mode
        // string. Type 3 downloads first and later installs as a file.
        if (request.getType() == 1) {
            task = new InstallTask(context, request, SdkInstanceHolder.getInstance().getReporter(), callback);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request.getAssetName(), "install_from_assets");
        } else if (request.getType() == 2) {
            task = new InstallTask(context, request, SdkInstanceHolder.getInstance().getReporter(), callback);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request.getFilePath(), "install_from_file");
        } else if (request.getType() == 3) {
            downloadBundle(context, request, callback);
        } else {
            throw new UnsupportedOperationException("Unsupported: " + request.getType());
        }
    }

    /**
     * Runs one install off the main thread. doInBackground does all the file and store work, and
     * onPostExecute reports to the callback. The fields below carry results from the worker thread
     * to onPostExecute.
     */
    private static class InstallTask extends AsyncTask<String, Integer, Void> {

        /**
         * Only a weak reference is kept, so the task does not hold the context alive. Each use
         * switches to the application context.
         */
        private final WeakReference<Context> contextRef;
        private final BeaconReporter beaconStore;
        private final BundleInfo request;
        /**
         * Set only after a complete, successful installFile; it stays null for a cached bundle or
         * after an error.
         */
        private OfflineBundle.BundleUris builder;
        private final InstallCallback callback;
        /**
         * Set when installFile fails. A non-null value makes onPostExecute send onLoadError and
         * nothing else.
         */
        private String errorMessage = null;
        private String fileName = null;
        /**
         * Set once installManifest has called onOnlineReady, so onPostExecute does not call it a second
         * time.
         */
        private boolean published = false;
        /**
         * Set when a manifest already existed, which makes onPostExecute send only onOfflineReady.
         */
        private boolean usingCachedBundle = false;

        private InstallTask(Context context, BundleInfo request, BeaconReporter beaconStore, InstallCallback callback) {
            super();
            this.contextRef = new WeakReference<>(context);
            this.request = request;
            this.beaconStore = beaconStore;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(String... args) {
            // args[0] is the asset or store file name and args[1] is the mode string chosen in
            // install or downloadBundle.
            Context context = contextRef.get().getApplicationContext();
            fileName = args[0];
            String type = args[1];

            // An existing manifest means a bundle is already installed: nothing is extracted, and
            // the callback gets only onOfflineReady.
            File manifest = manifestFile();
            if (manifest != null) {
                Logger.debug("[ CACHE ]", "using OfflineBundle: " + fileName);
                usingCachedBundle = true;
            } else {
                // Only an asset install copies into the store first and deletes that copy
                // afterwards; a file install uses the named file and keeps it.
                boolean clearBeforeInstall = type.equals("install_from_assets");
                boolean deleteAfterInstall = type.equals("install_from_assets");
                installFile(context, fileName, clearBeforeInstall, deleteAfterInstall);
            }

            // Runs on the worker thread after both paths, a failed install included.
            Progress.getInstance().setShowing(false);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // An error wins. A cached bundle yields only onOfflineReady. Otherwise onOnlineReady is
            // sent if installManifest has not sent it, then onOfflineBundle.
            if (callback != null) {
                if (errorMessage == null) {
                    if (usingCachedBundle) {
                        callback.onOfflineReady();
                    } else {
                        // Combines the request with the URIs that parseManifest stored in builder.
                        OfflineBundle bundle = OfflineBundle.create(request, builder);
                        if (!published) {
                            callback.onOnlineReady();
                        }
                        callback.onOfflineBundle(bundle);
                    }
                } else {
                    callback.onLoadError(errorMessage);
                }
            }
        }

        /**
         * Order matters: the zip is extracted before the manifest is read from the store, and
         * installManifest runs before parseManifest, so the early callbacks fire before the bundle
         * URIs exist. Progress is published at 0, at 3 inside installManifest, and at 100 at the
         * end.
         */
        private void installFile(Context context, String fileName, boolean clearBeforeInstall, boolean deleteTempFile) {
            try {
                publishProgress(0);

                File bundleFile = FileServices.getFileStore().getFile(fileName);
                if (clearBeforeInstall) {
                    // Removes any earlier file with this name before the asset is copied over it.
                    FileUtils.deleteFile(context, fileName);
                    // An asset bundle is copied out of the APK into the store file first.
                    copyAsset(context, fileName, bundleFile);
                }

                Logger.info("[ CACHE ]", "install: " + fileName + ", size: " + FileUtils.formatSize(context, bundleFile));

                ZipFile zipFile = new ZipFile(bundleFile);
                File rootDir = FileServices.getFileStore().getRootDir();
                // Every entry is checked before extractAll, so a single bad name stops the install
                // before any file is written.
                for (Object header : zipFile.getFileHeaders()) {
                    checkEntryName(rootDir, ((FileHeader) header).getFileName());
                }
                zipFile.extractAll(rootDir.getAbsolutePath());

                // Read back through manifestFile, which returns null if the zip held no non-empty
                // manifest.json.
                JSONObject jsonObject = JsonUtils.readJsonObject(manifestFile());

                installManifest(jsonObject);

                if (deleteTempFile) {
                    FileUtils.deleteFile(bundleFile);
                }

                builder = parseManifest(jsonObject);
                publishProgress(100);
            } catch (ZipException | JSONException | NullPointerException | MalformedOfflineBundleException e) {
                Logger.logError(e);
                errorMessage = e.getLocalizedMessage();
            }
        }

        /**
         * Splits the manifest's files into meta and data entries, records the meta ones, fires the
         * early callbacks, then records the data ones and commits the store. Types that match none
         * of the branches are ignored. When cancelled it returns at the next check and skips the
         * later steps, and onCancelled then commits what was recorded.
         */
        private void installManifest(JSONObject manifest) throws JSONException, NullPointerException {

            JSONArray files;
            String configFile = null;
            publishProgress(3);

            if (isCancelled()) return;

            // This runs after the first cancel check, so a task cancelled before that point leaves
            // the store untouched.
            FileServices.getFileStore().clearAll();

            files = manifest.getJSONArray("files");

            JSONArray metaJson = new JSONArray();
            JSONArray dataJson = new JSONArray();

            for (int i = 0; i < files.length(); i++) {
                JSONObject item = files.getJSONObject(i);
                final String type = item.getString("type");

                // Branch order matters: a style entry whose file name contains "default" is taken
                // as meta before any other test. Config entries also supply the name for
                // onBundleFound, and the last config entry wins.
                if (type.contains("style") && item.getString("file_name").contains("default")) {
                    metaJson.put(item);
                } else if (type.equals("ndd")) {
                    dataJson.put(item);
                } else if (type.equals("route")) {
                    dataJson.put(item);
                } else if (type.startsWith("meta")) {
                    metaJson.put(item);
                } else if (type.equals("map")) {
                    metaJson.put(item);
                } else if (type.equals("rssi_corrections")) {
                    dataJson.put(item);
                } else if (type.equals("beacons")) {
                    dataJson.put(item);
                } else if (type.equals("config")) {
                    metaJson.put(item);
                    configFile = item.getString("file_name");
                }

                if (isCancelled()) {
                    return;
                }
            }

            // Meta entries are recorded first so that the callbacks below can run before the data
            // entries are recorded.
            registerEntries(metaJson);

            Progress.getInstance().setShowing(false);
            // These callbacks run on the worker thread, unlike those in onPostExecute. A config
            // file produces onBundleFound instead of onMissingConfigError.
            if (callback != null) {
                if (configFile != null) {
                    callback.onBundleFound(configFile);
                } else {
                    callback.onMissingConfigError();
                }
                published = true;
                callback.onOnlineReady();
            }

            // Data entries include beacons, which are loaded into the BeaconReporter as they are
            // recorded.
            registerEntries(dataJson);

            // final commit
            FileServices.getFileStore().commit();

            // After a cancel, enabling legacy GeoJSON loading is skipped, but the store has
            // already been committed.
            if (isCancelled()) {
                return;
            }

            // enable
            GeoJsonStore.setLegacyEnabled(true);
        }

        /**
         * Picks a register method for each entry type. The style test here needs "default.json" in
         * the file name, while installManifest sorts on "default" alone.
         */
        private void registerEntries(JSONArray list) throws JSONException {
            Context context = contextRef.get().getApplicationContext();
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                final String type = item.getString("type");

                if (type.contains("style") && item.getString("file_name").contains("default.json")) {
                    registerItem(context, item, true);
                } else if (type.equals("ndd")) {
                    registerItem(context, item, true);
                } else if (type.equals("route")) {
                    registerEntry(context, item);
                } else if (type.startsWith("meta")) {
                    registerMetaItem(context, item);
                } else if (type.equals("map")) {
                    registerItem(context, item, false);
                } else if (type.equals("rssi_corrections")) {
                    registerEntryQuietly(context, item);
                } else if (type.equals("beacons")) {
                    registerBeacon(context, beaconStore, item);
                } else if (type.equals("config")) {
                    registerItem(context, item, true);
                }

                if (isCancelled()) {
                    return;
                }
            }
        }

        /**
         * Records the file under its URL with its etag, the parsed timestamp and the current time.
         * Here the second argument to parseTimestamp is one day before now, where the other
         * register methods pass now.
         */
        private static void registerItem(Context context, JSONObject source, boolean logEnabled) throws JSONException {
            File fileObject;
            String fileName = source.getString("file_name");
            String etag = source.getString("etag");
            String url = source.getString("url");
            String timestamp = source.getString("timestamp");

            long stamp = DescriptionFormatter.parseTimestamp(timestamp, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1));
            fileObject = FileServices.getFileStore().getFile(fileName);
            FileServices.getFileStore().record(url, fileObject, etag, stamp, System.currentTimeMillis());

            if (logEnabled) {
                Logger.info("[ CACHE ]", "added: " + url + ", " + FileUtils.formatSize(context, fileObject));
            }
        }

        /**
         * Used for route entries: the controller is asked to clear the file before it is recorded,
         * and the addition is always logged.
         */
        private static void registerEntry(Context context, JSONObject source) throws JSONException {
            String fileName = source.getString("file_name");
            String etag = source.getString("etag");
            String url = source.getString("url");
            String timestamp = source.getString("timestamp");

            long stamp = DescriptionFormatter.parseTimestamp(timestamp, System.currentTimeMillis());
            File fileObject = FileServices.getFileStore().getFile(fileName);
            SdkHolder.getController().clearFile(fileObject);
            FileServices.getFileStore().record(url, fileObject, etag, stamp, System.currentTimeMillis());
            Logger.info("[ CACHE ]", "added: " + url + ", " + FileUtils.formatSize(context, fileObject));
        }

        /**
         * Makes the same record as registerItem, always logs, and passes the current time as the
         * second argument to parseTimestamp.
         */
        private static void registerEntryQuietly(Context context, JSONObject source) throws JSONException {
            File fileObject;
            String fileName = source.getString("file_name");
            String etag = source.getString("etag");
            String url = source.getString("url");
            String timestamp = source.getString("timestamp");

            long stamp = DescriptionFormatter.parseTimestamp(timestamp, System.currentTimeMillis());
            fileObject = FileServices.getFileStore().getFile(fileName);
            FileServices.getFileStore().record(url, fileObject, etag, stamp, System.currentTimeMillis());
            Logger.info("[ CACHE ]", "added: " + url + ", " + FileUtils.formatSize(context, fileObject));
        }

        /**
         * Resolves the entry's file in the store and leaves the name check to registerFile.
         */
        private static void registerMetaItem(Context context, JSONObject source) throws JSONException {
            String fileName = source.getString("file_name");
            File fileObject = FileServices.getFileStore().getFile(fileName);
            registerFile(context, fileObject, source);
        }

        private static void registerFile(Context context, File file, JSONObject source) throws JSONException {
            String fileName = file.getName();
            // Only pois.json, buildings.json and assets.json are recorded; any other meta file is
            // logged as unhandled and is neither recorded nor logged as added.
            if (fileName.equals("pois.json")) {
                registerFileEntry(file, source);
            } else if (fileName.equals("buildings.json")) {
                registerFileEntry(file, source);
            } else if (fileName.equals("assets.json")) {
                registerFileEntry(file, source);
            } else {
                Logger.warn("file not handled: " + fileName);
                return;
            }
            Logger.info("[ CACHE ]", "added: " + source.getString("url") + ", " + FileUtils.formatSize(context, file));
        }

        private static void registerFileEntry(File file, JSONObject source) throws JSONException {
            String etag = source.getString("etag");
            String url = source.getString("url");
            String timestamp = source.getString("timestamp");
            long stamp = DescriptionFormatter.parseTimestamp(timestamp, System.currentTimeMillis());
            FileServices.getFileStore().record(url, file, etag, stamp, System.currentTimeMillis());
        }

        @Override
        protected void onCancelled(Void v) {
            FileServices.getFileStore().commit();
        }

        private static void registerBeacon(Context context, BeaconReporter beaconStore, JSONObject source) throws JSONException {
            File fileObject;
            String fileName = source.getString("file_name");
            String etag = source.getString("etag");
            String url = source.getString("url");
            String timestamp = source.getString("timestamp");

            long stamp = DescriptionFormatter.parseTimestamp(timestamp, System.currentTimeMillis());
            fileObject = FileServices.getFileStore().getFile(fileName);
            // A listed beacon file that is missing only logs a warning: the install still
            // succeeds, but no beacon database is loaded or recorded.
            if (fileObject.exists()) {
                beaconStore.loadBeaconDatabase(fileObject, null);
                FileServices.getFileStore().record(url, fileObject, etag, stamp, System.currentTimeMillis());
                Logger.info("[ CACHE ]", "added: " + url + ", " + FileUtils.formatSize(context, fileObject));
            } else {
                Logger.warn("file was listed in manifest but does not really exist: " + fileName);
            }
        }

    }

    /**
     * Takes the region from the first entry's URL and each other URI from the first entry of its
     * type; meta here matches any type containing "meta". JSON and null-pointer errors become
     * MalformedOfflineBundleException, which installFile also catches.
     */
    private static OfflineBundle.BundleUris parseManifest(JSONObject manifest) throws MalformedOfflineBundleException {
        try {
            OfflineBundle.BundleUris builder = new OfflineBundle.BundleUris();
            String regionUri = null, positioningBeaconsUri = null, positioningNddUri = null, mapDataUri = null, mapRouteDataUri = null, metaDataUri = null;
            JSONArray files = manifest.getJSONArray("files");

            for (int i = 0; i < files.length(); i++) {
                JSONObject item = files.getJSONObject(i);
                final String type = item.getString("type");

                if (type.contains("style") && item.getString("file_name").contains("default")) {
                    FileServices.getFileStore().getFile(item.getString("file_name")).getAbsolutePath();
                }

                // Taken from the first item only, whatever its type.
                if (regionUri == null) {
                    regionUri = middleSegment(item.getString("url"));
                }

                if (positioningNddUri == null && type.equals("ndd")) {
                    positioningNddUri = parentDir(item.getString("url"));
                }

                if (positioningBeaconsUri == null && type.equals("beacons")) {
                    positioningBeaconsUri = parentDir(item.getString("url"));
                }

                if (mapDataUri == null && type.equals("map")) {
                    // vectorTilesBase returns null for a URL without /vector-tiles/, so a later
                    // map entry can still set this value.
                    mapDataUri = vectorTilesBase(item.getString("url"));
                }

                if (mapRouteDataUri == null && type.equals("route")) {
                    mapRouteDataUri = parentDir(item.getString("url"));
                }

                if (metaDataUri == null && type.contains("meta")) {
                    metaDataUri = parentDir(item.getString("url"));
                }
            }

            builder.region = regionUri;
            builder.positioningNddUri = positioningNddUri;
            builder.positioningBeaconsUri = positioningBeaconsUri;
            builder.mapDataUri = mapDataUri;
            builder.mapRouteDataUri = mapRouteDataUri;
            builder.metaDataUri = metaDataUri;

            return builder;
        } catch (JSONException e) {
            throw new MalformedOfflineBundleException("Error while parsing Manifest JSON", e);
        } catch (NullPointerException npe) {
            throw new MalformedOfflineBundleException("Malformed OfflineBundle data", npe);
        }
    }

    private static String middleSegment(String url) {
        int start = url.indexOf(".") + 1;
        int end = url.indexOf(".", start);
        return url.substring(start, end);
    }

    private static String vectorTilesBase(String src) {
        // For example, "base/vector-tiles/1/2/3.pbf" gives "base".
        if (src.contains("/vector-tiles/")) {
            return src.substring(0, src.indexOf("/vector-tiles/"));
        }
        return null;
    }

    /**
     * Returns false when no manifest is installed or it cannot be parsed, and true after cleanup;
     * the work runs on the calling thread. Every listed URL goes to prepare, and listed files are
     * deleted one by one except those under tile or style paths, whose directories are removed
     * whole afterwards.
     */
    @Override
    public boolean uninstall() {
        File manifestFile = manifestFile();
        if (manifestFile != null) {
            Logger.info("[ CACHE ]", "uninstall OfflineBundle");
            try {
                // The manifest is parsed once up front. Once it is deleted below, manifestFile
                // returns null and the next install extracts again.
                JSONObject o = JsonUtils.readJsonObject(manifestFile);
                JSONArray files = o.getJSONArray("files");
                for (int i = 0; i < files.length(); i++) {
                    JSONObject item;
                    item = files.getJSONObject(i);
                    String url = item.getString("url");
                    FileServices.getFileStore().prepare(url);
                    if (!url.contains("vector-tiles") && !url.contains("world-tiles") && !url.contains("style"))
                        FileServices.getFileStore().deleteFile(item.getString("file_name"));
                }

                // cleanup
                FileServices.getFileStore().deleteFile(manifestFile);

                // The tile and style directories skipped in the loop are removed here as a whole.
                FileServices.getFileStore().deleteFile("vector-tiles");
                FileServices.getFileStore().deleteFile("world-tiles");
                FileServices.getFileStore().deleteFile("style");

                FileServices.getFileStore().deleteFile("version.txt");

                FileServices.getFileStore().deleteFile("updates");

                // disable legacy geojson loading
                GeoJsonStore.setLegacyEnabled(false);
                // Also removes the file left by a download install, if there is one.
                FileServices.getFileStore().deleteFile("sp_offline_data.sff");

                return true;
            } catch (JSONException e) {
                // A JSON error stops cleanup part way: files deleted so far stay deleted and the
                // manifest remains, so a later call tries again.
                Logger.logError(e);
                return false;
            }
        } else {
            return false;
        }
    }

}
