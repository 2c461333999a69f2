/*
 * Creates the trust manager and the preference-backed settings object once per process, and lets
 * any Context reach them through the application context.
 */
package com.telvalin.xmpp.client;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.telvalin.xmpp.client.data.XMPPConfiguration;

import de.duenndns.ssl.MemorizingTrustManager;

/** The app's Application: holds the XMPP settings and the trust manager the screens bind to. */
public class XMPPApplication extends Application {

	public MemorizingTrustManager mMTM;
	private XMPPConfiguration mConfig;

	@Override
	public void onCreate() {
		super.onCreate();
		mMTM = new MemorizingTrustManager(this);
		mConfig = new XMPPConfiguration(PreferenceManager.getDefaultSharedPreferences(this));
	}

	public static XMPPApplication getApp(Context ctx) {
		// The cast holds only while the manifest names this class as the application.
		return (XMPPApplication) ctx.getApplicationContext();
	}

	public static XMPPConfiguration getConfig(Context ctx) {
		return getApp(ctx).mConfig;
	}
}
