package com.meldarix.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.meldarix.app.db.CallLogsDBManager;
import com.meldarix.app.host.AppHost;
import com.meldarix.app.ui.AccountTest;
import com.meldarix.app.ui.HomeSIP;
import com.meldarix.app.ui.RegistrationState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;

/** J3 registration, J6 a call placed and logged, J5 unregister, against kamailio on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {

    static AppHost registered() {
        AppHost host = AccountTest.register("100101", "secret100101");
        host.until("Registered", 10000, () -> "Registered".equals(regStatus(host)));
        return host;
    }

    static String regStatus(AppHost host) {
        return PreferenceManager.getDefaultSharedPreferences(host.app).getString("reg_status", null);
    }

    @Test
    public void registersAndShowsRegistered() {
        AppHost host = registered();
        host.until("the keypad's view", 2000, () -> RegistrationState.textView.getText().equals("Registered")
                && RegistrationState.textView.getContext() == HomeSIP.getInstance().getCurrentActivity());
    }

    @Test
    public void dialledNumberReachesTheFarEndAndIsLoggedWhenItHangsUp() throws Exception {
        Process sipp = farEnd();
        try {
            AppHost host = registered();
            HomeSIP.service.makeCallWithOptions("4420123456", 1, null);
            host.until("call up", 10000, () -> HomeSIP.call_conn_status && firstByte(host, "abc.txt") == 1);
            host.until("hang up", 10000, () -> PreferenceManager.getDefaultSharedPreferences(host.app)
                    .getBoolean("call_ended", false));
            assertEquals(0, firstByte(host, "abc.txt"));
            ArrayList<Object> row = new CallLogsDBManager(host.app).getAllRowsAsArraysAllNums("4420123456").get(0);
            assertEquals("2", row.get(4));
            assertEquals("sipp's call succeeded", 0, sipp.waitFor());
        } finally {
            sipp.destroy();
        }
    }

    @Test
    public void unregisters() throws Exception {
        AppHost host = registered();
        HomeSIP.service.setAccountRegistration(1, 0);
        host.until("unregistered", 5000, () -> !"Registered".equals(regStatus(host)));
    }

    /** The far end at kamailio's gateway: answers one call, then hangs up after 1.5 s. */
    public static Process farEnd() throws Exception {
        Process sipp = new ProcessBuilder("sipp", "-sf", "src/test/resources/uas-hangup.xml",
                "-i", "127.0.0.1", "-p", "5070", "-m", "1", "-nostdin")
                .redirectErrorStream(true).redirectOutput(new File("target/sipp.log")).start();
        long end = System.currentTimeMillis() + 5000;
        while (!portTaken(5070) && System.currentTimeMillis() < end) Thread.sleep(50);
        return sipp;
    }

    static boolean portTaken(int port) {
        try (DatagramSocket s = new DatagramSocket(port, InetAddress.getLoopbackAddress())) {
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    static int firstByte(AppHost host, String file) {
        try (InputStream in = host.app.openFileInput(file)) {
            return in.read();
        } catch (Exception e) {
            return -1;
        }
    }
}
