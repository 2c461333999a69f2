package com.meldarix.app.db;

import android.content.ContentValues;
import android.content.Context;

/** The call log: one row a call (time in ms, duration in seconds), type 1 incoming, 2 outgoing, 3 missed. */
public class CallLogsDBManager extends HistoryDB {

    public CallLogsDBManager(Context context) {
        super(context, "calllogs.db");
    }

    public void addRow(String number, long startMs, long durationSeconds, int type) {
        ContentValues values = new ContentValues();
        values.put("table_row_number", number);
        values.put("table_row_time", "" + startMs);
        values.put("table_row_message", "" + durationSeconds);
        values.put("table_row_type", "" + type);
        addRow(TABLE, values);
    }
}
