package com.meldarix.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/** The call log: one row a call, type 1 incoming, 2 outgoing, 3 missed. */
public class CallLogsDBManager {

    private final DBAdapter adapter;
    private SQLiteDatabase db;

    public CallLogsDBManager(Context context) {
        adapter = new DBAdapter(context);
    }

    public CallLogsDBManager open() {
        db = adapter.getWritableDatabase();
        return this;
    }

    public void close() {
        adapter.close();
    }

    public void addRow(String number, long startMs, long durationSeconds, int type) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("time", startMs);
        values.put("duration", durationSeconds);
        values.put("type", type);
        db.insert("call_logs", null, values);
    }
}
