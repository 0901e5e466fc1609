// Stands in for the maker's native library part MeasurementResult: what a beacon measurement came to.
package com.fenrelio.sdk.internal.jni;

public final class MeasurementResult {
    /**
     * The measurement was matched to a beacon of the loaded data; its id and use can be read.
     */
    public static final int RESOLVED = 1;

    private MeasurementResult() {
    }
}
