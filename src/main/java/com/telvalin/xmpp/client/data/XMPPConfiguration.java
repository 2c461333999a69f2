/*
 * Keeps public fields that mirror the default preferences, reloading all of them on every
 * preference change through the listener registered in the constructor. A change to a key starting
 * with account_ sets reconnect_required, and one starting with status_ sets presence_required.
 * XMPPService clears the first after logging in and the second after sending its presence.
 */
package com.telvalin.xmpp.client.data;

import android.content.SharedPreferences;

/**
 * The XMPP settings, read from the default preferences and kept up to date as they change, so the
 * screens and the service always see the saved values.
 */
public class XMPPConfiguration implements SharedPreferences.OnSharedPreferenceChangeListener {

	public String jabberID, password, resource, theme, statusMode, statusMessage;
	public String[] statusMessageHistory;
	public int port;
	public boolean jid_configured, showOffline, enableGroups, reportCrash;
	/** Set when the account changed, until the service logs in again. */
	public boolean reconnect_required;
	/** Set when the status changed, until the service sends it. */
	public boolean presence_required;

	private final SharedPreferences prefs;

	public XMPPConfiguration(SharedPreferences prefs) {
		this.prefs = prefs;
		// SharedPreferences holds listeners weakly, so updates keep arriving only while this
		// object stays referenced, here by XMPPApplication.
		prefs.registerOnSharedPreferenceChangeListener(this);
		load();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The key can be null when preferences are cleared; the null checks skip both flags but
		// still reload.
		if (key != null && key.startsWith("account_"))
			reconnect_required = true;
		if (key != null && key.startsWith("status_"))
			presence_required = true;
		load();
	}

	private void load() {
		jabberID = prefs.getString("account_jabberID", "");
		password = prefs.getString("account_jabberPW", "");
		resource = prefs.getString("account_resource", "");
		try {
			// The port is stored as a string, so a non-numeric value falls back to 5222.
			port = Integer.parseInt(prefs.getString("account_port", "5222"));
		} catch (NumberFormatException e) {
			port = 5222;
		}
		// This only checks for an @ sign: user@host passes and user alone does not, which makes
		// doConnect skip connecting.
		jid_configured = jabberID.contains("@");
		theme = prefs.getString("theme", "light");
		statusMode = prefs.getString("status_mode", "available");
		statusMessage = prefs.getString("status_message", "");
		statusMessageHistory = prefs.getString("status_message_history", statusMessage).split("\u001e");
		showOffline = prefs.getBoolean("showOffline", true);
		enableGroups = prefs.getBoolean("enableGroups", true);
		reportCrash = prefs.getBoolean("reportcrash", false);
	}

	/** The style of the chosen theme. */
	public int getTheme() {
		// Any theme value other than dark selects the light style.
		return theme.equals("dark") ? android.R.style.Theme_Holo_NoActionBar : android.R.style.Theme_Holo_Light_NoActionBar;
	}
}
