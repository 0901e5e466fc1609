// Stands in for the maker's native library part c: the licence key source. The native key can't be had, so it gives no usable key.
package com.fenrelio.sdk.internal.jni;

public final class c {
    private c() {
    }

    /**
     * @return the Base64 public key that start tokens are verified with: empty, so no key can be
     * built from it and every token is refused
     */
    public static String a() {
        return "";
    }
}
