/*
 * Looks up the default SharedPreferences through FocusApplication's stored context on each call,
 * so it works only after the application's onCreate.
 */
package com.dalrerio.browser.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalrerio.browser.FocusApplication;

/**
 * Static access to the app's default SharedPreferences.
 */
public class Preferences {

    private static SharedPreferences get() {
        return PreferenceManager.getDefaultSharedPreferences(FocusApplication.getAppContext());
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return get().getBoolean(key, defaultValue);
    }

    /**
     * apply updates memory at once and writes to disk in the background, so a read right after
     * sees the new value.
     */
    public static void setBoolean(String key, boolean value) {
        get().edit().putBoolean(key, value).apply();
    }

    public static void setString(String key, String value) {
        get().edit().putString(key, value).apply();
    }
}
