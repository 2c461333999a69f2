/*
 * Robolectric tests for the Messages tab, which shows an IM list and an SMS list from two
 * HistoryDB-backed stores. Rows are seeded straight into those stores with row before registering,
 * so the lists already contain them when the tab first opens. The SMS path goes from the tab's add
 * button, through a contact or typed-number picker, to the SMSHistory thread, and send waits for
 * the provider's answer in a dialog. Other tests cover the long-press delete menu, reopening a
 * thread, rebinding recycled rows, and whether contact cursors handed to the main thread get
 * closed, which CountingContacts records.
 */
package com.meldarix.app.ui.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.meldarix.app.R;
import com.meldarix.app.api.SipProfile;
import com.meldarix.app.db.HistoryDB;
import com.meldarix.app.db.IMDatabase;
import com.meldarix.app.db.SmsDBManager;
import com.meldarix.app.host.AppHost;
import com.meldarix.app.host.PhoneContacts;
import com.meldarix.app.ui.AccountTest;
import com.meldarix.app.ui.HomeSIP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The Messages tab's IM and SMS lists, SMS through the provider, delete one or all. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * NUMBER is the SMS destination, used both as a contact's phone number and as a typed number.
     */
    static final String USER = "100101", NUMBER = "447700900123";

    /**
     * Adds one history row to either IM or SMS storage; both IMDatabase and SmsDBManager are
     * passed in here. The time is stored as a decimal string and the user id as empty.
     */
    static void row(HistoryDB db, String number, long time, String text, String type) {
        ContentValues v = new ContentValues();
        v.put("table_row_number", number);
        v.put("table_row_time", "" + time);
        v.put("table_row_message", text);
        v.put("table_row_type", type);
        v.put("table_row_user_id", "");
        db.addRow(HistoryDB.TABLE, v);
    }

    /** HomeSIP's Messages tab, on its SMS list if sms. */
    static MessagesActivity messagesTab(boolean sms) {
        // Tab 3 is Messages. Its IM list is the default, and the btn_sms click switches the same
        // list view to SMS.
        HomeSIP.getInstance().getTabHost().setCurrentTab(3);
        MessagesActivity tab = (MessagesActivity) HomeSIP.getInstance().getCurrentActivity();
        if (sms) tab.findViewById(R.id.btn_sms).performClick();
        return tab;
    }

    /**
     * populateItems makes the shadow list build child views from its adapter, so counts and clicks
     * work without a real layout pass.
     */
    static ListView list(Activity a, int id) {
        ListView lv = a.findViewById(id);
        shadowOf(lv).populateItems();
        return lv;
    }

    /**
     * Builds a fresh row view for a position, with no recycled view, for reading its texts or
     * passing to a click.
     */
    static View item(ListView lv, int position) {
        return lv.getAdapter().getView(position, null, lv);
    }

    /** From the SMS tab's add button to the SMS thread, by contact or by typed number, once registered. */
    static SMSHistory smsThread(AppHost host, MessagesActivity tab, String typed) {
        // The add button is used only after registration, since sending is checked against a
        // registered account.
        host.until("Registered", 10000, () -> "Registered".equals(PreferenceManager
                .getDefaultSharedPreferences(host.app).getString("reg_status", "")));
        tab.findViewById(R.id.add_msg).performClick();
        SMS_contact_message pick = host.await(SMS_contact_message.class, 5000);
        // A null number means picking the first contact from the sectioned list; otherwise the
        // number is typed into the picker and confirmed.
        if (typed == null) {
            ListView contacts = list(pick, R.id.section_list_view);
            contacts.performItemClick(item(contacts, 1), 1, 0); // row 0 is the letter's header
        } else {
            ((EditText) pick.findViewById(R.id.et_entered_num)).setText(typed);
            pick.findViewById(R.id.btn_select_num).performClick();
        }
        return host.await(SMSHistory.class, 5000);
    }

    /**
     * Sends the text and waits up to 10 s for a dialog containing the expected answer, success or
     * error.
     */
    static void send(AppHost host, SMSHistory sms, String text, String answer) {
        ((EditText) sms.findViewById(R.id.embedded_text_editor)).setText(text);
        sms.findViewById(R.id.send_button).performClick();
        host.until(answer, 10000, () -> String.valueOf(AppHost.dialogText()).contains(answer));
    }

    /**
     * The incoming IM is seeded before login. Its row shows the sender and the text, and tapping
     * it opens MessageHistory with the same text.
     */
    @Test
    public void incomingSipMessageIsListedAndOpensItsThread() {
        row(new IMDatabase(RuntimeEnvironment.getApplication()), "100102", 1_700_000_000_000L, "Hi from 100102", "1");
        AppHost host = AccountTest.register(USER, "secret100101");
        ListView lv = list(messagesTab(false), R.id.list_messages);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("[100102, Hi from 100102]", AppHost.texts(item(lv, 0)).toString());
        lv.performItemClick(item(lv, 0), 0, 0);
        MessageHistory thread = host.await(MessageHistory.class, 5000);
        assertTrue(AppHost.texts(thread.getListView()).contains("Hi from 100102"));
    }

    /**
     * The balance starts at 1.00, and the asserted 0.95 after one accepted message means it was
     * charged 0.05.
     */
    @Test
    public void acceptedSmsIsStoredListedAndTheBalanceShows() {
        AppHost.provider("POST", "/admin/balance", "username=" + USER + "&amount=1.00");
        AppHost host = AccountTest.register(USER, "secret100101");
        PhoneContacts.add(host.app, "Ann Lee", NUMBER);
        SMSHistory sms = smsThread(host, messagesTab(true), null);
        send(host, sms, "Hello by SMS", "Your Message Sent Successfully");
        // The provider's SMS log lists the sender, the destination and the text as tab-separated
        // fields.
        assertTrue(AppHost.provider("GET", "/admin/sms", null).contains(USER + "\t" + NUMBER + "\tHello by SMS"));
        // Column 4 of the newest stored row for NUMBER holds the type this app gives a sent SMS,
        // the same "6" used when seeding SMS rows.
        assertEquals("6", new SmsDBManager(host.app).getAllRowsAsArraysAllNums(NUMBER).get(0).get(4));
        assertTrue(AppHost.texts(sms.getListView()).contains("Hello by SMS"));
        // Polled because the balance is refreshed after the send and not with it.
        host.until("the balance", 5000, () -> AppHost.texts(sms.getWindow().getDecorView()).contains("0.95"));
    }

    /**
     * With a balance of 0 the provider refuses, and no row may be written locally for the number.
     */
    @Test
    public void refusedSmsShowsItsErrorAndIsNotStored() {
        AppHost.provider("POST", "/admin/balance", "username=" + USER + "&amount=0");
        AppHost host = AccountTest.register(USER, "secret100101");
        send(host, smsThread(host, messagesTab(true), NUMBER), "No credit", "Insufficient balance");
        assertTrue(new SmsDBManager(host.app).getAllRowsAsArraysAllNums(NUMBER).isEmpty());
    }

    /**
     * Two threads to different numbers. The newer one, 447700900456, is listed first with its
     * message count in brackets.
     */
    @Test
    public void deleteOneThenAll() {
        SmsDBManager db = new SmsDBManager(RuntimeEnvironment.getApplication());
        row(db, NUMBER, 1_700_000_000_000L, "first", "6");
        row(db, "447700900456", 1_700_000_100_000L, "second", "6");
        AccountTest.register(USER, "secret100101");
        MessagesActivity tab = messagesTab(true);
        ListView lv = list(tab, R.id.list_messages);
        assertEquals("[447700900456  (1), second]", AppHost.texts(item(lv, 0)).toString());
        // Choice 0 of the long-press menu removes the one thread, leaving one. Choice 1 then
        // removes all, which also empties the grouped store.
        choose(lv, 0, 0);
        assertEquals(1, list(tab, R.id.list_messages).getAdapter().getCount());
        choose(lv, 0, 1);
        assertEquals(0, list(tab, R.id.list_messages).getAdapter().getCount());
        assertTrue(db.getAllcallbygroup().isEmpty());
    }

    /** Long-presses a row and picks an item of the dialog. */
    static void choose(ListView lv, int position, int choice) {
        // Calls the long-click listener directly with a freshly built row, then clicks the given
        // position in the dialog's alert_list.
        lv.getOnItemLongClickListener().onItemLongClick(lv, item(lv, position), position, 0);
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.alert_list);
        choices.performItemClick(null, choice, 0);
    }

    /** The phone's contacts, keeping the cursors its answers hand to the main thread. */
    public static class CountingContacts extends PhoneContacts {
        /**
         * Static and thread-safe because the provider instance is created by Robolectric and may
         * be queried from worker threads, while the test reads it from the main thread.
         */
        static final List<Cursor> handed = new CopyOnWriteArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            Cursor c = super.query(uri, projection, selection, args, sortOrder);
            // Only cursors returned on the main looper are kept, since those are the ones the
            // screen itself must close.
            if (c != null && Looper.myLooper() == Looper.getMainLooper()) handed.add(c);
            return c;
        }
    }

    /** Opens MessageHistory, with this number as its extra if not null. */
    static MessageHistory thread(AppHost host, String number) {
        // Started from the application context, which requires FLAG_ACTIVITY_NEW_TASK. Without a
        // number the activity starts with no "number" extra at all.
        Intent i = new Intent(host.app, MessageHistory.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (number != null) i.putExtra("number", number);
        host.app.startActivity(i);
        return host.await(MessageHistory.class, 5000);
    }

    @Test
    public void threadReopenedWithoutANumberShowsTheLastOne() {
        row(new IMDatabase(RuntimeEnvironment.getApplication()), "100102", 1_700_000_000_000L, "Hi from 100102", "1");
        AppHost host = AccountTest.register(USER, "secret100101");
        // The first open with "100102" is finished and its work run before the second open, which
        // has no number and must fall back to that last thread.
        thread(host, "100102").finish();
        host.pump();
        assertTrue(AppHost.texts(thread(host, null).getListView()).contains("Hi from 100102"));
    }

    @Test
    public void resumedThreadClosesItsContactLookups() {
        // Registers the counting provider under the contacts authority before login, so every
        // contact lookup goes through it.
        Robolectric.setupContentProvider(CountingContacts.class, ContactsContract.AUTHORITY);
        AppHost host = AccountTest.register(USER, "secret100101");
        thread(host, "100102");
        // Cursors from the first open are cleared, so only lookups made by the resume are checked;
        // at least one must occur, and each must already be closed.
        CountingContacts.handed.clear();
        host.stack.get(host.stack.size() - 1).pause().resume();
        assertFalse(CountingContacts.handed.isEmpty());
        assertTrue(CountingContacts.handed.stream().allMatch(Cursor::isClosed));
    }

    @Test
    public void imUpdateKeepsTheSmsListOnTheSmsTab() {
        row(new IMDatabase(RuntimeEnvironment.getApplication()), "100102", 1_700_000_000_000L, "Hi from 100102", "1");
        row(new SmsDBManager(RuntimeEnvironment.getApplication()), NUMBER, 1_700_000_000_000L, "first", "6");
        AccountTest.register(USER, "secret100101");
        MessagesActivity tab = messagesTab(true);
        // Sends the IM update broadcast while the SMS list is showing, then idles the main looper
        // so the receiver runs before the check.
        tab.sendBroadcast(new Intent("com.telvalin.mosippro.APP_Message_update"));
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 must still be the SMS thread, not the seeded IM row.
        assertEquals("[" + NUMBER + "  (1), first]", AppHost.texts(item(list(tab, R.id.list_messages), 0)).toString());
    }

    /**
     * Runs on the IM list and then the SMS list: a row that still shows a 52x52 bitmap is passed
     * back as the recycled view for a number with no photo, and the photo must be cleared.
     */
    @Test
    public void reusedRowLosesThePhotoItShowed() {
        row(new IMDatabase(RuntimeEnvironment.getApplication()), "100102", 1_700_000_000_000L, "Hi from 100102", "1");
        row(new SmsDBManager(RuntimeEnvironment.getApplication()), NUMBER, 1_700_000_000_000L, "first", "6");
        AccountTest.register(USER, "secret100101");
        for (boolean sms : new boolean[] {false, true}) {
            ListView lv = list(messagesTab(sms), R.id.list_messages);
            View row = item(lv, 0);
            ImageView photo = row.findViewById(R.id.contactimgid);
            photo.setImageBitmap(Bitmap.createBitmap(52, 52, Bitmap.Config.ARGB_8888)); // another contact's photo
            lv.getAdapter().getView(0, row, lv); // a number without one
            assertNull(photo.getDrawable());
        }
    }

    @Test
    public void smsWithNoAccountOneEndsAsAFailure() {
        AppHost host = AccountTest.register(USER, "secret100101");
        SMSHistory sms = smsThread(host, messagesTab(true), NUMBER);
        // Deletes account 1 through the content resolver after the thread is open, so the send
        // runs with no account.
        host.app.getContentResolver().delete(Uri.withAppendedPath(SipProfile.ACCOUNT_ID_URI_BASE, "1"), null, null);
        send(host, sms, "No account", "Invalid Request");
        // The failed send must leave no stored row for the number.
        assertTrue(new SmsDBManager(host.app).getAllRowsAsArraysAllNums(NUMBER).isEmpty());
    }
}
