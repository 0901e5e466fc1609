// Stands in for the maker's native library part TelemetryNative: the telemetry store the guide's tracking records are read from and deleted in.
package com.fenrelio.sdk.internal.jni;

import android.database.Cursor;
import android.util.Log;

public class TelemetryNative {

    public static TelemetryDbHandle createHandle() {
        return new TelemetryDbHandle();
    }

    /**
     * Opens (or creates) the store file. 0 = ok, -1 = it could not be opened.
     */
    public static int open(TelemetryDbHandle handle, String path, long nowMs, GuideOptions logger) {
        synchronized (handle) {
            handle.logger = logger;
            try {
                TelemetryTable table = TelemetryTable.acquire(path);
                if (handle.table != null) {
                    handle.table.release();
                }
                handle.table = table;
                return 0;
            } catch (RuntimeException e) {
                GuideOptions.log(logger, Log.ERROR, "telemetry store " + path + " could not be opened: " + e);
                return -1;
            }
        }
    }

    /**
     * Starts a query over the records of the type written before tsMs; a query still open on the
     * handle is closed first. 0 = ok, -1 = store not open.
     */
    public static int query(TelemetryDbHandle handle, TelemetryEventType type, long tsMs) {
        synchronized (handle) {
            closeCursor(handle);
            if (handle.table == null) {
                return -1;
            }
            handle.cursor = handle.table.query(type.getValue(), tsMs);
            return 0;
        }
    }

    /**
     * Moves to the next record: 0 while there is one.
     */
    public static int next(TelemetryDbHandle handle) {
        synchronized (handle) {
            return handle.cursor != null && handle.cursor.moveToNext() ? 0 : 1;
        }
    }

    /**
     * 1 for the record types that belong to one object (a beacon), whose id getObjectId gives.
     */
    public static int getRecordKind(TelemetryEventType type) {
        return type == TelemetryEventType.KNOWN_BEACON || type == TelemetryEventType.UNKNOWN_BEACON ? 1 : 0;
    }

    public static String getObjectId(TelemetryDbHandle handle) {
        synchronized (handle) {
            return current(handle) ? handle.cursor.getString(0) : null;
        }
    }

    /**
     * The record as one JSON object.
     */
    public static String getPackageData(TelemetryDbHandle handle) {
        synchronized (handle) {
            return current(handle) ? handle.cursor.getString(1) : null;
        }
    }

    public static void endQuery(TelemetryDbHandle handle) {
        synchronized (handle) {
            closeCursor(handle);
        }
    }

    public static void deleteBefore(TelemetryDbHandle handle, long ms) {
        synchronized (handle) {
            if (handle.table != null) {
                int deleted = handle.table.deleteBefore(ms);
                GuideOptions.log(handle.logger, Log.DEBUG, "telemetry records deleted: " + deleted);
            }
        }
    }

    private static boolean current(TelemetryDbHandle handle) {
        Cursor cursor = handle.cursor;
        return cursor != null && !cursor.isBeforeFirst() && !cursor.isAfterLast();
    }

    private static void closeCursor(TelemetryDbHandle handle) {
        if (handle.cursor != null) {
            handle.cursor.close();
            handle.cursor = null;
        }
    }
}
