/*
 * Serves the accounts table of DBAdapter's database to content resolvers. A URI of the form
 * accounts/N adds id=N to the caller's selection, and query, update and delete all share that
 * rule. query watches its URI for changes, while insert and update notify it.
 */
package com.meldarix.app.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/** The accounts provider behind SipProfile.ACCOUNT_URI and ACCOUNT_ID_URI_BASE. */
public class DBProvider extends ContentProvider {

    public static final String AUTHORITY = "com.meldarix.app.db";
    public static final String[] ACCOUNT_FULL_PROJECTION = {"id", "display_name", "username", "data",
            "acc_id", "reg_uri", "realm", "scheme", "rtp_port", "reg_timeout", "ka_interval", "datatype",
            "transport", "proxy"};

    private DBAdapter database;

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened on the first query or write.
        database = new DBAdapter(getContext());
        return true;
    }

    /** accounts/N narrows the selection to that account's row. */
    private static String where(Uri uri, String selection) {
        // The bare "accounts" path has one segment and keeps the selection unchanged. For example,
        // accounts/7 with "username=?" gives "id=7 AND (username=?)". The last segment is parsed
        // as a long, so a non-numeric one throws NumberFormatException.
        if (uri.getPathSegments().size() < 2) return selection;
        String byId = "id=" + Long.parseLong(uri.getLastPathSegment());
        return selection == null ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = database.getReadableDatabase().query("accounts", projection, where(uri, selection),
                selectionArgs, null, null, sortOrder);
        // Lets this cursor hear the notifyChange calls that insert and update make on the same
        // URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = database.getWritableDatabase().insert("accounts", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        // SQLite's insert gives -1 when the row fails, so the result then ends in /-1. Otherwise
        // ACCOUNT_URI gives, for example, accounts/5.
        return Uri.withAppendedPath(uri, "" + id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int n = database.getWritableDatabase().update("accounts", values, where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return database.getWritableDatabase().delete("accounts", where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.item/vnd.meldarix.account";
    }
}
