package com.fenrelio.smart;

import java.io.File;
import java.util.Date;

/**
 * The SDK's file store: files under one cache directory, with a record per URL (or name) of the
 * stored file, its ETag, when it was stored and when it expires. UrlCache keeps the records in
 * urlcache.db; FileServices holds a logging no-op until it is started.
 */
interface CacheStore {

    /**
     * A file under the cache directory; parent directories of a nested name are created.
     */
    File getFile(String name);

    File getCacheDir();

    /**
     * When the record was stored; the epoch (never modified) without a record.
     */
    Date getLastModified(String name);

    File getStoredFile(String name);

    Date getExpiry(String name);

    int getMaxEntries();

    int getMaxAge();

    /**
     * Records file and ETag under name; stamp is when it was stored, expiry when it expires (ms).
     * A null file or ETag keeps the one recorded before.
     */
    void store(String name, File file, String etag, long stamp, long expiry);

    void removeEntry(String name);

    void clearEntries();

    void delete(String name);

    void deleteFile(File file);

    String getContent(String name);

    Date newExpiry();

    Date computeExpiry(Date date);

    void purgeExpired();

    /**
     * The ETag recorded for name, or null.
     */
    default String getEtag(String name) {
        return null;
    }

    default Date getModifiedDate(String name) {
        return getLastModified(name);
    }

    default File getRootDir() {
        return getCacheDir();
    }

    default File fetchFile(String name) {
        return getFile(name);
    }

    default void clearAll() {
        clearEntries();
    }

    default void put(String name, File file, String etag, long stamp, long expiry) {
        store(name, file, etag, stamp, expiry);
    }

    default void record(String name, File file, String etag, long stamp, long expiry) {
        store(name, file, etag, stamp, expiry);
    }

    /**
     * Forgets the record of name before its file is deleted.
     */
    default void prepare(String name) {
        removeEntry(name);
    }

    /**
     * Deletes a file or directory (recursively) under the cache directory.
     */
    default void deleteFile(String name) {
        delete(name);
    }

    /**
     * Makes the records written so far durable; the records are written at once by default.
     */
    default void commit() {
    }

    /**
     * Cache max age in seconds for files last modified more than 12 hours ago (getMaxEntries).
     */
    default int getOldFileMaxAge() {
        return getMaxEntries();
    }

    /**
     * Cache max age in seconds for files modified within 12 hours (getMaxAge).
     */
    default int getRecentFileMaxAge() {
        return getMaxAge();
    }
}
