package com.fenrelio.smart;

import java.io.File;

/**
 * Tracks the data files whose content is applied to a database (all_routes to the route
 * database, buildings/pois/assets to the meta provider): whether a newer download is pending,
 * whether it is ready to apply, and update copies shipped under "updates/".
 */
interface TileCache {

    /**
     * Whether the URL belongs to a tracked file.
     */
    boolean contains(String url);

    boolean matches(String url, File file);

    /**
     * An update of the file is pending: its downloaded version was not applied yet.
     */
    boolean isValid(File file);

    /**
     * The pending version is on disk and can be applied.
     */
    boolean isFresh(File file);

    /**
     * Marks the file's current version as applied.
     */
    void evict(String url, File file);

    /**
     * Drops the file's pending update.
     */
    void remove(File file);

    void save(File file, String etag, String content, long expiry);

    void store(File file, String etag, String content, long expiry);

    /**
     * Marks the version of the file tracked under url as applied.
     */
    void put(String url, File file);

    /**
     * Whether an update copy of the file exists.
     */
    boolean isCached(File file);

    /**
     * The update copy of the file, or null.
     */
    File resolve(File file);

    default boolean isUpdatePending(File file) {
        return isValid(file);
    }

    default boolean isReady(File file) {
        return isFresh(file);
    }

    default void markApplied(File file) {
        evict(null, file);
    }

    default void markDeferred(File file) {
        Logger.info("[ CACHE ]", "update deferred: " + file.getName());
    }

    default boolean exists(File file) {
        return isCached(file);
    }

    default void store(String url, File file) {
        put(url, file);
    }
}
