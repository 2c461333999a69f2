/*
 * The base of the two-field dialogs: it builds a Jabber ID field and a second field whose hint the
 * subclass chooses. On OK it trims both, checks the Jabber ID with XMPPHelper, and calls the
 * subclass's ok.
 */
package com.telvalin.xmpp.client.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.meldarix.app.R;
import com.telvalin.xmpp.client.exceptions.VOXXMPPAdressMalformedException;
import com.telvalin.xmpp.client.util.XMPPHelper;

/** Asks for a Jabber ID and one more field; OK checks the Jabber ID and hands both on. */
abstract class JidDialog extends AlertDialog implements DialogInterface.OnClickListener {

	/**
	 * The fields are protected so subclasses can prefill them or change the input type, as
	 * AddRosterItemDialog and FirstStartDialog do.
	 */
	protected final EditText mJid, mSecond;

	JidDialog(Context context, int title, int secondHint) {
		super(context);
		LinearLayout fields = new LinearLayout(context);
		fields.setOrientation(LinearLayout.VERTICAL);
		mJid = new EditText(context);
		mJid.setHint(R.string.account_jabberID);
		fields.addView(mJid);
		mSecond = new EditText(context);
		mSecond.setHint(secondHint);
		fields.addView(mSecond);
		setTitle(title);
		setView(fields);
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			// ok receives the value verifyJabberID returns, not the raw text. A malformed ID skips
			// ok and shows the exception's message instead.
			ok(XMPPHelper.verifyJabberID(mJid.getText().toString().trim()), mSecond.getText().toString().trim());
		} catch (VOXXMPPAdressMalformedException e) {
			Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	abstract void ok(String jid, String second);
}
