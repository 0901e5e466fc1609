package com.fenrelio.smart;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Text for logs and descriptions (the ToStringHelper format), durations and times, and facts about
 * the device, the process and the app.
 */
public final class DescriptionFormatter {
    private DescriptionFormatter() {
    }

    // --- descriptions (same format as ToStringHelper) ---

    public static String describe(Object object, String... fields) {
        return ToStringHelper.format(object, fields);
    }

    public static String describe(String name, Object object, String... fields) {
        return ToStringHelper.formatWithName(name, object, fields);
    }

    public static String describe(Class<?> type, Object object, String... fields) {
        return ToStringHelper.format(type, object, fields);
    }

    /** A single value as text, e.g. the session id. */
    public static String describe(Object value) {
        return String.valueOf(value);
    }

    public static String format(Object object, String... fields) {
        return ToStringHelper.format(object, fields);
    }

    public static String format(File file) {
        return file == null ? "null" : file.getName() + " (" + file.length() + " bytes)";
    }

    /** Time elapsed since startMillis. */
    public static String format(long startMillis) {
        return formatDuration(startMillis);
    }

    /** A short stable id for a value such as the API key (its hash), usable in keys and names. */
    public static String format(String value) {
        return hash(String.valueOf(value));
    }

    // --- times ---

    public static String formatLatency(long millis) {
        return millis + " ms";
    }

    /** Time elapsed since startMillis. */
    public static String formatDuration(long startMillis) {
        return formatLatency(System.currentTimeMillis() - startMillis);
    }

    public static String formatTime(long millis) {
        return ToStringHelper.formatTime(millis);
    }

    public static int secondsToMinutes(int seconds) {
        return Math.round(seconds / 60f);
    }

    /**
     * Milliseconds of an ISO-8601 UTC time ("2020-01-31T12:00:00Z", optionally with milliseconds),
     * or defaultValue when it is missing or malformed.
     */
    public static long parseTimestamp(String timestamp, long defaultValue) {
        if (timestamp == null) {
            return defaultValue;
        }
        // "Z" and "+hh:mm" become "+0000" and "+hhmm", which pattern letter Z reads on API 21.
        String text = timestamp.trim().replaceAll("Z$", "+0000").replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String pattern : new String[] {"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(text).getTime();
            } catch (ParseException ignore) {
            }
        }
        return defaultValue;
    }

    public static String hash(String text) {
        return ToStringHelper.hash(text);
    }

    // --- device, process, app ---

    public static boolean isBackgroundThread() {
        return Looper.myLooper() != Looper.getMainLooper();
    }

    public static String platformName() {
        return "android";
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /** The installation's random id, shared with telemetry (pref "guid"). */
    public static String deviceId() {
        String guid = PrefsStore.getInstance().getString("guid", null);
        if (guid == null) {
            guid = UUID.randomUUID().toString();
            PrefsStore.getInstance().putString("guid", guid);
        }
        return guid;
    }

    public static String processName(Context context) {
        if (Build.VERSION.SDK_INT >= 28) {
            return Application.getProcessName();
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null && manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == android.os.Process.myPid()) {
                    return info.processName;
                }
            }
        }
        return context.getPackageName();
    }

    public static String appVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            return "unknown";
        }
    }
}
