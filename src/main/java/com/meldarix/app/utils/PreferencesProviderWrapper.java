/*
 * Reads and writes single string and boolean values in the default shared preferences, and each
 * setter commits immediately.
 */
package com.meldarix.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The app's settings, in the default shared preferences. */
public class PreferencesProviderWrapper {

    private final SharedPreferences prefs;

    public PreferencesProviderWrapper(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getPreferenceStringValue(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public String getPreferenceStringValue(String key) {
        // Returns null for an unset key, which PreferencesWrapper uses to detect a missing value.
        return prefs.getString(key, null);
    }

    public void setPreferenceStringValue(String key, String value) {
        // commit writes to disk before it returns, so calling it on the main thread blocks on
        // storage.
        prefs.edit().putString(key, value).commit();
    }

    public boolean getPreferenceBooleanValue(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void setPreferenceBooleanValue(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }
}
