/*
 * Implements the platform contacts provider on an in-memory SQLite database for the host. insert
 * on raw_contacts makes an empty contact row, and data inserts add name and phone rows and update
 * that contact's display_name and has_phone_number. Queries go to views that reshape the two
 * tables into the columns ContactsContract callers ask for. Every change sends one notice on
 * Contacts.CONTENT_URI, and a batch holds its notices back and sends a single one at its end.
 */
package com.meldarix.app.host;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;

/**
 * The phone's contacts provider, which Robolectric lacks: the host's part, for the start command
 * and the tests. Answers the ContactsContract queries the app makes.
 *
 * One raw contact per contact (contact_id = raw_contact_id). Served: Contacts (list, /id, update
 * of starred), Phone.CONTENT_URI, PhoneLookup filter, RawContacts and Data inserts (also through
 * applyBatch). Photos are none: Contacts/id/photo answers null, as for a contact without one.
 */
public class PhoneContacts extends ContentProvider {

    /**
     * UriMatcher codes; any URI outside these six is answered with null or 0.
     */
    private static final int CONTACTS = 1, CONTACT = 2, PHONES = 3, LOOKUP = 4, RAW = 5, DATA = 6;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String a = ContactsContract.AUTHORITY;
        // "#" matches only a numeric segment and "*" matches any one segment, so the lookup route
        // carries the number itself as its last segment.
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACT);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "phone_lookup/*", LOOKUP);
        MATCHER.addURI(a, "raw_contacts", RAW);
        MATCHER.addURI(a, "data", DATA);
    }

    /** The number in column c with the usual punctuation removed, as SQL. */
    private static String digits(String c) {
        // Wraps the column in seven nested replace() calls, so a stored "+1 (555) 010-2030"
        // compares as "15550102030".
        for (String p : new String[] {" ", "-", "(", ")", "+", ".", "/"}) c = "replace(" + c + ",'" + p + "','')";
        return c;
    }

    /**
     * A null database name gives an in-memory database, so contacts last only as long as this
     * provider object.
     */
    private SQLiteDatabase db;
    /**
     * While set, changed() is silent, so applyBatch can send one notice for the whole batch.
     */
    private boolean inBatch;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                        + " starred INTEGER DEFAULT 0, has_phone_number INTEGER DEFAULT 0)");
                // data1 and data2 have no declared type, so names, numbers and type codes are all
                // kept as given.
                d.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " mimetype TEXT, data1, data2)");
                // Adds the columns contacts queries project: the lookup key is the id as text,
                // every contact is in a visible group, and photo_id is always null.
                d.execSQL("CREATE VIEW contacts_v AS SELECT _id, display_name, display_name AS display_name_primary,"
                        + " starred, has_phone_number, CAST(_id AS TEXT) AS lookup, CAST(1 AS INTEGER) AS in_visible_group,"
                        + " NULL AS photo_id FROM contacts");
                // raw_contact_id repeats contact_id because each contact has exactly one raw
                // contact; only phone rows pass the mimetype filter.
                d.execSQL("CREATE VIEW phones AS SELECT d._id, d.contact_id, d.contact_id AS raw_contact_id,"
                        + " d.mimetype, d.data1, d.data2, NULL AS data3, c.display_name, c.display_name_primary,"
                        + " c.starred, c.has_phone_number, c.lookup, c.in_visible_group, c.photo_id"
                        + " FROM data d JOIN contacts_v c ON c._id = d.contact_id WHERE d.mimetype = '"
                        + Phone.CONTENT_ITEM_TYPE + "'");
                // Renames phone columns to PhoneLookup's names; _id is the contact's id, so
                // several numbers of one contact give several rows.
                d.execSQL("CREATE VIEW lookup AS SELECT contact_id AS _id, display_name, display_name_primary, lookup,"
                        + " starred, has_phone_number, in_visible_group, photo_id, data1 AS number,"
                        + " data1 AS normalized_number, data2 AS type, data3 AS label FROM phones");
            }

            // The database is in memory and stays at version 1, so there is nothing to upgrade.
            @Override
            public void onUpgrade(SQLiteDatabase d, int from, int to) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String table;
        switch (MATCHER.match(uri)) {
            case CONTACTS: table = "contacts_v"; break;
            case CONTACT:
                table = "contacts_v";
                // The id from the URI is ANDed onto any caller selection.
                selection = and(selection, "_id = " + ContentUris.parseId(uri));
                break;
            case PHONES: table = "phones"; break;
            case LOOKUP:
                table = "lookup";
                // n is the looked-up number as given and d is only its digits.
                String n = uri.getLastPathSegment(), d = n.replaceAll("\\D", "");
                // For "+1 555-0102" this gives number = '+1 555-0102' OR digits(number) =
                // '15550102'; d holds only digits, so it can be inlined, while n is escaped. With
                // no digits at all, only the exact match is tried.
                selection = and(selection, "(number = " + DatabaseUtils.sqlEscapeString(n)
                        + (d.isEmpty() ? "" : " OR " + digits("number") + " = '" + d + "'") + ")");
                break;
            default: return null;
        }
        // LOCALIZED is Android's own collation; NOCASE gives the same order for plain names.
        if (sortOrder != null) sortOrder = sortOrder.replaceAll("(?i)COLLATE\\s+LOCALIZED", "COLLATE NOCASE");
        // Projection columns go straight to SQLite, so each one must exist in the chosen view.
        Cursor c = db.query(table, projection, selection, args, null, null, sortOrder);
        // The cursor listens on the URI it was queried with, so it is told of changes to that URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    private static String and(String selection, String clause) {
        // and("starred = 1", "_id = 5") gives "(starred = 1) AND _id = 5"; a null or empty
        // selection gives the clause alone.
        return selection == null || selection.isEmpty() ? clause : "(" + selection + ") AND " + clause;
    }

    @Override
    public Uri insert(Uri uri, ContentValues v) {
        long id;
        switch (MATCHER.match(uri)) {
            case RAW:
                // SQLite cannot insert a row with no columns, so display_name is written as null;
                // the new row id becomes both the raw contact id and the contact id.
                id = db.insert("contacts", "display_name", new ContentValues());
                break;
            case DATA:
                Long contact = v.getAsLong(Data.RAW_CONTACT_ID);
                String mime = v.getAsString(Data.MIMETYPE);
                // Without both values the data row could not be tied to a contact or filtered by
                // kind.
                if (contact == null || mime == null) throw new IllegalArgumentException("raw_contact_id and mimetype needed");
                ContentValues d = new ContentValues();
                d.put("contact_id", contact);
                d.put("mimetype", mime);
                // StructuredName.DISPLAY_NAME and Phone.NUMBER are both data1, and Phone.TYPE is
                // data2, so these two columns hold every kind the app writes.
                String data1 = v.getAsString(Data.DATA1);
                d.put("data1", data1);
                d.put("data2", v.getAsString(Data.DATA2));
                id = db.insert("data", null, d);
                ContentValues cv = new ContentValues();
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) cv.put("display_name", data1);
                if (Phone.CONTENT_ITEM_TYPE.equals(mime)) cv.put("has_phone_number", 1);
                // Only a name or phone row touches the contact; other mimetypes are stored without
                // updating it.
                if (cv.size() > 0) db.update("contacts", cv, "_id = " + contact, null);
                break;
            default: return null;
        }
        changed();
        // db.insert returns -1 on failure, which the caller sees as a null URI.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues v, String selection, String[] args) {
        int match = MATCHER.match(uri);
        // A contact URI narrows the update to that id; the list URI uses the caller's selection as
        // it is; any other URI changes nothing.
        if (match == CONTACT) selection = and(selection, "_id = " + ContentUris.parseId(uri));
        else if (match != CONTACTS) return 0;
        ContentValues c = new ContentValues();
        // Only starred and display_name are copied, so other keys are ignored, and with neither
        // present nothing is written and 0 is returned.
        for (String k : new String[] {Contacts.STARRED, Contacts.DISPLAY_NAME}) {
            if (v.containsKey(k)) c.put(k, v.getAsString(k));
        }
        int n = c.size() == 0 ? 0 : db.update("contacts", c, selection, args);
        if (n > 0) changed();
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS: return Contacts.CONTENT_TYPE;
            case CONTACT: return Contacts.CONTENT_ITEM_TYPE;
            case PHONES: return Phone.CONTENT_TYPE;
            default: return null;
        }
    }

    /** One transaction and one change notice per batch, as the phone's provider does. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> ops) throws OperationApplicationException {
        // super.applyBatch runs each operation through this provider's own insert and update, so
        // all of them share this transaction.
        db.beginTransaction();
        inBatch = true;
        try {
            ContentProviderResult[] r = super.applyBatch(ops);
            // Marked successful only if every operation returned; after a throw, endTransaction
            // rolls the whole batch back.
            db.setTransactionSuccessful();
            return r;
        } finally {
            db.endTransaction();
            inBatch = false;
            // Runs after inBatch is cleared, so a single notice goes out even when the batch
            // failed.
            changed();
        }
    }

    private void changed() {
        // Always notifies the contacts list URI, whatever table changed.
        if (!inBatch) getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
    }

    /** For tests: adds a contact through the resolver, as an app would; returns its id. */
    public static long add(Context ctx, String name, String... numbers) {
        // Goes through the resolver rather than the database, so each insert sends its own notice
        // and runs the same rules the app relies on.
        android.content.ContentResolver r = ctx.getContentResolver();
        // The returned URI ends with the new id, which is both the raw contact id and the contact
        // id.
        long id = ContentUris.parseId(r.insert(RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, id);
        v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        v.put(StructuredName.DISPLAY_NAME, name);
        r.insert(Data.CONTENT_URI, v);
        // One data row per number, each typed as mobile; with no numbers the contact keeps
        // has_phone_number 0.
        for (String n : numbers) {
            v = new ContentValues();
            v.put(Data.RAW_CONTACT_ID, id);
            v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            v.put(Phone.NUMBER, n);
            v.put(Phone.TYPE, Phone.TYPE_MOBILE);
            r.insert(Data.CONTENT_URI, v);
        }
        return id;
    }
}
