/*
 * Displays the preference screen inflated from R.layout.accountprefs, storing into the default
 * preferences that XMPPConfiguration reads.
 */
package com.telvalin.xmpp.client.preferences;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.meldarix.app.R;

/** The XMPP account: Jabber ID, password, resource and port. */
public class AccountPrefs extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.accountprefs);
	}
}
