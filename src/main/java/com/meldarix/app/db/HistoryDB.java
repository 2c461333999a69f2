/*
 * Keeps a per-number history in a database file named by the subclass, each file holding one table
 * of the same layout. addRow writes the rows. They are read back either as a summary with one row
 * per number or as one number's full thread, always as Strings. Times are stored as millisecond
 * text and cast back to integers wherever they are sorted.
 */
package com.meldarix.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * A history kept per phone number, in its own database file: rows of number, time in ms, text
 * (a message, or a call's duration in seconds) and type.
 */
public class HistoryDB extends SQLiteOpenHelper {

    /**
     * Every subclass's file uses this same table name.
     */
    public static final String TABLE = "database_table_im";

    public HistoryDB(Context context, String file) {
        super(context, file, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // None of the methods here fill table_row_user_id.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, table_row_number TEXT,"
                + " table_row_time TEXT, table_row_message TEXT, table_row_type TEXT, table_row_user_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Only makes sure the file and table exist; every other method fetches its own connection.
     */
    public void open() {
        getWritableDatabase();
    }

    public void addRow(String table, ContentValues values) {
        getWritableDatabase().insert(table, null, values);
    }

    public void addRow(String number, long timeMs, String text, String type) {
        ContentValues values = new ContentValues();
        values.put("table_row_number", number);
        // Stored as decimal text, which is why the queries cast it back to an integer before
        // comparing.
        values.put("table_row_time", "" + timeMs);
        values.put("table_row_message", text);
        values.put("table_row_type", type);
        addRow(TABLE, values);
    }

    /** One row per number, newest first: id, number, newest time, its text, count. */
    public ArrayList<ArrayList<Object>> getAllcallbygroup() {
        // SQLite fills the bare id and table_row_message columns from the row that holds the MAX,
        // so each summary row shows its number's newest entry. The cast matters because, compared
        // as text, "999" sorts after "1000".
        return rows("SELECT id, table_row_number, MAX(CAST(table_row_time AS INTEGER)), table_row_message, COUNT(*)"
                + " FROM " + TABLE + " GROUP BY table_row_number ORDER BY 3 DESC", null);
    }

    /** The rows of one number, oldest first: id, number, time, text, type. */
    public ArrayList<ArrayList<Object>> getAllRowsAsArraysAllNums(String number) {
        // The number is bound as an argument and matched exactly; a number with no rows gives an
        // empty list.
        return rows("SELECT id, table_row_number, table_row_time, table_row_message, table_row_type FROM " + TABLE
                + " WHERE table_row_number = ? ORDER BY CAST(table_row_time AS INTEGER)", new String[]{number});
    }

    private ArrayList<ArrayList<Object>> rows(String sql, String[] args) {
        ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        while (c.moveToNext()) {
            ArrayList<Object> row = new ArrayList<Object>();
            // getString also turns the MAX and COUNT values into text, so callers parse counts and
            // times themselves.
            for (int i = 0; i < c.getColumnCount(); i++) row.add(c.getString(i));
            rows.add(row);
        }
        c.close();
        return rows;
    }

    /**
     * Deletes a whole thread, meaning every row of that number.
     */
    public void deleteRow(String number) {
        getWritableDatabase().delete(TABLE, "table_row_number = ?", new String[]{number});
    }

    public void deleteAllRows() {
        getWritableDatabase().delete(TABLE, null, null);
    }
}
