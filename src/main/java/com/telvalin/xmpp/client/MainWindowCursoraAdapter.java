/*
 * Lets SimpleCursorAdapter bind the from/to columns first, then overwrites the row's views using
 * the cursor's "jid" column and the four maps keyed by that Jabber ID. The maps are read at bind
 * time, so a refilled map shows on the next bind without a new adapter.
 */
package com.telvalin.xmpp.client;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldarix.app.R;
import com.telvalin.xmpp.client.chat.ChatWindow;
import com.telvalin.xmpp.client.util.StatusMode;

import java.util.HashMap;

/**
 * The chats list, a row a Jabber ID: its user part, last message and date, unread count and status.
 * roster_screenname holds the Jabber ID itself, which MainWindow opens on a tap and deletes on a long
 * press. The maps are MainWindow's, refilled before each new cursor.
 */
public class MainWindowCursoraAdapter extends SimpleCursorAdapter {

	private final HashMap<String, String> mMessages, mDates, mStatus;
	private final HashMap<String, Integer> mUnread;

	public MainWindowCursoraAdapter(Context context, int layout, Cursor c, String[] from, int[] to,
			HashMap<String, String> messages, HashMap<String, String> dates, HashMap<String, Integer> unread,
			HashMap<String, String> status) {
		super(context, layout, c, from, to, 0);
		mMessages = messages;
		mDates = dates;
		mUnread = unread;
		mStatus = status;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		String jid = cursor.getString(cursor.getColumnIndex("jid"));
		((TextView) view.findViewById(R.id.roster_screenname)).setText(jid);
		((TextView) view.findViewById(R.id.roster_screenname_contact)).setText(jid.split("@")[0]);
		((TextView) view.findViewById(R.id.roster_screen_message)).setText(mMessages.get(jid));
		String date = mDates.get(jid);
		((TextView) view.findViewById(R.id.roster_screen_date)).setText(date == null ? "" : ChatWindow.getDateString(Long.parseLong(date)));
		Integer unread = mUnread.get(jid);
		TextView unreadView = (TextView) view.findViewById(R.id.roster_unreadmsg_cnt);
		unreadView.setText(String.valueOf(unread));
		// The count is hidden when it is missing or zero; otherwise a missing count would show as
		// "null".
		unreadView.setVisibility(unread != null && unread > 0 ? View.VISIBLE : View.GONE);
		String status = mStatus.get(jid);
		((ImageView) view.findViewById(R.id.roster_icon)).setImageResource(
				(status == null ? StatusMode.offline : StatusMode.values()[Integer.parseInt(status)]).getDrawableId());
	}
}
