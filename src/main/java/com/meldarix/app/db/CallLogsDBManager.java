/*
 * Keeps the call log in calllogs.db, in HistoryDB's table. The duration in seconds goes in the
 * text column, and the type is stored as its decimal text.
 */
package com.meldarix.app.db;

import android.content.Context;

/** The call log: one row a call (time in ms, duration in seconds), type 1 incoming, 2 outgoing, 3 missed. */
public class CallLogsDBManager extends HistoryDB {

    public CallLogsDBManager(Context context) {
        super(context, "calllogs.db");
    }

    public void addRow(String number, long startMs, long durationSeconds, int type) {
        addRow(number, startMs, "" + durationSeconds, "" + type);
    }
}
