/*
 * Holds one row of the accounts table as public fields. getProfileFromDbId reads the row through
 * the DBProvider content URIs, and getDbContentValues turns the fields back into values for insert
 * or update. The proxy column stores the proxies array joined with "|"; the two methods split and
 * join it the same way.
 */
package com.meldarix.app.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.meldarix.app.db.DBProvider;

/** The SIP account as stored by the accounts provider. */
public class SipProfile {

    /**
     * ACCOUNT_URI addresses the whole table. The base with the trailing slash gets an account id
     * appended, and DBProvider then narrows the query to that row.
     */
    public static final Uri ACCOUNT_URI = Uri.parse("content://" + DBProvider.AUTHORITY + "/accounts");
    public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://" + DBProvider.AUTHORITY + "/accounts/");

    /**
     * -1 marks a profile that was not read from the database. getDbContentValues leaves the id out
     * then, so an insert gets a new AUTOINCREMENT id.
     */
    public long id = -1;
    public String display_name, username, data, acc_id, reg_uri, realm, scheme;
    public int rtp_port, reg_timeout, ka_interval, datatype, transport;
    public String[] proxies;

    /** The stored profile, or a blank one with id -1 when none is stored. */
    public static SipProfile getProfileFromDbId(Context ctx, long accountId, String[] projection) {
        SipProfile profile = new SipProfile();
        // Querying accounts/N returns at most that one row, so moveToFirst is enough. Columns are
        // looked up by name, so the projection must contain all of them, as
        // DBProvider.ACCOUNT_FULL_PROJECTION does.
        Cursor c = ctx.getContentResolver().query(
                Uri.withAppendedPath(ACCOUNT_ID_URI_BASE, "" + accountId), projection, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                profile.id = c.getLong(c.getColumnIndex("id"));
                profile.display_name = c.getString(c.getColumnIndex("display_name"));
                profile.username = c.getString(c.getColumnIndex("username"));
                profile.data = c.getString(c.getColumnIndex("data"));
                profile.acc_id = c.getString(c.getColumnIndex("acc_id"));
                profile.reg_uri = c.getString(c.getColumnIndex("reg_uri"));
                profile.realm = c.getString(c.getColumnIndex("realm"));
                profile.scheme = c.getString(c.getColumnIndex("scheme"));
                profile.rtp_port = c.getInt(c.getColumnIndex("rtp_port"));
                profile.reg_timeout = c.getInt(c.getColumnIndex("reg_timeout"));
                profile.ka_interval = c.getInt(c.getColumnIndex("ka_interval"));
                profile.datatype = c.getInt(c.getColumnIndex("datatype"));
                profile.transport = c.getInt(c.getColumnIndex("transport"));
                String proxy = c.getString(c.getColumnIndex("proxy"));
                // A null column leaves proxies null, which SipService takes as routing through the
                // registrar. "a|b" gives {"a","b"}; the pipe is escaped because split takes a
                // regular expression.
                profile.proxies = proxy == null ? null : proxy.split("\\|");
            }
            c.close();
        }
        return profile;
    }

    public String getSipUserName() {
        return username;
    }

    /** The domain of the account's address: acc_id is "name <sip:user@domain>". */
    public String getSipDomain() {
        return acc_id.substring(acc_id.indexOf('@') + 1).replace(">", "").trim();
    }

    public ContentValues getDbContentValues() {
        ContentValues values = new ContentValues();
        if (id != -1) values.put("id", id);
        values.put("display_name", display_name);
        values.put("username", username);
        values.put("data", data);
        values.put("acc_id", acc_id);
        values.put("reg_uri", reg_uri);
        values.put("realm", realm);
        values.put("scheme", scheme);
        values.put("rtp_port", rtp_port);
        values.put("reg_timeout", reg_timeout);
        values.put("ka_interval", ka_interval);
        values.put("datatype", datatype);
        values.put("transport", transport);
        values.put("proxy", proxies == null ? null : String.join("|", proxies));
        return values;
    }
}
