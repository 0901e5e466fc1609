package com.fenrelio.smart;

/**
 * Every option requires base bit 1, and several also require bit 2. Method names give the mask in
 * hex: isOption200 tests 512 (0x200). Example: status 5 (1|4) fails isOption4 because bit 2 is
 * missing, while 7 passes.
 */
final class StatusFlags {
    public static int getVersion() { return 11; }
    /**
     * These two ignore their argument and always return false.
     */
    public static boolean isUnsupported(int status) { return false; }
    public static boolean isDisabledOption(int status) { return false; }
    public static boolean hasBaseFlag(int status) { return (status & 1) != 0; }
    public static boolean isOption2(int status) { return hasBaseFlag(status) && (status & 2) != 0; }
    public static boolean isOption4(int status) { return hasBaseFlag(status) && isOption2(status) && (status & 4) != 0; }
    public static boolean isOption8(int status) { return hasBaseFlag(status) && (status & 8) != 0; }
    public static boolean isOption200(int status) { return hasBaseFlag(status) && (status & 512) != 0; }
    public static boolean isOption1000(int status) { return hasBaseFlag(status) && isOption2(status) && (status & 4096) != 0; }
    public static boolean isOption4000(int status) { return hasBaseFlag(status) && (status & 16384) != 0; }
    public static boolean isOption2000(int status) { return hasBaseFlag(status) && (status & 8192) != 0; }
    // Option 20 (32): log the map camera's moves.
    public static boolean isCameraDebugEnabled(int status) { return hasBaseFlag(status) && isOption2(status) && (status & 32) != 0; }
    public static boolean isOption40(int status) { return hasBaseFlag(status) && isOption2(status) && (status & 64) != 0; }
    public static boolean isOption80(int status) { return hasBaseFlag(status) && isOption2(status) && (status & 128) != 0; }
    public static boolean isOption400(int status) { return hasBaseFlag(status) && isOption2(status) && isOption4(status) && (status & 1024) != 0; }
}
