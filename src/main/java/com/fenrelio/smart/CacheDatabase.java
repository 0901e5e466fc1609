/*
 * Wraps one SQLite file that has a single table keyed by name, so each name holds at most one
 * record. Every method that touches the table is synchronized on the instance. After close() the
 * reads return null (or the epoch for the Date methods) and the writes do nothing. purgeExpired
 * compares expiry with System.currentTimeMillis, so expiry is kept in epoch milliseconds.
 */
package com.fenrelio.smart;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Date;

/**
 * The records of UrlCache in an SQLite file: per name (usually a URL) the stored file, its ETag,
 * when it was stored and when it expires.
 */
final class CacheDatabase {

    private static final String TABLE = "entries";

    private SQLiteDatabase db;

    CacheDatabase(String path) {
        // Creates the file if it is absent; CREATE TABLE IF NOT EXISTS leaves the rows of an
        // existing file untouched.
        db = SQLiteDatabase.openOrCreateDatabase(path, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
                + " (name TEXT PRIMARY KEY, file TEXT, etag TEXT, stamp INTEGER, expiry INTEGER)");
    }

    /**
     * The epoch when there is no record, so a missing entry counts as never modified.
     */
    synchronized Date lastModified(String name) {
        Long stamp = readLong(name, "stamp");
        return new Date(stamp != null ? stamp : 0L);
    }

    synchronized Date expiry(String name) {
        Long expiry = readLong(name, "expiry");
        // A name with no record gets the epoch, which is earlier than any current time.
        return new Date(expiry != null ? expiry : 0L);
    }

    synchronized File storedFile(String name) {
        String path = readString(name, "file");
        return path != null ? new File(path) : null;
    }

    synchronized String etag(String name) {
        return readString(name, "etag");
    }

    /**
     * The text of the stored file, or null.
     */
    synchronized String content(String name) {
        File file = storedFile(name);
        // A record whose file is gone from disk also yields null.
        if (file == null || !file.exists()) {
            return null;
        }
        try {
            return JsonFileLoader.readFileText(file);
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        }
    }

    /**
     * A null file or ETag keeps the value recorded before.
     */
    synchronized void save(String name, File file, String etag, long stamp, long expiry) {
        if (db == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("stamp", stamp);
        values.put("expiry", expiry);
        if (file != null) {
            values.put("file", file.getAbsolutePath());
        }
        if (etag != null) {
            values.put("etag", etag);
        }
        // Update first and insert only when no row matched. Example: if "u" already has file f,
        // save("u", null, "e1", 100, 200) keeps f and sets the ETag, stamp and expiry. For a new
        // name, a null file or ETag leaves that column NULL.
        if (db.update(TABLE, values, "name = ?", new String[]{name}) == 0) {
            values.put("name", name);
            db.insert(TABLE, null, values);
        }
    }

    synchronized void remove(String name) {
        if (db != null) {
            db.delete(TABLE, "name = ?", new String[]{name});
        }
    }

    synchronized void clear() {
        if (db != null) {
            db.delete(TABLE, null, null);
        }
    }

    synchronized void purgeExpired() {
        if (db != null) {
            // Deletes every row whose expiry is before now, so a record saved with expiry 0 goes
            // on the next purge.
            db.delete(TABLE, "expiry < ?", new String[]{String.valueOf(System.currentTimeMillis())});
        }
    }

    synchronized void close() {
        if (db != null) {
            db.close();
            // Setting db to null is what sends every later call down the db == null paths.
            db = null;
        }
    }

    private Long readLong(String name, String column) {
        if (db == null) {
            return null;
        }
        try (Cursor c = db.query(TABLE, new String[]{column}, "name = ?", new String[]{name}, null, null, null)) {
            // No row and a NULL column both give null; without isNull, a NULL number column would
            // read back as 0.
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : null;
        }
    }

    private String readString(String name, String column) {
        if (db == null) {
            return null;
        }
        try (Cursor c = db.query(TABLE, new String[]{column}, "name = ?", new String[]{name}, null, null, null)) {
            // As in readLong, a file or ETag column that was never saved comes back null.
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : null;
        }
    }
}
