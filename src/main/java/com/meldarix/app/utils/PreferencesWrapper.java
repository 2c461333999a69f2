/*
 * Writes each listed default only when its key is unset or blank, and leaves any other stored
 * value alone.
 */
package com.meldarix.app.utils;

import android.content.Context;

/** Puts back the defaults that the screens fall back on for SIP settings the provider left out. */
public class PreferencesWrapper {

    private static final String[][] DEFAULTS = {{"sprt", "2635"}, {"rtrp", "4000"}, {"rereg", "1800"}};

    private final PreferencesProviderWrapper prefs;

    public PreferencesWrapper(Context context) {
        prefs = new PreferencesProviderWrapper(context);
    }

    public void resetAllDefaultValues() {
        for (String[] d : DEFAULTS) {
            String value = prefs.getPreferenceStringValue(d[0]);
            // A value of "  " counts as blank, so "rtrp" holding only spaces is reset to "4000".
            if (value == null || value.trim().length() == 0) prefs.setPreferenceStringValue(d[0], d[1]);
        }
    }
}
