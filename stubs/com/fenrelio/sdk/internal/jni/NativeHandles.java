// Stands in for the maker's native library part behind its pointers: the table that turns the long handles the Java side holds into the engines' state.
package com.fenrelio.sdk.internal.jni;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class NativeHandles {
    private static final AtomicLong next = new AtomicLong(0x1000);
    private static final Map<Long, Object> objects = new ConcurrentHashMap<>();

    private NativeHandles() {
    }

    /**
     * @return a new non-zero handle for the object
     */
    static long put(Object object) {
        long handle = next.getAndIncrement();
        objects.put(handle, object);
        return handle;
    }

    /**
     * @return the object behind the handle, null for 0 or a released handle
     */
    static Object get(long handle) {
        return handle == 0 ? null : objects.get(handle);
    }

    static Object remove(long handle) {
        return handle == 0 ? null : objects.remove(handle);
    }
}
