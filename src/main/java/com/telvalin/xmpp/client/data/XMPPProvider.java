/*
 * Implements query, insert, update and delete for the one table named in the constructor, on a
 * SQLite file holding both tables. Every write notifies the URI it was given, and query cursors
 * register on that URI, so observing screens refresh. The open helper is a static field that each
 * subclass's onCreate replaces with a new helper for the same xmpp.db file. getType answers null
 * for every URI.
 */
package com.telvalin.xmpp.client.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * The XMPP client's database, with its tables chats and roster, and what their two providers share.
 * Queries go through SQLiteQueryBuilder, which wraps the selection in parentheses.
 */
public abstract class XMPPProvider extends ContentProvider {

	/** The database, for the screens' own SQL; ChatProvider.mOpenHelper and RosterProvider.mOpenHelper. */
	public static SQLiteOpenHelper mOpenHelper;

	private final String table;

	protected XMPPProvider(String table) {
		this.table = table;
	}

	@Override
	public boolean onCreate() {
		// SQLite runs this schema only when xmpp.db does not exist yet. Because jid is UNIQUE ON
		// CONFLICT REPLACE, inserting an existing jid deletes the old roster row and adds a new
		// one with a new _id, so insert acts as an upsert.
		mOpenHelper = new SQLiteOpenHelper(getContext(), "xmpp.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// isloading is the flag Splash resets
				db.execSQL("CREATE TABLE chats (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT, message TEXT,"
						+ " date INTEGER, from_me INTEGER DEFAULT 0, read INTEGER DEFAULT 0, isloading TEXT)");
				// status_mode is a StatusMode ordinal
				db.execSQL("CREATE TABLE roster (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " jid TEXT UNIQUE ON CONFLICT REPLACE, alias TEXT, status_mode INTEGER,"
						+ " status_message TEXT, roster_group TEXT DEFAULT '')");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The URI serves only for notification, so any URI reaches this provider's single table.
		return query(uri, table, null, projection, selection, selectionArgs, sortOrder);
	}

	protected Cursor query(Uri uri, String tables, String groupBy, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(tables);
		// A null groupBy gives plain rows, while RosterProvider passes roster_group to get one row
		// per group.
		Cursor c = qb.query(mOpenHelper.getReadableDatabase(), projection, selection, selectionArgs, groupBy, null,
				sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mOpenHelper.getWritableDatabase().insert(table, null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		// Returns the given URI with the new row id appended, for example .../chats/42 for row 42.
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return changed(uri, mOpenHelper.getWritableDatabase().update(table, values, selection, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return changed(uri, mOpenHelper.getWritableDatabase().delete(table, selection, selectionArgs));
	}

	/** Tells the observers when rows changed, so a screen that marks rows read on a change stops there. */
	private int changed(Uri uri, int rows) {
		// For example, an update that matches 0 rows returns 0 and sends no notification.
		if (rows > 0)
			getContext().getContentResolver().notifyChange(uri, null);
		return rows;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
