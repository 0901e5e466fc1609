/*
 * Runs runtime checks on the current call stack and thread, and reads a stored token. setToken
 * must be called first, since hasChecksumToken and isTampered read the supplier it installs.
 * isTampered reports tampering only when the token's middle segment mentions "checksum", and then
 * only for a call off the main thread or a stack with more than one reflective Method frame.
 * hasSuspiciousFrame is a separate check against a fixed list of hashed class names.
 */
package com.fenrelio.smart;

import android.os.Looper;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

final class IntegrityChecks {

    private static TokenSupplier tokenSupplier;

    static void setToken(String token) {
        tokenSupplier = () -> identity(token);
    }

    /**
     * Counts frames whose class is java.lang.reflect.Method and returns true as soon as the count
     * reaches two; one reflective call on the stack is allowed.
     */
    public static boolean isReflectionHooked() {
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        int nr = 0;
        for (StackTraceElement element: ste) {
            if (element.getClassName().compareTo("java.lang.reflect.Method") == 0) {
                nr++;
            }
            if (nr > 1) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasSuspiciousFrame() {
        List<String> classNames = new ArrayList<>();
        classNames.add("1dc2e5462f15295ba56ae27145aa5c03d9526a96");
        classNames.add("0114bba3eeb3d5d14b769e71baa5f6d1668bd955");
        classNames.add("61a219ee223b0a5d3c2a22201d00f3eea51fd0d5");
        classNames.add("9a3d1341684869309305a2dc77716a6e4dd1c41a");
        classNames.add("6730be999f2d6e4bfa7e938e228604d4ab87043b");
        classNames.add("a8c6f9312693c783a90c688c91ae2b8e9e904bd8");
        classNames.add("3046ad41a3f89061774243b1d8dfcea0f85ca26f");
        classNames.add("572198151d31fda8d550b72fa79176f59fae4fa5");
        classNames.add("9c4c90f0defd4b167057ba80d0785caa58169430");
        classNames.add("4aa49c42ae4cd8982a1a13508ceecd7a249dcca4");
        classNames.add("dcbbb2f401cf1a4ba84503bd0c0a7cbfc5635cb2");
        classNames.add("144f3fbacc065f9ee6981e3dcf4a6a252d72c492");

        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        for (StackTraceElement element: ste) {
            // Each frame's class name is hashed with ToStringHelper.hash before the lookup, so the
            // list holds hashes rather than class names.
            if (classNames.contains(ToStringHelper.hash(element.getClassName()))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isOnMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static boolean isTampered() {
        if (!hasChecksumToken()) {
            return false;
        }
        if (!isOnMainThread()) {
            return true;
        }
        if (isReflectionHooked()) {
            return true;
        }
        return false;
    }

    public static boolean hasChecksumToken() {
        String tokenStr = tokenSupplier.get();
        // Takes the text between the first and last dot, the middle segment of a dot-separated
        // token, Base64-decodes it and searches the UTF-8 text for "checksum".
        String base64EncodedPayload = tokenStr.substring(tokenStr.indexOf(".")+1, tokenStr.lastIndexOf("."));
        byte[] data = Base64.decode(base64EncodedPayload, Base64.DEFAULT);
        String decoded = "";
        try {
            decoded = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return false;
        }
        if (decoded.contains("checksum")) {
            return true;
        }
        return false;
    }

    private static String identity(String token) {
        return token;
    }

    private interface TokenSupplier {
        String get();
    }
}
