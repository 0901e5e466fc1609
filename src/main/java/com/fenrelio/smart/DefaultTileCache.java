/*
 * Each tracked local file is mapped to its URL through a private copy of etagFiles. A version
 * check compares the store's ETag for that URL with the ETag kept under the applied key. save
 * records a download under the URL. evict copies the current ETag to the applied key, which marks
 * it applied. remove deletes the update copy and then evicts.
 */
package com.fenrelio.smart;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * TileCache over the file store. A tracked file's downloaded version is the ETag the store holds
 * for its URL; the applied version is kept in the store under "applied:" + URL. Update copies
 * live in the store's "updates/" folder (shipped by offline bundles).
 */
final class DefaultTileCache implements TileCache {

    /**
     * The prefix keeps applied records apart from download records for the same URL in the one
     * store.
     */
    private static final String APPLIED = "applied:";

    private final Context context;
    private final CacheStore store;
    private final DownloadQueue queue;
    private final Map<File, String> etagFiles;

    DefaultTileCache(Context context, CacheStore store, DownloadQueue queue, Map<File, String> etagFiles) {
        this.context = context;
        this.store = store;
        this.queue = queue;
        // The map is copied, so later changes to the caller's map don't change which files are
        // tracked.
        this.etagFiles = new HashMap<>(etagFiles);
    }

    @Override
    public boolean contains(String url) {
        // containsValue scans every entry, so this check takes time in proportion to the number of
        // tracked files.
        return etagFiles.containsValue(url);
    }

    @Override
    public boolean matches(String url, File file) {
        return url != null && url.equals(etagFiles.get(file));
    }

    @Override
    public boolean isValid(File file) {
        String url = etagFiles.get(file);
        if (url == null) {
            return false;
        }
        String current = store.getEtag(url);
        // True when there is no downloaded ETag, or when it differs from the applied one. A
        // downloaded "v2" against an applied "v1" gives true; "v2" against "v2" gives false.
        return current == null || !current.equals(store.getEtag(APPLIED + url));
    }

    @Override
    public boolean isFresh(File file) {
        String url = etagFiles.get(file);
        // A file counts as fresh only with a tracked URL, a recorded ETag and a non-empty file on
        // disk.
        return url != null && store.getEtag(url) != null && file.exists() && file.length() > 0;
    }

    @Override
    public void evict(String url, File file) {
        String key = url != null ? url : etagFiles.get(file);
        String current = key != null ? store.getEtag(key) : null;
        if (current != null) {
            long now = System.currentTimeMillis();
            // An expiry of Long.MAX_VALUE keeps the applied record from expiring. Without a
            // downloaded ETag nothing is recorded, and the applied state stays as it was.
            store.record(APPLIED + key, file, current, now, Long.MAX_VALUE);
        }
    }

    @Override
    public void remove(File file) {
        File update = resolve(file);
        if (update != null) {
            store.deleteFile(update);
        }
        evict(null, file);
    }

    @Override
    public void save(File file, String etag, String content, long expiry) {
        String url = etagFiles.get(file);
        // Untracked files are skipped, and no record is made.
        if (url != null) {
            store.record(url, file, etag, System.currentTimeMillis(), expiry);
        }
    }

    @Override
    public void store(File file, String etag, String content, long expiry) {
        save(file, etag, content, expiry);
    }

    @Override
    public void put(String url, File file) {
        for (Map.Entry<File, String> entry : etagFiles.entrySet()) {
            // Only the first file found for the URL is evicted, and HashMap iteration order is
            // unspecified.
            if (entry.getValue().equals(url)) {
                evict(url, entry.getKey());
                return;
            }
        }
    }

    @Override
    public boolean isCached(File file) {
        return resolve(file) != null;
    }

    @Override
    public File resolve(File file) {
        // Update copies are matched by file name alone, so same-named files in different folders
        // share one update copy. An empty copy counts as absent.
        File update = store.getFile("updates" + File.separator + file.getName());
        return update.exists() && update.length() > 0 ? update : null;
    }
}
