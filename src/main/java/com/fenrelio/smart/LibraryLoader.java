package com.fenrelio.smart;

/**
 * The one place that decides how the native library behind com.fenrelio.sdk.internal.jni is
 * loaded. In this build that library is a pure-Java stand-in which needs no loading, so load()
 * has nothing to do.
 */
final class LibraryLoader {

    private LibraryLoader() {
    }

    static void load() {
        // Nothing to load: the jni classes are plain Java here.
    }
}
