/*
 * Keeps instant messages in im.db using HistoryDB's table; SipService writes both directions.
 */
package com.meldarix.app.db;

import android.content.Context;

/** The SIP instant messages, per number (type 1 incoming, 6 outgoing). */
public class IMDatabase extends HistoryDB {

    public IMDatabase(Context context) {
        super(context, "im.db");
    }
}
