/*
 * Decodes an integer status bitmask into feature switches with side-effect-free static predicates;
 * callers pass the same int to each one. isSampleRecordingEnabled and isDisabledOption return
 * false, and getVersion returns 11, whatever the input.
 */
package com.fenrelio.smart;

/**
 * Every option requires base bit 1, and several also require the debug bit 2. Example: status 5
 * (1|4) fails isMonitoringEnabled because bit 2 is missing, while 7 passes.
 */
final class StatusFlags {
    public static int getVersion() { return 11; }
    public static boolean isSampleRecordingEnabled(int status) { return false; }
    public static boolean isDisabledOption(int status) { return false; }
    public static boolean hasBaseFlag(int status) { return (status & 1) != 0; }
    public static boolean isDebugEnabled(int status) { return hasBaseFlag(status) && (status & 2) != 0; }
    public static boolean isMonitoringEnabled(int status) { return hasBaseFlag(status) && isDebugEnabled(status) && (status & 4) != 0; }
    public static boolean isUpgradeReceiverEnabled(int status) { return hasBaseFlag(status) && (status & 8) != 0; }
    /**
     * Needs only the base bit besides its own, so 513 (1|512) passes without the debug bit.
     */
    public static boolean isBleScannerEnabled(int status) { return hasBaseFlag(status) && (status & 512) != 0; }
    /**
     * Needs bits 1, 2 and 4096: 4099 passes, while 4097 fails for lack of the debug bit.
     */
    public static boolean isCacheOnly(int status) { return hasBaseFlag(status) && isDebugEnabled(status) && (status & 4096) != 0; }
    public static boolean isOption4000(int status) { return hasBaseFlag(status) && (status & 16384) != 0; }
    public static boolean isStrictUriCheck(int status) { return hasBaseFlag(status) && (status & 8192) != 0; }
    // Bit 32: log the map camera's moves.
    public static boolean isCameraDebugEnabled(int status) { return hasBaseFlag(status) && isDebugEnabled(status) && (status & 32) != 0; }
    /**
     * 67 (1|2|64) is the smallest status that passes.
     */
    public static boolean isStatusReportEnabled(int status) { return hasBaseFlag(status) && isDebugEnabled(status) && (status & 64) != 0; }
    /**
     * 131 (1|2|128) is the smallest status that passes.
     */
    public static boolean isCrashHandlerEnabled(int status) { return hasBaseFlag(status) && isDebugEnabled(status) && (status & 128) != 0; }
    /**
     * Builds on isMonitoringEnabled, so bits 1, 2, 4 and 1024 must all be set: 1031 is the
     * smallest status that passes.
     */
    public static boolean isEidMonitorEnabled(int status) { return hasBaseFlag(status) && isDebugEnabled(status) && isMonitoringEnabled(status) && (status & 1024) != 0; }
}
