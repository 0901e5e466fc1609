// Stands in for the maker's native library part that keeps telemetry.db: the record table the guide writes and the telemetry store reads.
package com.fenrelio.sdk.internal.jni;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * One SQLite database per file, shared by every engine that opens the same path, so the guide's
 * writes and the store's reads go through one connection.
 */
final class TelemetryTable {
    private static final Map<String, TelemetryTable> tables = new HashMap<>();

    private final String path;
    private final SQLiteDatabase db;
    private int users;

    private TelemetryTable(String path) {
        this.path = path;
        File parent = new File(path).getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        db = SQLiteDatabase.openOrCreateDatabase(path, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS records (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL, object_id TEXT, data TEXT NOT NULL, ts INTEGER NOT NULL)");
    }

    static synchronized TelemetryTable acquire(String path) {
        TelemetryTable table = tables.get(path);
        if (table == null) {
            table = new TelemetryTable(path);
            tables.put(path, table);
        }
        table.users++;
        return table;
    }

    void release() {
        synchronized (TelemetryTable.class) {
            if (--users == 0) {
                tables.remove(path);
                db.close();
            }
        }
    }

    void insert(int type, String objectId, String data, long ts) {
        db.execSQL("INSERT INTO records (type, object_id, data, ts) VALUES (?, ?, ?, ?)", new Object[]{type, objectId, data, ts});
    }

    /**
     * Records of the type written before the time, oldest first: columns object_id, data.
     */
    Cursor query(int type, long beforeMs) {
        return db.rawQuery("SELECT object_id, data FROM records WHERE type = ? AND ts < ? ORDER BY id",
                new String[]{String.valueOf(type), String.valueOf(beforeMs)});
    }

    int deleteBefore(long beforeMs) {
        return db.delete("records", "ts < ?", new String[]{String.valueOf(beforeMs)});
    }
}
