/*
 * Wraps one private SharedPreferences file, "fenrelio-sdk-prefs", behind a process-wide singleton.
 * init must run first to store the application context. Every getter and setter then reads or
 * writes that same file. Writes use apply, so they show in memory at once and reach disk in the
 * background.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.content.SharedPreferences;

class PrefsStore {
    private static PrefsStore instance;

    private SharedPreferences prefs;
    private Context appContext;

    private PrefsStore() {
    }

    /**
     * Created lazily on the first call; the instance has no context until init is called on it.
     */
    public static PrefsStore getInstance() {
        if (instance == null) {
            instance = new PrefsStore();
        }
        return instance;
    }

    void init(Context context) {
        this.appContext = context.getApplicationContext();
        // Used only by putBoolean; the other methods look the file up again through appContext,
        // and getSharedPreferences returns the same shared object for the same name within a
        // process.
        this.prefs = context.getSharedPreferences("fenrelio-sdk-prefs", Context.MODE_PRIVATE);
    }

    /**
     * Throws NullPointerException if init has not run, because appContext is still null.
     */
    public void putLong(String key, long value) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences("fenrelio-sdk-prefs", Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences("fenrelio-sdk-prefs", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Returns defaultValue when the key is absent; a key stored under another type makes
     * SharedPreferences throw ClassCastException.
     */
    public String getString(String key, String defaultValue) {
        return appContext.getSharedPreferences("fenrelio-sdk-prefs", Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return appContext.getSharedPreferences("fenrelio-sdk-prefs", Context.MODE_PRIVATE).getLong(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return appContext.getSharedPreferences("fenrelio-sdk-prefs", Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }
}
