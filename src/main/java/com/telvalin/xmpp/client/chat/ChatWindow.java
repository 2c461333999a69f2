/*
 * Shows one conversation stored in ChatProvider and sends new messages through the bound
 * XMPPService. Between onResume and onPause it observes the chats URI and stays bound to the
 * service. Every change reruns showMessages, which marks this contact's incoming rows read and
 * swaps in a fresh cursor. Sending goes through the service adapter only after binding has
 * delivered it and the service reports being logged in.
 */
package com.telvalin.xmpp.client.chat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.meldarix.app.R;
import com.telvalin.xmpp.client.XMPPRosterServiceAdapter;
import com.telvalin.xmpp.client.data.ChatProvider;
import com.telvalin.xmpp.client.service.IXMPPRosterService;
import com.telvalin.xmpp.client.service.XMPPService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One chat: the messages with the Jabber ID in the intent's data, oldest first, marked read while
 * shown, and a box to send a new one (prefilled with INTENT_EXTRA_MESSAGE).
 */
public class ChatWindow extends Activity {

	public static final String INTENT_EXTRA_USERNAME = "com.telvalin.xmpp.client.chat.username";
	public static final String INTENT_EXTRA_MESSAGE = "com.telvalin.xmpp.client.chat.message";
	/**
	 * SimpleCursorAdapter needs the _id column, and the view binder reads from_me without showing
	 * it.
	 */
	private static final String[] PROJECTION = { "_id", "message", "date", "from_me" };

	private String mJid;
	private String mUserName;
	private EditText mInput;
	private SimpleCursorAdapter mAdapter;
	private XMPPRosterServiceAdapter mServiceAdapter;

	/**
	 * The Handler is created on the main thread during construction, so onChange runs there and
	 * may touch the adapter.
	 */
	private final ContentObserver mChatObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			showMessages();
		}
	};

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// mServiceAdapter stays null until binding completes, which is why sendMessage checks
			// it.
			mServiceAdapter = new XMPPRosterServiceAdapter(IXMPPRosterService.Stub.asInterface(service));
		}

		public void onServiceDisconnected(ComponentName name) {
			mServiceAdapter = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		// The intent's data string is used as is, both for the jid column filter and as the
		// recipient of sent messages.
		mJid = getIntent().getDataString();
		mUserName = getIntent().getStringExtra(INTENT_EXTRA_USERNAME);
		((TextView) findViewById(R.id.chat_title)).setText(mUserName);
		mInput = (EditText) findViewById(R.id.chat_input);
		mInput.setText(getIntent().getStringExtra(INTENT_EXTRA_MESSAGE));
		mAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
				new String[] { "message", "date" }, new int[] { android.R.id.text1, android.R.id.text2 }, 0);
		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor cursor, int column) {
				// Only the date column is customised; returning false lets the adapter bind the
				// message text itself.
				if (!cursor.getColumnName(column).equals("date"))
					return false;
				// A from_me value of 1 labels the line with the chat_me string, and any other
				// value with the contact's name. The result is the label, a comma, and the
				// formatted date.
				String who = cursor.getInt(cursor.getColumnIndex("from_me")) == 1 ? getString(R.string.chat_me) : mUserName;
				((TextView) view).setText(who + ", " + getDateString(cursor.getLong(column)));
				return true;
			}
		});
		((ListView) findViewById(R.id.chat_list)).setAdapter(mAdapter);
		findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendMessage();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With true, the observer also fires for URIs below the chats URI, such as the row URIs
		// that insert returns.
		getContentResolver().registerContentObserver(ChatProvider.CONTENT_URI, true, mChatObserver);
		bindService(new Intent(this, XMPPService.class).setAction("com.telvalin.xmpp.client.XMPPSERVICE"),
				mServiceConnection, BIND_AUTO_CREATE);
		// The list reloads on every resume because changes made while paused were not observed.
		showMessages();
	}

	@Override
	protected void onPause() {
		super.onPause();
		getContentResolver().unregisterContentObserver(mChatObserver);
		unbindService(mServiceConnection);
	}

	/** Marks the received messages read and shows the chat. */
	private void showMessages() {
		ContentValues read = new ContentValues();
		read.put("read", 1);
		// Marking read comes first. When rows change, the provider notifies, the observer calls
		// showMessages again, and that second update matches 0 rows, so no further notification
		// follows and the loop ends.
		getContentResolver().update(ChatProvider.CONTENT_URI, read, "jid = ? AND from_me = 0 AND read = 0",
				new String[] { mJid });
		// changeCursor closes the previous cursor, and sorting by date lists the oldest message
		// first.
		mAdapter.changeCursor(getContentResolver().query(ChatProvider.CONTENT_URI, PROJECTION, "jid = ?",
				new String[] { mJid }, "date"));
	}

	private void sendMessage() {
		// Input made only of whitespace trims to empty, so nothing is sent.
		String message = mInput.getText().toString().trim();
		if (message.length() == 0)
			return;
		if (mServiceAdapter == null || !mServiceAdapter.isAuthenticated()) {
			Toast.makeText(this, R.string.Global_authenticate_first, Toast.LENGTH_SHORT).show();
			return;
		}
		// The service stores the message as sent and read before sending it, so the list refreshes
		// through the observer even if sending is skipped.
		mServiceAdapter.sendMessage(mJid, message);
		mInput.setText("");
	}

	/** The date and time of a message, as the chats list and this window show it. */
	public static String getDateString(long milliSeconds) {
		// A new formatter is built on each call, so this static method shares no SimpleDateFormat
		// state between callers.
		return new SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault()).format(new Date(milliSeconds));
	}
}
