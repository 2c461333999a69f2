/*
 * Prefills a JidDialog with a Jabber ID. On OK, it asks the service to add the verified contact
 * under the typed alias with no group, which also requests its presence.
 */
package com.telvalin.xmpp.client.dialogs;

import com.meldarix.app.R;
import com.telvalin.xmpp.client.MainWindow;
import com.telvalin.xmpp.client.XMPPRosterServiceAdapter;

/** Adds a contact by Jabber ID and name to the roster, asking for its presence. */
public class AddRosterItemDialog extends JidDialog {

	private final XMPPRosterServiceAdapter serviceAdapter;

	public AddRosterItemDialog(MainWindow mainWindow, XMPPRosterServiceAdapter serviceAdapter, String jid) {
		super(mainWindow, R.string.Menu_addFriend, R.string.add_friend_alias);
		this.serviceAdapter = serviceAdapter;
		mJid.setText(jid);
	}

	@Override
	void ok(String jid, String alias) {
		// An empty alias falls back to the Jabber ID itself.
		serviceAdapter.tryToAddRosterEntry(jid, alias.length() == 0 ? jid : alias, "");
	}
}
