/*
 * Displays the preference screen inflated from R.layout.mainprefs, storing into the default
 * preferences that XMPPConfiguration watches and reloads.
 */
package com.telvalin.xmpp.client.preferences;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.meldarix.app.R;

/** The XMPP client's settings: theme, offline contacts, groups, connection at start, crash reports. */
public class MainPrefs extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.mainprefs);
	}
}
