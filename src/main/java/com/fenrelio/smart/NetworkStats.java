/*
 * Sums HTTP traffic in static atomic counters: record counts one request, adds its size and
 * duration, and logs it. The getters read the running totals.
 */
package com.fenrelio.smart;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the SDK's HTTP traffic: requests, bytes received and time spent, logged per request.
 */
final class NetworkStats {

    private static final AtomicLong requests = new AtomicLong();
    private static final AtomicLong bytes = new AtomicLong();
    private static final AtomicLong millis = new AtomicLong();

    private NetworkStats() {
    }

    static void record(String url, int code, long size, long durationMs) {
        // The counters are updated one after another, so a concurrent reader may briefly see a
        // request counted without its bytes.
        requests.incrementAndGet();
        bytes.addAndGet(size);
        millis.addAndGet(durationMs);
        Logger.debug("[  NET  ]", code + " " + url + ", " + size + " bytes, " + durationMs + " ms");
    }

    static long getRequestCount() {
        return requests.get();
    }

    static long getByteCount() {
        return bytes.get();
    }
}
