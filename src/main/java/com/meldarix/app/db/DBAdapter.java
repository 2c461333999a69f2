package com.meldarix.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The app's database: SIP accounts, rates, and the numbers known to be app users. */
public class DBAdapter extends SQLiteOpenHelper {

    private SQLiteDatabase db;

    public DBAdapter(Context context) {
        super(context, "meldarix.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE accounts (id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                + " username TEXT, data TEXT, acc_id TEXT, reg_uri TEXT, realm TEXT, scheme TEXT,"
                + " rtp_port INTEGER, reg_timeout INTEGER, ka_interval INTEGER, datatype INTEGER,"
                + " transport INTEGER, proxy TEXT)");
        db.execSQL("CREATE TABLE rates (prefix TEXT, rate TEXT)");
        db.execSQL("CREATE TABLE voip_contacts (number TEXT, name TEXT, extra TEXT)");
        db.execSQL("CREATE TABLE native_numbers (number TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public DBAdapter open() {
        db = getWritableDatabase();
        return this;
    }
}
