/*
 * Tests the Recents tab over call-log rows written straight into CallLogsDBManager before sign-in.
 * withCalls seeds three rows, registers and switches HomeSIP to tab 0. list and row read the
 * grouped list, and choose drives the long-press dialog. The list groups calls by number with a
 * count, and the history screen shows each call with a type icon. The call-back test needs the far
 * end from DialerTest so that a third call gets logged.
 */
package com.meldarix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import com.meldarix.app.R;
import com.meldarix.app.db.CallLogsDBManager;
import com.meldarix.app.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Recents tab, a number's history, call back, delete, add to contacts. */
@RunWith(RobolectricTestRunner.class)
public class CallLogsTest {

    static final String NUMBER = "4420123456";

    /** Two calls to NUMBER and one to another number, then HomeSIP opens on the Recents tab. */
    static AppHost withCalls() {
        // Rows are written through the application context before register, so they already exist
        // when the Recents list first loads.
        CallLogsDBManager log = new CallLogsDBManager(RuntimeEnvironment.getApplication());
        // The last argument is a per-call type code, which the history screen turns into an icon.
        log.addRow(NUMBER, 1_700_000_000_000L, 65, 2);
        log.addRow(NUMBER, 1_700_000_100_000L, 0, 3);
        log.addRow("919876543210", 1_700_000_200_000L, 12, 1);
        AppHost host = AccountTest.register("100101", "secret100101");
        HomeSIP.getInstance().getTabHost().setCurrentTab(0);
        return host;
    }

    static ListView list(Activity a) {
        ListView lv = a.findViewById(android.R.id.list);
        // populateItems lays out the rows so the adapter can be read and clicked as on screen.
        shadowOf(lv).populateItems();
        return lv;
    }

    static View row(ListView lv, int position) {
        // No recycled view is passed, so each call builds a fresh row from the adapter's current
        // data.
        return lv.getAdapter().getView(position, null, lv);
    }

    @Test
    public void listsOneRowPerNumberWithCountAndHistoryWithTypes() throws Exception {
        AppHost host = withCalls();
        ListView lv = list(HomeSIP.getInstance().getCurrentActivity());
        // Three calls make two rows, because both calls to 4420123456 fall into one group.
        assertEquals(2, lv.getAdapter().getCount());
        // Row 0 is 919876543210, the number with the latest call. A label is the number, two
        // spaces and the call count in parentheses.
        assertEquals("919876543210  (1)", AppHost.texts(row(lv, 0)).get(0));
        assertEquals(NUMBER + "  (2)", AppHost.texts(row(lv, 1)).get(0));
        lv.performItemClick(row(lv, 1), 1, 0);
        CallLogs_historyActivity history = host.await(CallLogs_historyActivity.class, 5000);
        ListView calls = history.findViewById(R.id.list_callloghistory);
        shadowOf(calls).populateItems();
        assertEquals(2, calls.getAdapter().getCount());
        // History items are maps whose typeView entry holds the icon's drawable id as a string.
        assertEquals(String.valueOf(R.drawable.outgoing), ((java.util.Map<?, ?>) calls.getAdapter().getItem(0)).get("typeView"));
        assertEquals(String.valueOf(R.drawable.missed), ((java.util.Map<?, ?>) calls.getAdapter().getItem(1)).get("typeView"));

        Process farEnd = DialerTest.farEnd();
        try {
            // Calling back needs registration to be finished, so reg_status is polled first.
            host.until("registered", 10000, () -> "Registered".equals(PreferenceManager
                    .getDefaultSharedPreferences(host.app).getString("reg_status", "")));
            // The network is switched to Wi-Fi only before the call button is pressed.
            AccountTest.wifiOnly(host);
            history.findViewById(R.id.btn_calllg_history_call).performClick();
            // Success is a third logged call for NUMBER, not a call state on screen.
            host.until("call back logged", 15000, () -> new CallLogsDBManager(host.app).getAllRowsAsArraysAllNums(NUMBER).size() == 3);
        } finally {
            // The far-end process is killed even when the wait times out.
            farEnd.destroy();
        }
    }

    @Test
    public void deleteOneDeleteAllAndAddToContacts() {
        AppHost host = withCalls();
        Activity logs = HomeSIP.getInstance().getCurrentActivity();
        ListView lv = list(logs);
        // Item 2 of row 1's dialog starts an insert intent with the number as the phone extra. The
        // checks that follow expect item 0 to delete that number's group and item 1 to delete
        // everything.
        choose(lv, 1, 2);
        Intent insert = shadowOf(logs).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(NUMBER, insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        choose(lv, 1, 0);
        // After the single delete only the 919876543210 group is left.
        assertEquals(1, lv.getAdapter().getCount());
        choose(lv, 0, 1);
        // An empty grouped query shows the database itself was cleared, not just the view; the
        // empty view then shows its text.
        assertTrue(new CallLogsDBManager(host.app).getAllcallbygroup().isEmpty());
        assertEquals("No Call History", ((android.widget.TextView) logs.findViewById(R.id.empty)).getText().toString());
    }

    @Test
    public void clearButtonDeletesAllCalls() {
        AppHost host = withCalls();
        Activity logs = HomeSIP.getInstance().getCurrentActivity();
        logs.findViewById(R.id.clear_logs).performClick();
        // list repopulates after the click, so the adapter count reflects the cleared data.
        assertEquals(0, list(logs).getAdapter().getCount());
        assertTrue(new CallLogsDBManager(host.app).getAllcallbygroup().isEmpty());
        assertEquals("No Call History", ((android.widget.TextView) logs.findViewById(R.id.empty)).getText().toString());
    }

    /** Long-presses a row and picks an item of the dialog. */
    static void choose(ListView lv, int position, int item) {
        // The long-click listener is called directly with id 0. The row view is built fresh from
        // the adapter.
        lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, position), position, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // The list is populated again so later adapter reads see the rows left after the action.
        shadowOf(lv).populateItems();
    }
}
