/*
 * Reuses JidDialog with the second field as a masked password. OK saves both values under the
 * account_ keys and starts the connection.
 */
package com.telvalin.xmpp.client.dialogs;

import android.preference.PreferenceManager;
import android.text.InputType;

import com.meldarix.app.R;
import com.telvalin.xmpp.client.MainWindow;
import com.telvalin.xmpp.client.XMPPRosterServiceAdapter;

/** Asks for the XMPP account when none is saved, saves it and connects. */
public class FirstStartDialog extends JidDialog {

	private final MainWindow mainWindow;

	public FirstStartDialog(MainWindow mainWindow, XMPPRosterServiceAdapter serviceAdapter) {
		super(mainWindow, R.string.first_start_title, R.string.account_jabberPW);
		this.mainWindow = mainWindow;
		mSecond.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}

	@Override
	void ok(String jid, String password) {
		// commit writes before returning, so the new account is saved when startConnection runs,
		// and the account_ keys set reconnect_required.
		PreferenceManager.getDefaultSharedPreferences(mainWindow).edit().putString("account_jabberID", jid)
				.putString("account_jabberPW", password).commit();
		mainWindow.startConnection(false);
	}
}
