/*
 * Robolectric tests that drive the dialer inside HomeSIP's Keypad tab: entering and validating
 * numbers, placing a call to an external SIP far end, refreshing the balance, swiping to the call
 * logs, and the Exit tab's cancel and quit dialogs. Each test first registers an account through
 * AccountTest.register and then uses keypad to wait for SIP registration and fetch the embedded
 * Dialerpage. The call test starts the far-end process before pressing call and destroys it in a
 * finally block, so a failed assertion leaves no process bound to the port. The static helpers are
 * public or package-visible so other tests can reuse the registration and far-end setup.
 */
package com.meldarix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.meldarix.app.R;
import com.meldarix.app.db.CallLogsDBManager;
import com.meldarix.app.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;

/** Dialing, the balance, the swipe and quitting, on the Keypad and Exit tabs. */
@RunWith(RobolectricTestRunner.class)
public class DialerTest {

    /** The far end at kamailio's gateway: answers one call, then hangs up after 1.5 s. */
    public static Process farEnd() throws Exception {
        // Binds the far end to loopback port 5070 with a one-call limit, and writes its combined
        // stdout and stderr to a log file instead of a pipe, so a full buffer can never block it.
        Process sipp = new ProcessBuilder("sipp", "-sf", "src/test/resources/uas-hangup.xml",
                "-i", "127.0.0.1", "-p", "5070", "-m", "1", "-nostdin")
                .redirectErrorStream(true).redirectOutput(new File("target/sipp.log")).start();
        // Polls every 50 ms for up to 5 s until the port is in use. The process is returned even
        // if the deadline passes first, and any failure then appears at the caller's waitFor.
        long end = System.currentTimeMillis() + 5000;
        while (!portTaken(5070) && System.currentTimeMillis() < end) Thread.sleep(50);
        return sipp;
    }

    /**
     * Reports whether a UDP port on the loopback address is already bound. It tries to bind the
     * port itself, and try-with-resources releases it again at once.
     */
    public static boolean portTaken(int port) {
        try (DatagramSocket s = new DatagramSocket(port, InetAddress.getLoopbackAddress())) {
            // The bind succeeded, so no one else holds the port.
            return false;
        } catch (Exception e) {
            // Any exception counts as taken, not only an address-in-use error.
            return true;
        }
    }

    /** 100101 logged in through Login and registered over SIP. */
    public static AppHost registered() {
        AppHost host = AccountTest.register("100101", "secret100101");
        keypad(host);
        return host;
    }

    /**
     * Waits up to 10 s for the static RegistrationState label to read "Registered", then returns
     * the activity that HomeSIP's local activity manager keeps under the "Keypad" id.
     */
    static Dialerpage keypad(AppHost host) {
        host.until("Registered", 10000, () -> RegistrationState.textView != null
                && RegistrationState.textView.getText().equals("Registered"));
        return (Dialerpage) HomeSIP.getInstance().getLocalActivityManager().getActivity("Keypad");
    }

    /**
     * The "call_ended" default preference, read as false when it was never written.
     */
    static boolean callEnded(AppHost host) {
        return PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("call_ended", false);
    }

    /**
     * "44a" contains a letter and is refused with a toast. The six key clicks then build "442012"
     * digit by digit, and the displayed rate is checked before dialing.
     */
    @Test
    public void dialsWithTheKeysShowsTheRateAndLogsTheCall() throws Exception {
        AppHost host = AccountTest.register("100101", "secret100101");
        Dialerpage dialer = keypad(host);
        EditText number = dialer.findViewById(R.id.screen_tab_dialer_editText_number);
        number.setText("44a");
        dialer.findViewById(R.id.screen_tab_dialer_button_audio).performClick();
        assertEquals("Please Enter Valid Numbers", ShadowToast.getTextOfLatestToast());
        number.setText("");
        int[] keys = {R.id.screen_tab_dialer_button_4, R.id.screen_tab_dialer_button_4, R.id.screen_tab_dialer_button_2,
                R.id.screen_tab_dialer_button_0, R.id.screen_tab_dialer_button_1, R.id.screen_tab_dialer_button_2};
        for (int key : keys) dialer.findViewById(key).performClick();
        assertEquals("442012", number.getText().toString());
        assertEquals("0.0350", ((TextView) dialer.findViewById(R.id.text_rate)).getText().toString());
        // The far end must be listening before call is pressed, so it is started first.
        Process farEnd = farEnd();
        try {
            dialer.findViewById(R.id.screen_tab_dialer_button_audio).performClick();
            // The far end hangs up on its own, and the test waits on the preference that the app
            // sets when the call ends.
            host.until("the far end hangs up", 15000, () -> callEnded(host));
            // Reads column 4 of the newest log row for the dialed number; the asserted value is
            // the one this app stores for this call.
            assertEquals("2", new CallLogsDBManager(host.app).getAllRowsAsArraysAllNums("442012").get(0).get(4));
            // An exit code of 0 means the far end's scenario completed the one call it expected.
            assertEquals("sipp's call succeeded", 0, farEnd.waitFor());
        } finally {
            farEnd.destroy();
        }
    }

    /**
     * Registers 100102, then launches a fresh host and waits for its HomeSIP, so the Keypad tab is
     * built for that account.
     */
    @Test
    public void showsTheBalanceAfterItChanges() {
        AccountTest.register("100102", "secret100102");
        AppHost host = new AppHost().launch();
        host.await(HomeSIP.class, 15000);
        Dialerpage dialer = keypad(host);
        AppHost.provider("POST", "/admin/balance", "username=100102&amount=2.50");
        // Marks a call as ended, then switches to tab 0 and back to tab 1 so the Keypad tab is
        // shown again. Only after this is the 2.50 set on the server expected on screen.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("call_ended", true).commit();
        HomeSIP.getInstance().getTabHost().setCurrentTab(0);
        HomeSIP.getInstance().getTabHost().setCurrentTab(1);
        TextView balance = dialer.findViewById(R.id.balance);
        host.until("the balance", 10000, () -> balance.getText().toString().equals("2.50"));
    }

    @Test
    public void swipeRightOpensCallLogs() {
        AppHost host = AccountTest.register("100101", "secret100101");
        Dialerpage dialer = keypad(host);
        // A single gesture that shares one down time: it moves from x 50 to 250 to 450 at a fixed
        // y of 300, 40 ms per step, which is 400 px to the right in 80 ms.
        long t = SystemClock.uptimeMillis();
        dialer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
        dialer.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 250, 300, 0));
        dialer.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 450, 300, 0));
        host.await(CallLogsActivity.class, 5000);
    }

    /**
     * Selecting tab 4 opens the exit dialog. Cancel must return to tab 1, the Keypad tab that
     * keypad fetched.
     */
    @Test
    public void exitCancelReturnsToTheTabAndQuitUnregistersAndCloses() {
        AppHost host = AccountTest.register("100101", "secret100101");
        Dialerpage dialer = keypad(host);
        HomeSIP home = HomeSIP.getInstance();
        home.getTabHost().setCurrentTab(4);
        host.pump();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_cancel).performClick();
        assertEquals(1, home.getTabHost().getCurrentTab());
        // The keypad's delf button opens a second dialog, and its title is compared with the
        // disconnect explanation string resource.
        dialer.findViewById(R.id.screen_tab_dialer_button_delf).performClick();
        Dialog quit = ShadowDialog.getLatestDialog();
        assertEquals(dialer.getString(R.string.disconnect_and_incoming_explaination),
                ((TextView) quit.findViewById(R.id.tv_alert_title)).getText().toString());
        quit.findViewById(R.id.btn_alert_ok).performClick();
        // Quitting finishes HomeSIP at once, but unregistration is asynchronous, so reg_status is
        // polled until it no longer reads "Registered".
        assertTrue(home.isFinishing());
        host.until("unregistered", 5000, () -> !"Registered".equals(
                PreferenceManager.getDefaultSharedPreferences(host.app).getString("reg_status", "")));
    }

    /**
     * Pausing and resuming the newest activity on the host's stack while the exit dialog is up
     * must not lose the tab to return to; cancel still goes back to tab 1.
     */
    @Test
    public void exitScreenResumedAgainReturnsToTheTabBefore() {
        AppHost host = AccountTest.register("100101", "secret100101");
        keypad(host);
        HomeSIP home = HomeSIP.getInstance();
        home.getTabHost().setCurrentTab(4);
        host.pump();
        host.stack.get(host.stack.size() - 1).pause().resume();
        host.pump();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_cancel).performClick();
        assertEquals(1, home.getTabHost().getCurrentTab());
    }
}
