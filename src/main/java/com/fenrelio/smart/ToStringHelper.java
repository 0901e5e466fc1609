/*
 * Static helpers shared across the SDK, holding no state beyond the fade duration. Every
 * toString-style method ends in formatWithName, and they differ only in where the name comes from:
 * a given string, a Class, or the object's runtime class. The remaining helpers are independent of
 * one another: SHA-1 hashing to hex, elapsed-time and clock formatting, JSON and list conversions,
 * folder-name normalisation, device and service checks, and view or drawable utilities for fades
 * and recolouring.
 */
package com.fenrelio.smart;

import android.animation.Animator;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Shared helpers: the "Name@id{a=1, b=2}" toString format under its several names, hashing, small
 * conversions, view fades and drawable tinting.
 */
public final class ToStringHelper {
    /**
     * Length in milliseconds of both animateIn and animateOut, so the two fades match.
     */
    private static final long ANIMATION_MS = 300L;

    private ToStringHelper() {
    }

    // --- toString builders ---

    public static String formatWithName(String name, Object object, String... fields) {
        StringBuilder sb = new StringBuilder(name);
        // The id is System.identityHashCode in hex, so it ignores any overridden hashCode. For
        // example, formatWithName("Pin", p, "a=1", "b=2") gives "Pin@1b6d3586{a=1, b=2}", and with
        // no fields it gives "Pin@1b6d3586{}".
        sb.append('@').append(Integer.toHexString(System.identityHashCode(object))).append('{');
        for (int i = 0; i < fields.length; i++) {
            // A ", " goes before every field except the first, so no separator trails the last
            // one.
            sb.append(i > 0 ? ", " : "").append(fields[i]);
        }
        return sb.append('}').toString();
    }

    public static String format(Object object, String... fields) {
        // Takes the runtime class name, so a subclass shows its own name, and an anonymous class,
        // whose simple name is empty, gives a string starting with "@".
        return formatWithName(object.getClass().getSimpleName(), object, fields);
    }

    public static String format(String name, Object object, String... fields) {
        return formatWithName(name, object, fields);
    }

    public static String format(Class<?> type, Object object, String... fields) {
        return formatWithName(type.getSimpleName(), object, fields);
    }

    public static String formatAs(Class<?> type, Object object, String... fields) {
        return format(type, object, fields);
    }

    public static String describe(Object object, String... fields) {
        return format(object, fields);
    }

    public static String describe(String name, Object object, String... fields) {
        return formatWithName(name, object, fields);
    }

    public static String describeNamed(String name, Object object, String... fields) {
        return formatWithName(name, object, fields);
    }

    public static String describeAs(String name, Object object, String... fields) {
        return formatWithName(name, object, fields);
    }

    public static String toStringOf(Object object, String... fields) {
        return format(object, fields);
    }

    public static String build(Object object, String... fields) {
        return format(object, fields);
    }

    // --- time ---

    public static String elapsedSince(long startMillis) {
        // Wall-clock difference from the given start. A start taken 250 ms earlier gives "250 ms".
        return (System.currentTimeMillis() - startMillis) + " ms";
    }

    public static String formatElapsed(long startMillis) {
        return elapsedSince(startMillis);
    }

    public static String formatTime(long millis) {
        // Builds a new formatter on each call and uses the device's default time zone. 24-hour
        // time with milliseconds gives, for example, "14:05:09.042".
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date(millis));
    }

    // --- conversions ---

    /** Lowercase hex SHA-1 of the UTF-8 text. */
    public static String hash(String text) {
        try {
            // SHA-1 yields 20 bytes, so the result is always 40 hex characters.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // For a Byte argument, %02x prints the unsigned value, so the byte -85 becomes
                // "ab" and a small value such as 5 is padded to "05".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide SHA-1, so this branch only rethrows the checked
            // exception as an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /** The strings of a JSON array; null for a missing array. */
    public static String[] toStringArray(JSONArray array) {
        if (array == null) {
            return null;
        }
        String[] result = new String[array.length()];
        for (int i = 0; i < result.length; i++) {
            // optString turns non-string elements into their text form instead of failing.
            result[i] = array.optString(i);
        }
        return result;
    }

    public static int[] toIntArray(List<Integer> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            // Each element is unboxed, so the list must not contain null.
            result[i] = list.get(i);
        }
        return result;
    }

    public static <T> List<T> toList(int[] values, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (int value : values) {
            // type.cast receives a boxed Integer, so only Integer or one of its supertypes works
            // as type; any other class throws ClassCastException.
            result.add(type.cast(value));
        }
        return result;
    }

    /** Same folder naming as for project ids: lower case, every non-alphanumeric character '_'. */
    public static String toFolderName(String name) {
        // Trimming comes after lowercasing and before replacement, so outer spaces are dropped
        // instead of becoming '_'. For example, " My Venue-2 " becomes "my_venue_2", and a null
        // name becomes "null".
        return String.valueOf(name).toLowerCase(Locale.US).trim().replaceAll("[^a-zA-Z0-9]", "_");
    }

    // --- device and threads ---

    /** True off the main thread, where blocking reads are allowed. */
    public static boolean isAvailable() {
        return DescriptionFormatter.isBackgroundThread();
    }

    public static String describeDevice() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")";
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Integer.MAX_VALUE asks for every entry the system returns. A match is by fully
            // qualified class name.
            for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(info.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    // --- views and drawables ---

    public static void animateIn(View view, Animator.AnimatorListener listener) {
        // Alpha is zeroed before the view becomes visible, so it never appears at full opacity
        // before the fade starts.
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(ANIMATION_MS).setListener(listener);
    }

    public static void animateOut(View view, Animator.AnimatorListener listener) {
        // Only the alpha changes; the view stays VISIBLE at alpha 0 unless the listener hides it.
        view.animate().alpha(0f).setDuration(ANIMATION_MS).setListener(listener);
    }

    public static Drawable loadDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    /** Draws the drawable into a bitmap and repaints its pixels of color from (any alpha) in color to. */
    public static Bitmap tint(Drawable drawable, int from, int to) {
        // Drawables without an intrinsic size report -1, and createBitmap rejects sizes below 1,
        // so each side is at least one pixel.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // Only the RGB bits are compared. With from 0xFF0000FF, a half-transparent blue pixel
            // 0x800000FF matches and becomes 0x80 in alpha with the RGB of to, so shading from
            // alpha is kept.
            if ((pixels[i] & 0xFFFFFF) == (from & 0xFFFFFF)) {
                pixels[i] = (Color.alpha(pixels[i]) << 24) | (to & 0xFFFFFF);
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
