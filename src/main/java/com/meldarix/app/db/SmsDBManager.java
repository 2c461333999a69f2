/*
 * Keeps SMS history in sms.db in HistoryDB's shared table layout.
 */
package com.meldarix.app.db;

import android.content.Context;

/** The SMS sent through the provider, per number. */
public class SmsDBManager extends HistoryDB {

    public SmsDBManager(Context context) {
        super(context, "sms.db");
    }
}
