// Stands in for the maker's native library part NativeLogger: the log sink the native engines are given, written to android.util.Log.
package com.fenrelio.sdk.common.internal;

import android.util.Log;

import com.fenrelio.sdk.internal.jni.GuideOptions;

/**
 * One logger per native engine. get() is the handle passed to the engine's init/open call; after
 * delete() the engines given this logger log nothing more.
 */
public class NativeLogger {
    private static final String TAG = "FenrelioNative";

    private GuideOptions options = new GuideOptions(this);

    public synchronized GuideOptions get() {
        return options;
    }

    public synchronized void delete() {
        if (options != null) {
            options.release();
            options = null;
        }
    }

    /**
     * Called by the engines holding this logger's handle.
     */
    public void log(int priority, String message) {
        Log.println(priority, TAG, message);
    }
}
