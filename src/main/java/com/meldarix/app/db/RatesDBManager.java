/*
 * Keeps prefix and rate pairs in DBAdapter's rates table, and finds a dialed number's rate through
 * its longest matching prefix.
 */
package com.meldarix.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** The call rates per dialing prefix that the provider hands out. */
public class RatesDBManager {

    private final SQLiteDatabase db;

    public RatesDBManager(Context context) {
        db = new DBAdapter(context).getWritableDatabase();
    }

    public void deleteAll() {
        db.delete("rates", null, null);
    }

    /**
     * Adds a row without checking for an existing prefix; deleteAll first clears the table so a
     * whole new list can replace it.
     */
    public void addRow(String prefix, String rate) {
        ContentValues values = new ContentValues();
        values.put("prefix", prefix);
        values.put("rate", rate);
        db.insert("rates", null, values);
    }

    /** The rate of the longest stored prefix of number, or null when none matches. */
    public String getRate(String number) {
        // Each stored prefix becomes a LIKE pattern. With "44" and "447" stored, "447700" matches
        // both, and the longer "447" wins.
        Cursor c = db.rawQuery("SELECT rate FROM rates WHERE ? LIKE prefix || '%' ORDER BY length(prefix) DESC LIMIT 1",
                new String[]{number});
        String rate = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return rate;
    }
}
