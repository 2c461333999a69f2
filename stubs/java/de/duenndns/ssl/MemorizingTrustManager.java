package de.duenndns.ssl;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for MemorizingTrustManager, which Maven does not serve: only the members this app calls.
 * The real one asks the user, over the bound activity, about certificates it does not know; the XMPP
 * connection here runs without TLS, so this one has nothing to ask.
 */
public class MemorizingTrustManager {

	/**
	 * The context is ignored, and unlike the library class this one implements no
	 * X509TrustManager.
	 */
	public MemorizingTrustManager(Context context) {
	}

	public void bindDisplayActivity(Activity activity) {
	}

	public void unbindDisplayActivity(Activity activity) {
	}
}
