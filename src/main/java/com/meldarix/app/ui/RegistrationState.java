/*
 * A TextView that shows the "reg_status" preference, or "Not Registered" while it is unset, and
 * rewrites itself whenever that key changes.
 */
package com.meldarix.app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.TextView;

/** Shows the SIP registration state, the pref "reg_status", and follows its changes. */
public class RegistrationState extends TextView implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static TextView textView;
    private final SharedPreferences prefs;

    public RegistrationState(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Each new instance replaces this static reference, so it points to the most recently
        // constructed view.
        textView = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.registerOnSharedPreferenceChangeListener(this);
        show();
    }

    // called on the main thread
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes to any other key leave the text as it is.
        if ("reg_status".equals(key)) show();
    }

    private void show() {
        setText(prefs.getString("reg_status", "Not Registered"));
    }
}
