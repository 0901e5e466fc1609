/*
 * Stores cached downloads as files under one directory and keeps their metadata (etag, stamp,
 * expiry, stored file) in a CacheDatabase file in that same directory. Path methods resolve names
 * against cacheDir, and metadata methods pass straight to the database. A static debug flag,
 * shared by every instance, shortens the max age and the expiry offset.
 */
package com.fenrelio.smart;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

class UrlCache implements CacheStore {

    private static boolean debugMode = false;

    private CacheDatabase database;

    private File cacheDir;

    UrlCache(File cacheDir) {
        this.cacheDir = cacheDir;
        // cacheDir must be set first because getFile places urlcache.db inside it.
        database = new CacheDatabase(getFile("urlcache.db").getAbsolutePath());
    }

    static void setDebugMode(boolean debugMode) {
        UrlCache.debugMode = debugMode;
    }

    @Override
    public void delete(String name) {
        File file = getFile(name);
        if (file != null) {
            deleteFile(file);
        }
    }

    @Override
    public File getFile(String name) {
        File file = new File(cacheDir + File.separator + name);
        // Names with a separator get their parent folders made, so "maps/a.png" creates
        // cacheDir/maps/ before the file is returned; the file itself is not created.
        if (name.contains(File.separator)) {
            String parentPath = name.substring(0, name.lastIndexOf(File.separator) + 1);
            new File(cacheDir + File.separator + parentPath).mkdirs();
        }
        return file;
    }

    @Override
    public File getCacheDir() {
        return cacheDir;
    }

    @Override
    public Date getLastModified(String fileName) {
        return database.lastModified(fileName);
    }

    @Override
    public File getStoredFile(String fileName) {
        return database.storedFile(fileName);
    }

    @Override
    public Date getExpiry(String fileName) {
        return database.expiry(fileName);
    }

    @Override
    public int getMaxEntries() {
        return 10;
    }

    @Override
    public void store(String name, File file, String etag, long stamp, long expiry) {
        database.save(name, file, etag, stamp, expiry);
    }

    @Override
    public void removeEntry(String name) {
        database.remove(name);
    }

    @Override
    public void clearEntries() {
        database.clear();
    }

    @Override
    public int getMaxAge() {
        if (debugMode) {
            return 60;
        }
        return 43200;
    }

    void close() {
        database.close();
    }

    @Override
    public String getEtag(String name) {
        return database.etag(name);
    }

    @Override
    public String getContent(String name) {
        return database.content(name);
    }

    @Override
    public void deleteFile(File file) {
        FileUtils.delete(file);
    }

    @Override
    public Date newExpiry() {
        // Counts from now: 5 minutes ahead in debug mode, else one calendar day ahead.
        Calendar c = Calendar.getInstance();
        if (debugMode) {
            c.add(Calendar.MINUTE, 5);
        } else {
            c.add(Calendar.DATE, 1);
        }
        return c.getTime();
    }

    @Override
    public void purgeExpired() {
        database.purgeExpired();
    }

    @Override
    public Date computeExpiry(Date date) {
        // Same offset as newExpiry but from the given date, e.g. 10:00 gives 10:05 in debug mode
        // and 10:00 the next day otherwise.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        if (debugMode) {
            c.add(Calendar.MINUTE, 5);
        } else {
            c.add(Calendar.DATE, 1);
        }
        return c.getTime();
    }
}
