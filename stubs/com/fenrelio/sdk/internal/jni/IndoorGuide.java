// Stands in for the maker's native library part IndoorGuide: the Java wrapper of a native guide pointer.
package com.fenrelio.sdk.internal.jni;

public class IndoorGuide {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected IndoorGuide(long cPtr, boolean cMemoryOwn) {
        swigCMemOwn = cMemoryOwn;
        swigCPtr = cPtr;
    }

    protected static long getCPtr(IndoorGuide obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
    }
}
