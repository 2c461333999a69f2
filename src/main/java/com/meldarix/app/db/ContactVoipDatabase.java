package com.meldarix.app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/** The phone numbers that the provider said are app users. */
public class ContactVoipDatabase {

    private final SQLiteDatabase db;

    public ContactVoipDatabase(Context context) {
        db = new DBAdapter(context).getWritableDatabase();
    }

    public ArrayList<String> getDBPhoneRecords() {
        ArrayList<String> numbers = new ArrayList<String>();
        Cursor c = db.rawQuery("SELECT number FROM voip_contacts", null);
        while (c.moveToNext()) numbers.add(c.getString(0));
        c.close();
        return numbers;
    }

    public void deleteRows(String number) {
        db.delete("voip_contacts", "number = ?", new String[]{number});
    }
}
