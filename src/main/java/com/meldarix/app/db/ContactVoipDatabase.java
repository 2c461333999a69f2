/*
 * Reads and writes two tables of DBAdapter's database: voip_contacts, which holds numbers with
 * names, and native_numbers, which holds plain numbers. One connection is opened in the
 * constructor and shared by every method.
 */
package com.meldarix.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/** The phone numbers that the provider said are app users. */
public class ContactVoipDatabase {

    private final SQLiteDatabase db;

    public ContactVoipDatabase(Context context) {
        // The first getWritableDatabase on a new file creates the tables through
        // DBAdapter.onCreate.
        db = new DBAdapter(context).getWritableDatabase();
    }

    public ArrayList<String> getDBPhoneRecords() {
        return numbers("voip_contacts");
    }

    /** The device numbers already sent to the provider's CONTACTSTATUS. */
    public ArrayList<String> getNativeDBPhoneRecords() {
        return numbers("native_numbers");
    }

    /**
     * Returns every value of the number column in the table's stored order, or an empty list for
     * an empty table.
     */
    private ArrayList<String> numbers(String table) {
        ArrayList<String> numbers = new ArrayList<String>();
        Cursor c = db.query(table, new String[]{"number"}, null, null, null, null, null);
        while (c.moveToNext()) numbers.add(c.getString(0));
        c.close();
        return numbers;
    }

    /**
     * Neither table has a key or unique column, so adding the same number twice stores it twice.
     */
    public void addNativePhnum(String number) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        db.insert("native_numbers", null, values);
    }

    public void addRow(String number, String name, String extra) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("name", name);
        values.put("extra", extra);
        db.insert("voip_contacts", null, values);
    }

    /** The app users, by name: number, name. */
    public ArrayList<ArrayList<Object>> getAllRowsAsArrays() {
        ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
        // Sorted by name in SQLite's default text order, which is case-sensitive.
        Cursor c = db.query("voip_contacts", new String[]{"number", "name"}, null, null, null, null, "name");
        while (c.moveToNext()) {
            ArrayList<Object> row = new ArrayList<Object>();
            row.add(c.getString(0));
            row.add(c.getString(1));
            rows.add(row);
        }
        c.close();
        return rows;
    }

    public void deleteRows(String number) {
        // Deletes every row with exactly that number; when none match, nothing is deleted and no
        // error is raised.
        db.delete("voip_contacts", "number = ?", new String[]{number});
    }
}
