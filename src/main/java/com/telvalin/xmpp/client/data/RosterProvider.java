/*
 * Serves the roster table through XMPPProvider and adds one extra query: GROUPS_URI returns the
 * roster rows grouped by roster_group.
 */
package com.telvalin.xmpp.client.data;

import android.database.Cursor;
import android.net.Uri;

/**
 * The roster, one row a contact: jid, alias, status_mode, status_message, roster_group. GROUPS_URI
 * answers one row a group, the outer table named main_result for the screens' member counts.
 */
public class RosterProvider extends XMPPProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.telvalin.xmpp.client.provider.Roster/roster");
	public static final Uri GROUPS_URI = Uri.parse("content://com.telvalin.xmpp.client.provider.Roster/groups");

	public RosterProvider() {
		super("roster");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The grouped cursor is registered on CONTENT_URI, so a group list refreshes on any roster
		// change. The main_result alias lets a projection or selection name the outer table's
		// columns.
		if (uri.equals(GROUPS_URI))
			return query(CONTENT_URI, "roster main_result", "roster_group", projection, selection, selectionArgs, sortOrder);
		return super.query(uri, projection, selection, selectionArgs, sortOrder);
	}
}
