// Stands in for the maker's native library part GuideOptions: the options struct handed to the native engines, carrying their logger.
package com.fenrelio.sdk.internal.jni;

import android.util.Log;

import com.fenrelio.sdk.common.internal.NativeLogger;

public class GuideOptions {
    private transient long swigCPtr;

    public GuideOptions(NativeLogger logger) {
        swigCPtr = NativeHandles.put(logger);
    }

    protected static long getCPtr(GuideOptions obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
    }

    public synchronized void release() {
        if (swigCPtr != 0) {
            NativeHandles.remove(swigCPtr);
            swigCPtr = 0;
        }
    }

    /**
     * Logs through the logger behind the options pointer; nothing once that logger was deleted.
     */
    static void log(long optionsPtr, int priority, String message) {
        Object logger = NativeHandles.get(optionsPtr);
        if (logger instanceof NativeLogger) {
            ((NativeLogger) logger).log(priority, message);
        }
    }

    static void log(GuideOptions options, int priority, String message) {
        log(getCPtr(options), priority, message);
    }

    static void info(long optionsPtr, String message) {
        log(optionsPtr, Log.INFO, message);
    }
}
