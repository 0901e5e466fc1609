/*
 * Keeps the SDK's file download and cache services in static fields shared by the whole process.
 * init creates the download queue, a FileDataSource on that queue, and placeholder stores that log
 * a warning on every call. start then records the configuration and, on its first run, replaces
 * the placeholders with a UrlCache and a DefaultTileCache under a per-project cache directory.
 * Each download method builds a FileRequest from a configured base Uri and a relative path, and
 * stores the result in a file from the store. Because start uses the queue, init must run before
 * start, and again after stop.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class FileServices {

    private static Context appContext;
    /**
     * Holds either the on-disk UrlCache (between start and stop) or a placeholder store, so
     * callers of getFileStore never receive null from these methods.
     */
    private static CacheStore fileStore;
    private static TileCache tileCache;
    private static Repository downloader;
    private static DownloadQueue requestQueue;
    /**
     * Set to true only as the last step of start and cleared first in stop. Every download method
     * checks it before using settings or the downloader.
     */
    private static boolean started;
    /**
     * Replaced on every start and setSettings call, so later requests use the newest configuration
     * even when the services themselves were built from an earlier one.
     */
    private static SdkConfig settings;

    /**
     * Gets the cached routes file.
     *
     * @return File to all_routes
     */
    public static File getAllRoutesFile() {
        // Before start, the store is the placeholder, which still resolves this name to a path
        // under its fallback cache directory and logs a warning.
        return getFileStore().getFile("all_routes");
    }

    /**
     * Gets the cached assets manifest file.
     *
     * @return File to assets.json
     */
    public static File getAssetsFile() {
        return getFileStore().getFile("assets.json");
    }

    /**
     * Gets the cached buildings file.
     *
     * @return File to buildings.json
     */
    public static File getBuildingsFile() {
        return getFileStore().getFile("buildings.json");
    }

    /**
     * Gets our file store instance.
     *
     * @return A file store instance
     */
    public static CacheStore getFileStore() {
        return fileStore;
    }

    /**
     * Gets our cache services.
     *
     * @return The cache services instance.
     */
    public static TileCache getTileCache() {
        return tileCache;
    }

    /**
     * Gets the cached POIs file.
     *
     * @return File to pois.json
     */
    public static File getPoisFile() {
        return getFileStore().getFile("pois.json");
    }

    /**
     * Gets the RSSI corrections file.
     *
     * @return File to rssi_corrections.json
     */
    private static File getRssiCorrectionsFile() {
        // The download target for downloadRssiCorrections.
        return getFileStore().getFile("rssi_corrections.json");
    }

    static boolean isStarted() {
        return started;
    }

    private static void warnUninitialized() {
        Logger.warn("Trying to use uninitialized FileServices");
        Logger.dump();
    }

    /**
     * Only records the configuration. It neither builds services nor changes started, and ctx is
     * not used.
     */
    static void setSettings(Context ctx, SdkConfig settings) {
        FileServices.settings = settings;
    }

    /**
     * Guarded by started, so calling init while running keeps the current queue and stores. It
     * stores the application context instead of the context it was given.
     */
    static void init(Context appContext) {
        if (!started) {
            FileServices.appContext = appContext.getApplicationContext();
            requestQueue = new DownloadQueue();
            downloader = new FileDataSource(requestQueue);
            fileStore = createNoOpFileStore();
            tileCache = createNoOpTileCache();
        }
    }

    /**
     * Services are created only when not already started, but the settings field and the queue's
     * cache-only flag are refreshed on every call.
     */
    static void start(Context context, SdkConfig settings) {
        FileServices.settings = settings;
        if (!started) {
            createServices(context, settings);
        }
        // The bundled RSSI corrections are copied only when neither an offline source nor offline
        // mode is configured.
        if (!isOfflineConfigured(settings)) {
            copyRssiCorrections(context);
        }
        // Uses the queue created in init; if init has not run since the last stop, this is null.
        requestQueue.configure(StatusFlags.isCacheOnly(settings.getFlags()));
        started = true;
    }

    /**
     * Synchronous download that throws error 109 when not started. The remote path is the config
     * path plus a separator and relPath, and the local file uses the same relPath. For example,
     * config path "/cfg" and relPath "a/b.json" fetch "/cfg/a/b.json" into the store's "a/b.json".
     */
    public static File fetchFile(String relPath) throws QueryException {
        if (!started) {
            throw new QueryException(109, "Sdk not started");
        }
        Uri base = settings.getConfigUri();
        FileRequest request = new FileRequest.Builder(appContext).setScheme(base.getScheme()).setHost(base.getHost()).setPath(base.getPath() + File.separator + relPath).setFile(fileStore.getFile(relPath)).build();
        return (File) downloader.findOne(request);
    }

    /**
     * Asynchronous. When not started, the error goes to the callback with a null first argument,
     * and it is silently dropped if the callback is null. The request takes the all-routes Uri's
     * path unchanged.
     */
    public static void downloadAllRoutes(QueryCallback<File> callback) {
        if (started) {
            Uri base = settings.getAllRoutesUri();
            FileRequest request = new FileRequest.Builder(appContext).setScheme(base.getScheme()).setHost(base.getHost()).setPath(base.getPath()).setFile(getAllRoutesFile()).build();
            downloader.findAsync(request, callback);
        } else if (callback != null) {
            callback.onError(null, new QueryException(109, "Sdk not started"));
        }
    }

    public static void downloadRouteSummary(QueryCallback<File> callback) {
        if (started) {
            Uri base = settings.getRouteSummaryUri();
            // The local name comes from settings rather than being fixed, unlike the other
            // manifest files.
            FileRequest request = new FileRequest.Builder(appContext).setScheme(base.getScheme()).setHost(base.getHost()).setPath(base.getPath()).setFile(fileStore.getFile(settings.getRouteSummaryFileName())).build();
            downloader.findAsync(request, callback);
        } else if (callback != null) {
            callback.onError(null, new QueryException(109, "Sdk not started"));
        }
    }

    /**
     * A general form of fetchFile that is asynchronous and takes its base Uri from the caller
     * instead of from settings.
     */
    public static void downloadFromUri(Uri base, String relativePath, QueryCallback<File> callback) {
        if (started) {
            FileRequest request = new FileRequest.Builder(appContext).setScheme(base.getScheme()).setHost(base.getHost()).setPath(base.getPath() + File.separator + relativePath).setFile(fileStore.getFile(relativePath)).build();
            downloader.findAsync(request, callback);
        } else if (callback != null) {
            callback.onError(null, new QueryException(109, "Sdk not started"));
        }
    }

    /**
     * Remote path is base path + separator + mapCode + ".ndd", saved locally as "<mapCode>.ndd".
     * For example, mapCode "m1" maps to ".../m1.ndd".
     */
    public static void downloadNdd(String mapCode, QueryCallback<File> callback) {
        if (started) {
            Uri base = settings.getNddUri();
            FileRequest request = new FileRequest.Builder(appContext).setScheme(base.getScheme()).setHost(base.getHost()).setPath(base.getPath() + File.separator + mapCode + ".ndd").setFile(getNddFile(mapCode)).build();
            downloader.findAsync(request, callback);
        } else if (callback != null) {
            callback.onError(null, new QueryException(109, "Sdk not started"));
        }
    }

    /**
     * Synchronous tile fetch. The remote name has no extension, while the local file adds ".tile".
     * For example, fileName "12_5" downloads ".../12_5" into "12_5.tile".
     */
    public static File getTileFile(String fileName) throws QueryException {
        if (!started) {
            throw new QueryException(109, "Sdk not started");
        }
        Uri base = settings.getTilesUri();
        FileRequest request = new FileRequest.Builder(appContext).setScheme(base.getScheme()).setHost(base.getHost()).setPath(base.getPath() + File.separator + fileName).setFile(fileStore.getFile(fileName + ".tile")).build();
        return (File) downloader.findOne(request);
    }

    public static void downloadRssiCorrections(QueryCallback<File> callback) {
        if (started) {
            Uri base = settings.getConfigUri();
            // Appends a fixed path under the config base instead of using File.separator.
            FileRequest request = new FileRequest.Builder(appContext).setScheme(base.getScheme()).setHost(base.getHost()).setPath(base.getPath() + "/general/rssi_corrections.json").setFile(getRssiCorrectionsFile()).build();
            downloader.findAsync(request, callback);
        } else if (callback != null) {
            callback.onError(null, new QueryException(109, "Sdk not started"));
        }
    }

    public static void downloadAsset(String hash, QueryCallback<File> callback) {
        if (started) {
            Uri base = settings.getAssetUri();
            // The "%s" format yields the hash unchanged, so the local file name equals the hash.
            FileRequest request = new FileRequest.Builder(appContext).setScheme(base.getScheme()).setHost(base.getHost()).setPath(base.getPath() + File.separator + hash).setFile(fileStore.getFile(String.format(Locale.US, "%s", hash))).build();
            downloader.findAsync(request, callback);
        } else if (callback != null) {
            callback.onError(null, new QueryException(109, "Sdk not started"));
        }
    }

    /**
     * Downloads a full URL (the offline bundle) into the store file localName.
     */
    public static void downloadAsset(String url, String localName, QueryCallback<File> callback) {
        if (started) {
            // Only the URL's scheme, host and path go into the request.
            Uri base = Uri.parse(url);
            FileRequest request = new FileRequest.Builder(appContext).setScheme(base.getScheme()).setHost(base.getHost()).setPath(base.getPath()).setFile(fileStore.getFile(localName)).build();
            downloader.findAsync(request, callback);
        } else if (callback != null) {
            callback.onError(null, new QueryException(109, "Sdk not started"));
        }
    }

    /**
     * Resolves fileName under the store's cache directory and creates the parent folders, so
     * fileName may contain subfolders. With the placeholder store, this logs a warning.
     */
    public static File getStorageFile(String fileName) {
        File file = new File(getFileStore().getCacheDir() + File.separator + fileName);
        // Make sure the directory exists
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     * Clears started first so that download methods reject new calls, closes the UrlCache and
     * shuts down the queue. It then reinstalls the placeholders so the getters still return
     * objects, and nulls the downloader, queue and context.
     */
    static void stop() {
        started = false;
        if (fileStore instanceof UrlCache) {
            ((UrlCache) fileStore).close();
        }
        requestQueue.shutdown();
        fileStore = createNoOpFileStore();
        tileCache = createNoOpTileCache();
        downloader = null;
        requestQueue = null;
        appContext = null;
    }

    private static void createServices(Context context, SdkConfig settings) {
        // The directory depends on the project id, or else the map code, so different projects
        // never share cached files.
        File cacheDir = getCacheDir(context, settings.getMapCode(), settings.getProjectId());
        // Must be assigned before the four get*File calls below, because they resolve through
        // getFileStore.
        fileStore = new UrlCache(cacheDir);
        // Maps each local manifest file to the remote URL it is downloaded from. DefaultTileCache
        // receives this map together with the queue.
        Map<File, String> etagFiles = new HashMap<>();
        etagFiles.put(getAllRoutesFile(), settings.getAllRoutesUri().toString());
        etagFiles.put(getBuildingsFile(), settings.getBuildingsUri().toString());
        etagFiles.put(getPoisFile(), settings.getPoisUri().toString());
        etagFiles.put(getAssetsFile(), settings.getAssetsManifestUri().toString());
        tileCache = new DefaultTileCache(context, fileStore, requestQueue, etagFiles);
    }

    private static File getNddFile(String mapCode) {
        return fileStore.getFile(String.format(Locale.US, "%s.ndd", mapCode));
    }

    /**
     * A non-empty projectId is lowercased, trimmed, and then has every character outside
     * [a-zA-Z0-9] replaced with "_". For example, " My Project-1 " becomes "my_project_1".
     * Otherwise the map code's folder name is used. The result is <context cache>/1/<path>,
     * created if it is missing.
     */
    public static File getCacheDir(Context context, String mapCode, String projectId) {
        String path = projectId != null && !projectId.isEmpty() ? projectId.toLowerCase(Locale.US).trim().replaceAll("[^a-zA-Z0-9]", "_") : ToStringHelper.toFolderName(mapCode);
        File cacheDir = new File(context.getCacheDir().getPath() + File.separator + "1" + File.separator + path);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    /**
     * Every method calls warnUninitialized and returns an empty default: null, 0, or the current
     * date. getFile is the exception and still returns a usable path.
     */
    private static CacheStore createNoOpFileStore() {
        return new CacheStore() {

            @Override
            public void deleteFile(File file) {
                warnUninitialized();
            }

            @Override
            public void clearEntries() {
                warnUninitialized();
            }

            @Override
            public void removeEntry(String resource) {
                warnUninitialized();
            }

            @Override
            public void purgeExpired() {
                warnUninitialized();
            }

            @Override
            public Date computeExpiry(Date date) {
                warnUninitialized();
                return new Date();
            }

            @Override
            public void store(String res, File file, String etag, long now, long expiry) {
                warnUninitialized();
            }

            @Override
            public int getMaxEntries() {
                warnUninitialized();
                return 0;
            }

            @Override
            public int getMaxAge() {
                warnUninitialized();
                return 0;
            }

            @Override
            public void delete(String res) {
                warnUninitialized();
            }

            @Override
            public File getFile(String res) {
                warnUninitialized();
                // The fallback directory is getCacheDir with project id "any", which is <context
                // cache>/1/any.
                File cacheDir = getCacheDir();
                File file = new File(cacheDir + File.separator + res);
                // assume res is a path
                if (res.contains(File.separator)) {
                    // Keeps everything up to and including the last separator. For example,
                    // "tiles/a/b.tile" creates the folder "tiles/a/" so the returned file can be
                    // written.
                    String path = res.substring(0, res.lastIndexOf(File.separator) + 1);
                    File newDir = new File(cacheDir + File.separator + path);
                    newDir.mkdirs();
                }
                return file;
            }

            @Override
            public Date getLastModified(String res) {
                warnUninitialized();
                return new Date();
            }

            @Override
            public File getStoredFile(String res) {
                warnUninitialized();
                return null;
            }

            @Override
            public Date newExpiry() {
                warnUninitialized();
                return new Date();
            }

            @Override
            public Date getExpiry(String res) {
                warnUninitialized();
                return new Date();
            }

            @Override
            public File getCacheDir() {
                warnUninitialized();
                return FileServices.getCacheDir(appContext, null, "any");
            }

            @Override
            public String getContent(String res) {
                warnUninitialized();
                return null;
            }
        };
    }

    /**
     * Every method logs a warning. Queries answer false and resolve returns null, so nothing
     * counts as cached before start.
     */
    private static TileCache createNoOpTileCache() {
        return new TileCache() {

            @Override
            public boolean contains(String resource) {
                warnUninitialized();
                return false;
            }

            @Override
            public boolean matches(String res, File file) {
                warnUninitialized();
                return false;
            }

            @Override
            public boolean isValid(File file) {
                warnUninitialized();
                return false;
            }

            @Override
            public void evict(String resource, File file) {
                warnUninitialized();
            }

            @Override
            public void remove(File file) {
                warnUninitialized();
            }

            @Override
            public void save(File file, String etag, String content, long expiry) {
                warnUninitialized();
            }

            @Override
            public boolean isFresh(File tile) {
                warnUninitialized();
                return false;
            }

            @Override
            public void put(String etag, File file) {
                warnUninitialized();
            }

            @Override
            public boolean isCached(File file) {
                warnUninitialized();
                return false;
            }

            @Override
            public void store(File file, String etag, String content, long expiry) {
                warnUninitialized();
            }

            @Override
            public File resolve(File file) {
                warnUninitialized();
                return null;
            }
        };
    }

    private static boolean isOfflineConfigured(SdkConfig settings) {
        // Either an offline source object or the offline-mode flag is enough to count as offline.
        return settings.getOfflineSource() != null || settings.isOfflineMode();
    }

    private static void copyRssiCorrections(Context appContext) {
        // The local name is the raw resource's entry name plus ".json", stored in the current file
        // store.
        String rawName = appContext.getResources().getResourceEntryName(R.raw.rssi_corrections) + ".json";
        File file = fileStore.getFile(rawName);
        // Copies only when the file is missing or empty, so an existing non-empty file is kept.
        if (!file.exists() || file.length() == 0) {
            FileUtils.copyRawResource(appContext, R.raw.rssi_corrections, file);
        }
    }
}
