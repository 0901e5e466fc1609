// Stands in for the maker's native library part TelemetryDbHandle: an open telemetry store and its current query.
package com.fenrelio.sdk.internal.jni;

import android.database.Cursor;

public class TelemetryDbHandle {
    TelemetryTable table;
    GuideOptions logger;
    Cursor cursor;

    TelemetryDbHandle() {
    }
}
