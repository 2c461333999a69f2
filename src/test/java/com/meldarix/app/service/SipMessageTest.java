/*
 * Drives SIP MESSAGE traffic between the app's message screen and sipp processes on loopback
 * ports. sipp starts a scenario as a child process and logs its output under target. exit waits at
 * most 15 seconds for that process, so every test ends even if the far side never answers. The
 * send test starts the receiving sipp first and waits until its port is bound. It then registers
 * 100102 with a second sipp and only then types and sends. Each test starts from the host returned
 * by DialerTest.registered, where the app's own account is already registered.
 */
package com.meldarix.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.EditText;

import com.meldarix.app.R;
import com.meldarix.app.db.IMDatabase;
import com.meldarix.app.host.AppHost;
import com.meldarix.app.ui.DialerTest;
import com.meldarix.app.ui.messages.MessageHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** SIP messages from MessageHistory to 100102 (sipp) and back, through kamailio. */
@RunWith(RobolectricTestRunner.class)
public class SipMessageTest {

    static Process sipp(String scenario, int port, String... more) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("sipp", "-sf", "src/test/resources/" + scenario,
                "-i", "127.0.0.1", "-p", String.valueOf(port), "-m", "1", "-nostdin"));
        cmd.addAll(Arrays.asList(more));
        // Standard output and error are merged into one file named after the scenario, e.g.
        // target/uas-message.xml.log, so a failed run can be read afterwards. The target directory
        // must already exist.
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File("target/" + scenario + ".log")).start();
    }

    /** sipp's exit code; it is stopped if it has not ended within 15 s. */
    static int exit(Process sipp) throws Exception {
        // Returning -1 on timeout sets a hung run apart from sipp's own exit codes, where 0 means
        // the scenario ran through.
        if (sipp.waitFor(15, TimeUnit.SECONDS)) return sipp.exitValue();
        sipp.destroy();
        return -1;
    }

    static MessageHistory open(AppHost host) {
        // The new-task flag is needed because the intent is started from the application context,
        // not from an activity; the thread shown is always the one for 100102.
        host.app.startActivity(new Intent(host.app, MessageHistory.class).putExtra("number", "100102")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return host.await(MessageHistory.class, 5000);
    }

    static String listed(MessageHistory screen) {
        // The row texts are joined with " | " so that a failed assertion prints the whole thread.
        return String.join(" | ", AppHost.texts(screen.getListView()));
    }

    @Test
    public void messageSentFromMessageHistoryReachesTheOtherAccount() throws Exception {
        Process phone = sipp("uas-message.xml", 5072);
        try {
            AppHost host = DialerTest.registered();
            // Polls until port 5072 is bound, so the message cannot be sent before the receiver
            // listens.
            host.until("sipp", 5000, () -> DialerTest.portTaken(5072));
            assertEquals("100102 registered", 0, exit(sipp("register-100102.xml", 5073, "127.0.0.1:5060")));
            MessageHistory screen = open(host);
            ((EditText) screen.findViewById(R.id.embedded_text_editor)).setText("Hello 100102");
            screen.findViewById(R.id.send_button).performClick();
            // The receiver exits with 0 only once its scenario has run through, which shows the
            // message arrived.
            assertEquals("sipp got the message", 0, exit(phone));
            // pump runs pending main-thread work so the sent message reaches the list before it is
            // read.
            host.pump();
            assertTrue(listed(screen), listed(screen).contains("Hello 100102"));
        } finally {
            // destroy runs even when an assertion failed before the receiver ended, so port 5072
            // is freed for later tests.
            phone.destroy();
        }
    }

    @Test
    public void emptyMessageAsksForText() {
        AppHost host = DialerTest.registered();
        // No text has been entered, so the click must produce the toast instead of a send.
        open(host).findViewById(R.id.send_button).performClick();
        assertEquals("Please enter the Message", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void incomingMessageIsStoredListedAndNotified() throws Exception {
        AppHost host = DialerTest.registered();
        new SipNotifications(host.app).setViewingMessageFrom(null); // a thread left on screen by an earlier test
        // This time sipp is the sender, on port 5074 through the server at 5060; the checks below
        // expect the text "Hi from 100102".
        assertEquals("sipp sent it", 0, exit(sipp("uac-message.xml", 5074, "127.0.0.1:5060")));
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        // The notification is posted asynchronously, so the test polls for up to 5 seconds before
        // reading the first one.
        host.until("notified", 5000, () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        // trim drops any whitespace around the notification text before the comparison.
        assertEquals("Hi from 100102", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().trim());
        // The stored rows for 100102 come back as lists; column 4 of the first row is expected to
        // read "1".
        assertEquals("1", new IMDatabase(host.app).getAllRowsAsArraysAllNums("100102").get(0).get(4));
        // The thread is opened only after the message is stored, so this checks that stored
        // messages are loaded into the list.
        assertTrue(listed(open(host)).contains("Hi from 100102"));
    }
}
