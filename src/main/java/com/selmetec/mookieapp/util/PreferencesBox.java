/*
 * Reads, writes and removes string values in the app's default shared preferences through one
 * instance fetched at construction. Writes and removals use apply, so they take effect in memory
 * at once and reach disk in the background.
 */
package com.selmetec.mookieapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * String settings in the app's default shared preferences.
 */
public class PreferencesBox {
    private final SharedPreferences preferences;

    public PreferencesBox(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
