/*
 * Covers the Contacts tab, contact details, Favorites, Contact_add and the keypad's add. Phone
 * contacts come from PhoneContacts, and app users are written to ContactVoipDatabase and the
 * roster content provider. Most tests register first. contactsTab then waits for both SIP
 * registration and the XMPP connection before switching HomeSIP to tab 2, because refresh and
 * roster changes need them. rows turns each list row into one string: section headers appear as
 * single letters, and the app-user list starts with a row reading "1". Roster entries that reach
 * the server are removed in finally, and the test waits until the local roster no longer has them,
 * so later tests start without them.
 */
package com.meldarix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.ListView;

import com.meldarix.app.R;
import com.meldarix.app.db.CallLogsDBManager;
import com.meldarix.app.db.ContactVoipDatabase;
import com.meldarix.app.host.AppHost;
import com.meldarix.app.host.PhoneContacts;
import com.meldarix.app.ui.contacts.MainWindowContacts;
import com.telvalin.xmpp.client.data.RosterProvider;
import com.telvalin.xmpp.client.util.StatusMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The Contacts tab, contact details, Favorites, Contact_add, the keypad's add. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /** Waits until SIP is registered and XMPP online. */
    static void online(AppHost host) {
        // Polls both conditions together for up to 15 seconds: reg_status in the default
        // preferences and HomeSIP.isConnected.
        host.until("registered and online", 15000, () -> "Registered".equals(PreferenceManager
                .getDefaultSharedPreferences(host.app).getString("reg_status", "")) && HomeSIP.isConnected());
    }

    /** Registered and online, with the Contacts tab open. */
    static Activity contactsTab(AppHost host) {
        online(host);
        HomeSIP.getInstance().getTabHost().setCurrentTab(2);
        // pump runs pending main-thread work so the tab's activity has built its lists before it
        // is returned.
        host.pump();
        return HomeSIP.getInstance().getCurrentActivity();
    }

    /** The texts of a list's rows, one string a row. */
    static List<String> rows(ListView lv) {
        List<String> out = new ArrayList<>();
        // The adapter is checked on each pass because the list may have none yet; rows is then
        // empty.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
            out.add(String.join(" ", AppHost.texts(lv.getAdapter().getView(i, null, lv))));
        return out;
    }

    static <T extends Activity> T open(AppHost host, Intent intent, Class<T> cls) {
        // The new-task flag is needed because the application context starts the activity; the
        // screen is awaited for up to 5 seconds.
        host.app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return host.await(cls, 5000);
    }

    static String starred(AppHost host, long id) {
        // Reads the contact's STARRED column as a string, "1" or "0"; the id must exist, or the
        // cursor has no row to read.
        try (Cursor c = host.app.getContentResolver().query(ContentUris.withAppendedId(Contacts.CONTENT_URI, id),
                new String[] {Contacts.STARRED}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    static void star(AppHost host, long id, int starred) {
        ContentValues v = new ContentValues();
        v.put(Contacts.STARRED, starred);
        // Writes STARRED straight through the resolver, without going through any screen.
        host.app.getContentResolver().update(ContentUris.withAppendedId(Contacts.CONTENT_URI, id), v, null, null);
    }

    @Test
    public void phoneListShowsContactsUnderTheirLettersAndSearchNarrowsIt() {
        AppHost host = AccountTest.register(AccountTest.USER, AccountTest.PASSWORD);
        PhoneContacts.add(host.app, "Bob", "5550001111");
        PhoneContacts.add(host.app, "Anna", "5550002222");
        PhoneContacts.add(host.app, "Alex", "5550003333");
        Activity contacts = contactsTab(host);
        ListView lv = contacts.findViewById(R.id.section_list_view);
        // A header comes before the first name of each letter and names are sorted within it, so
        // Bob, Anna, Alex become A, Alex, Anna, B, Bob.
        host.until("phone list", 5000, () -> rows(lv).equals(List.of("A", "Alex", "Anna", "B", "Bob")));
        // The side index lists only the letters that have contacts.
        assertEquals(List.of("A", "B"), AppHost.texts(contacts.findViewById(R.id.list_index)));
        ((EditText) contacts.findViewById(R.id.search_query)).setText("an");
        // "an" matches Anna only, and the A header stays above its single row.
        host.until("narrowed", 5000, () -> rows(lv).equals(List.of("A", "Anna")));
    }

    @Test
    public void refreshStoresTheAppUsersAndAddsThemToTheRoster() {
        AppHost host = AccountTest.register(AccountTest.USER, AccountTest.PASSWORD);
        PhoneContacts.add(host.app, "Bob", "100102");
        PhoneContacts.add(host.app, "Dan", "555-000-1234");
        Activity contacts = contactsTab(host);
        // The roster JID is the number at the server's address, 127.0.0.1.
        String jid = "100102@127.0.0.1";
        try {
            contacts.findViewById(R.id.contactrefreshid).performClick();
            // Refresh checks each phone number with the server. Only 100102 is an app user, so
            // Dan's 555-000-1234 is not stored.
            host.until("app user stored", 10000, () -> new ContactVoipDatabase(host.app).getDBPhoneRecords().equals(List.of("100102")));
            host.until("in the roster", 10000, () -> inRoster(host, jid));
            // The toast is waited for last, after the store and roster steps it follows.
            host.until("refreshed", 10000, () -> "Done contacts refreshing".equals(ShadowToast.getTextOfLatestToast()));
            // btn_im switches the screen to the app-user list.
            contacts.findViewById(R.id.btn_im).performClick();
            ListView users = contacts.findViewById(R.id.section_list_view_u2call);
            // the list is rebuilt from the roster in the background; a row may be read mid-rebuild
            host.until("app users listed", 10000, () -> {
                try {
                    return rows(users).equals(List.of("1", "100102"));
                } catch (IndexOutOfBoundsException e) {
                    return false;
                }
            });
        } finally {
            // Removes the entry through the service so it leaves the server roster as well. The
            // wait for the local row to go keeps it from leaking into later tests.
            HomeSIP.serviceAdapter.removeRosterItem(jid);
            host.until("roster cleaned", 10000, () -> !inRoster(host, jid));
        }
    }

    /** Numbers stored as app users, each with its roster entry. */
    static void appUsers(AppHost host, String... numbers) {
        for (String number : numbers) {
            // The number is passed as both of the first two arguments, with null as the third.
            new ContactVoipDatabase(host.app).addRow(number, number, null);
            ContentValues v = new ContentValues();
            v.put("jid", number + "@127.0.0.1");
            v.put("alias", number + "@127.0.0.1");
            // Roster rows are inserted straight into the provider as offline, with the alias equal
            // to the JID and no server call.
            v.put("status_mode", StatusMode.offline.ordinal());
            host.app.getContentResolver().insert(RosterProvider.CONTENT_URI, v);
        }
    }

    @Test
    public void appUserListFollowsTheRefreshTheSearchAndTheRoster() {
        AppHost host = AccountTest.register(AccountTest.USER, AccountTest.PASSWORD);
        // the screen opens on the app users, as when the user left it there
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("load_u2call_contact", true).commit();
        Activity contacts = contactsTab(host);
        ListView users = contacts.findViewById(R.id.section_list_view_u2call);
        // Users are added after the tab has opened, so they appear only once the refresh reloads
        // the list.
        appUsers(host, "100102", "100103");
        contacts.findViewById(R.id.contactrefreshid).performClick();
        host.until("refreshed", 10000, () -> "Done contacts refreshing".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of("1", "100102", "100103"), rows(users));
        EditText search = contacts.findViewById(R.id.search_query);
        // "103" narrows the list to 100103, while the leading "1" row stays.
        search.setText("103");
        host.until("narrowed", 5000, () -> rows(users).equals(List.of("1", "100103")));
        search.setText("");
        host.until("whole list", 5000, () -> rows(users).equals(List.of("1", "100102", "100103")));
        // Deleting the roster row takes the user off the list, although ContactVoipDatabase still
        // holds the number.
        host.app.getContentResolver().delete(RosterProvider.CONTENT_URI, "jid = ?", new String[] {"100103@127.0.0.1"});
        host.pump();
        // pump alone does not move the paused main looper's clock; idleFor advances it past the
        // delayed reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the list reloads 100 ms after a roster change
        assertEquals(List.of("1", "100102"), rows(users));
    }

    @Test
    public void backClosesTheScreenOpenedOnItsOwn() {
        AppHost host = new AppHost();
        // Opened through createIntent as a screen of its own rather than as a tab, so back is
        // expected to finish it.
        MainWindowContacts contacts = open(host, MainWindowContacts.createIntent(host.app), MainWindowContacts.class);
        contacts.onBackPressed();
        assertTrue(contacts.isFinishing());
    }

    static boolean inRoster(AppHost host, String jid) {
        try (Cursor c = host.app.getContentResolver().query(RosterProvider.CONTENT_URI, null, "jid = ?", new String[] {jid}, null)) {
            // Only exactly one row for the JID counts as present; none or duplicates both give
            // false.
            return c.getCount() == 1;
        }
    }

    @Test
    public void contactDetailsCallsTheNumber() throws Exception {
        // The far end is started before registration and is destroyed in finally even when the
        // wait fails.
        Process farEnd = DialerTest.farEnd();
        try {
            AppHost host = AccountTest.register(AccountTest.USER, AccountTest.PASSWORD);
            PhoneContacts.add(host.app, "Ann", "4420123456");
            Activity contacts = contactsTab(host);
            ListView lv = contacts.findViewById(R.id.section_list_view);
            // Position 1 is Ann's row, because position 0 is her "A" header.
            lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 0);
            ContactDetails details = host.await(ContactDetails.class, 5000);
            ListView numbers = details.findViewById(R.id.list_contactdetails);
            // Clicks the call icon in the first number row of the details list.
            numbers.getAdapter().getView(0, null, numbers).findViewById(R.id.iv_contact_detail_call).performClick();
            // The call counts as placed once one logged call exists for the number.
            host.until("call logged", 15000, () -> new CallLogsDBManager(host.app).getAllRowsAsArraysAllNums("4420123456").size() == 1);
        } finally {
            farEnd.destroy();
        }
    }

    @Test
    public void starTogglesAFavourite() {
        AppHost host = new AppHost();
        // PhoneContacts.add returns the new contact's id, which the screen receives as a string
        // extra.
        long id = PhoneContacts.add(host.app, "Ann", "4420123456");
        ContactDetails details = open(host, new Intent(host.app, ContactDetails.class).putExtra("contact_name", "Ann")
                .putExtra("contact_id", String.valueOf(id)), ContactDetails.class);
        details.findViewById(R.id.cb_favourite).performClick();
        // Each click flips the flag, from 0 to 1 and then back to 0.
        assertEquals("1", starred(host, id));
        details.findViewById(R.id.cb_favourite).performClick();
        assertEquals("0", starred(host, id));
    }

    @Test
    public void detailsKeepTheirContactWhenRecreatedAndStarWithoutNumbersOrId() {
        AppHost host = new AppHost();
        long ann = PhoneContacts.add(host.app, "Ann", "4420123456");
        ContactDetails details = Robolectric.buildActivity(ContactDetails.class, new Intent(host.app, ContactDetails.class)
                .putExtra("contact_name", "Ann").putExtra("contact_id", String.valueOf(ann))).setup().recreate().get();
        assertEquals(List.of("Ann"), AppHost.texts(details.findViewById(R.id.contact_name)));
        assertEquals(1, details.<ListView>findViewById(R.id.list_contactdetails).getAdapter().getCount());

        // Bob has no number, so starring must work with an empty number list.
        long bob = PhoneContacts.add(host.app, "Bob");
        open(host, new Intent(host.app, ContactDetails.class).putExtra("contact_name", "Bob")
                .putExtra("contact_id", String.valueOf(bob)), ContactDetails.class).findViewById(R.id.cb_favourite).performClick();
        assertEquals("1", starred(host, bob));

        // found through the roster entry whose alias carries the contact's id
        ContentValues roster = new ContentValues();
        roster.put("jid", "4420123456@127.0.0.1");
        roster.put("alias", "Ann%24%yes%25%" + ann);
        host.app.getContentResolver().insert(RosterProvider.CONTENT_URI, roster);
        // This intent has no contact_id, so the star can reach Ann only through the roster entry
        // inserted above.
        open(host, new Intent(host.app, ContactDetails.class).putExtra("contact_name", "Ann"), ContactDetails.class)
                .findViewById(R.id.cb_favourite).performClick();
        assertEquals("1", starred(host, ann));
    }

    @Test
    public void favoritesListsStarredContactsAndStarsByName() {
        AppHost host = AccountTest.register(AccountTest.USER, AccountTest.PASSWORD);
        long ann = PhoneContacts.add(host.app, "Ann", "4420123456");
        PhoneContacts.add(host.app, "Bob", "4420654321");
        star(host, ann, 1);
        // Tab 7 holds the favourites list read below.
        HomeSIP.getInstance().getTabHost().setCurrentTab(7);
        host.pump();
        ListView lv = HomeSIP.getInstance().getCurrentActivity().findViewById(R.id.list_contact);
        assertEquals(List.of("Ann"), rows(lv));
        // The star is cleared in the provider first, so only the dialog's item 0 can set it again.
        star(host, ann, 0);
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(0, null, lv), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("1", starred(host, ann));
    }

    @Test
    public void contactAddStoresAContact() {
        AppHost host = new AppHost();
        Contact_add add = open(host, new Intent(host.app, Contact_add.class), Contact_add.class);
        add.findViewById(R.id.screen_identity_btnsubmit).performClick();
        // Empty fields give a toast, and nothing is stored before both fields are filled.
        assertEquals("Please enter Name & Number", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.screen_identity_editText_impi)).setText("Cy");
        ((EditText) add.findViewById(R.id.screen_identity_editText_password)).setText("4420777888");
        add.findViewById(R.id.screen_identity_btnsubmit).performClick();
        try (Cursor c = host.app.getContentResolver().query(Phone.CONTENT_URI, new String[] {"display_name", Phone.NUMBER}, null, null, null)) {
            c.moveToFirst();
            // Reads the name and number of the first phone row, which is the contact just added.
            assertEquals("Cy 4420777888", c.getString(0) + " " + c.getString(1));
        }
    }

    @Test
    public void keypadAddAsksForANumberThenSyncsEachAppUser() {
        AppHost host = AccountTest.register(AccountTest.USER, AccountTest.PASSWORD);
        PhoneContacts.add(host.app, "Bob", "100102");
        PhoneContacts.add(host.app, "Cy", "100103");
        Activity dialer = HomeSIP.getInstance().getCurrentActivity();
        dialer.findViewById(R.id.addcontactid).performClick();
        // An empty number field gives a toast instead of opening the contact editor.
        assertEquals("Please Enter Number", ShadowToast.getTextOfLatestToast());
        ((EditText) dialer.findViewById(R.id.screen_tab_dialer_editText_number)).setText("100103");
        dialer.findViewById(R.id.addcontactid).performClick();
        online(host);
        try {
            // Request code 1 with RESULT_OK stands for the editor's return. The sync that follows
            // adds both app users to the roster, not only the number typed.
            shadowOf(dialer).callOnActivityResult(1, Activity.RESULT_OK, null); // the contact editor returns
            host.until("each app user in the roster", 10000, () -> inRoster(host, "100102@127.0.0.1") && inRoster(host, "100103@127.0.0.1"));
        } finally {
            // Both entries are removed through the service even if the wait failed, then the local
            // roster is polled until neither remains.
            HomeSIP.serviceAdapter.removeRosterItem("100102@127.0.0.1");
            HomeSIP.serviceAdapter.removeRosterItem("100103@127.0.0.1");
            host.until("roster cleaned", 10000, () -> !inRoster(host, "100102@127.0.0.1") && !inRoster(host, "100103@127.0.0.1"));
        }
    }
}
