/*
 * Exercises start-up and sign-in. A fresh AppHost launch shows Splash and then Login, and submit
 * fills the Login fields and clicks the button. register chains launch, submit and the wait for
 * HomeSIP, and the other test classes reuse it. The provisioning tests put a local HttpServer in
 * front of the provider: it stores the last posted form in a static field and passes the reply
 * through a replaceable answer function. provider points Splash.userSettings_httpLink at that
 * server, and each test stops the server in finally.
 */
package com.meldarix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.meldarix.app.R;
import com.meldarix.app.api.SipProfile;
import com.meldarix.app.db.DBProvider;
import com.meldarix.app.db.RatesDBManager;
import com.meldarix.app.host.AppHost;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.UnaryOperator;

/** First start, registration, start with a stored account that registers over SIP. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Credentials of the account the server accepts; the stored account and the posted form are
     * checked against them.
     */
    static final String USER = "100101", PASSWORD = "secret100101";

    /** Registers through Login as a user would; returns the host with HomeSIP open. */
    public static AppHost register(String user, String password) {
        // Waits up to 10 seconds for Login and up to 15 for HomeSIP, because provisioning and
        // registration happen between the submit and the home screen.
        AppHost host = new AppHost().launch();
        Login login = host.await(Login.class, 10000);
        submit(login, user, password);
        host.await(HomeSIP.class, 15000);
        return host;
    }

    /**
     * The phone field always gets 5551234, so only identity and password differ between calls; all
     * fields are set before the click that reads them.
     */
    static void submit(Login login, String user, String password) {
        ((EditText) login.findViewById(R.id.screen_identity_editText_impi)).setText(user);
        ((EditText) login.findViewById(R.id.screen_identity_editText_password)).setText(password);
        ((EditText) login.findViewById(R.id.screen_identity_editText_phone)).setText("5551234");
        login.findViewById(R.id.screen_identity_btnsubmit).performClick();
    }

    @Test
    public void firstStartShowsSplashThenLogin() {
        AppHost host = new AppHost().launch();
        // Checked right after launch, before any waiting, because Splash gives way to Login.
        assertEquals(Splash.class, host.top().getClass());
        host.await(Login.class, 10000);
    }

    @Test
    public void goodLoginSavesAccountFillsRatesAndOpensHome() {
        AppHost host = register(USER, PASSWORD);
        SipProfile account = SipProfile.getProfileFromDbId(host.app, 1, DBProvider.ACCOUNT_FULL_PROJECTION);
        assertEquals(USER, account.username);
        assertEquals(PASSWORD, account.data);
        assertEquals("sip:127.0.0.1:5060", account.reg_uri);
        // Rates are loaded in the background after login, so the test polls until 442071234567 has
        // a rate before checking its value.
        host.until("rates", 5000, () -> new RatesDBManager(host.app).getRate("442071234567") != null);
        assertEquals("0.0350", new RatesDBManager(host.app).getRate("442071234567"));
    }

    @Test
    public void loginErrorsShowTheirMessages() {
        AppHost host = new AppHost().launch();
        Login login = host.await(Login.class, 10000);
        // Empty credentials are refused at once with a dialog. The two later refusals come back
        // from the server, so they are polled.
        submit(login, "", "");
        assertTrue(AppHost.dialogText(), AppHost.dialogText().contains("Please enter the credentials"));
        submit(login, USER, "wrong");
        // String.valueOf turns a missing dialog into "null", so contains never throws while no
        // dialog is up yet.
        host.until("refusal", 10000, () -> String.valueOf(AppHost.dialogText()).contains("Wrong Dialer"));
        submit(login, "100104", "secret100104");
        host.until("inactive", 10000, () -> String.valueOf(AppHost.dialogText()).contains("Inactive Dialer"));
        // After all three refusals the top activity is still Login.
        assertEquals(Login.class, host.top().getClass());
    }

    @Test
    public void startWithStoredAccountOpensHome() {
        register(USER, PASSWORD);
        // The second launch finds the account stored by the first and goes straight to HomeSIP.
        // reg_status in the default preferences must then read Registered.
        AppHost again = new AppHost().launch();
        again.await(HomeSIP.class, 15000);
        again.until("Registered", 10000, () -> "Registered".equals(PreferenceManager
                .getDefaultSharedPreferences(again.app).getString("reg_status", "")));
    }

    /** The last provisioning form the app sent through {@link #provider}. */
    static volatile String form;
    /**
     * Set by provider and replaced during a test; it is volatile because the server thread reads
     * it while the test thread writes it.
     */
    static volatile UnaryOperator<String> answer;

    /** A provider in front of the stand-in: keeps the form and changes its answer (null: an answer with no content). */
    static HttpServer provider(UnaryOperator<String> change) throws IOException {
        answer = change;
        // Port 0 lets the system pick a free loopback port; the link below is built from the port
        // actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/provision", ex -> {
            form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The posted form goes on to AppHost.provider with the same method and path. The
            // answer function may then rewrite the reply, or return null.
            String body = answer.apply(AppHost.provider("POST", "/provision", form));
            byte[] out = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A null body becomes a 204 with length -1, meaning no body; otherwise it is a 200
            // with the exact byte count. The empty array written afterwards adds nothing.
            ex.sendResponseHeaders(body == null ? 204 : 200, body == null ? -1 : out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        // Can only be set after start, since the port is known only once the server is bound.
        Splash.userSettings_httpLink = "http://127.0.0.1:" + server.getAddress().getPort() + "/provision";
        return server;
    }

    static Settings settings(HomeSIP home) {
        // Tab 5 holds the Settings activity, which getCurrentActivity returns and the cast
        // assumes.
        home.getTabHost().setCurrentTab(5);
        return (Settings) home.getCurrentActivity();
    }

    /** A phone with no mobile radio, on Wi-Fi. */
    static void wifiOnly(AppHost host) {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removes the mobile network and reports Wi-Fi as connected; it takes effect at start-up
        // only if called before launch.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void wifiOnlyDeviceStartsRegistersAndSubmitsSettings() {
        AppHost host = new AppHost();
        wifiOnly(host);
        host.launch();
        // No dialog at start shows that a missing mobile network is not reported as an error.
        assertNull(AppHost.dialogText());
        submit(host.await(Login.class, 10000), USER, PASSWORD);
        HomeSIP before = host.await(HomeSIP.class, 15000);
        settings(before).findViewById(R.id.screen_identity_btnsubmit).performClick();
        // Submitting Settings replaces HomeSIP, so the test waits until getInstance returns a
        // different object.
        host.until("a new home", 15000, () -> HomeSIP.getInstance() != before);
    }

    @Test
    public void settingsSendsItsBrandPinAndKeepsTheAccountWhenNoAnswerIsRead() throws Exception {
        AppHost host = DialerTest.registered();
        // a -> a passes the provider's reply through unchanged.
        HttpServer server = provider(a -> a);
        try {
            HomeSIP before = HomeSIP.getInstance();
            Settings settings = settings(before);
            ((EditText) settings.findViewById(R.id.brandpin)).setText("brand7");
            settings.findViewById(R.id.screen_identity_btnsubmit).performClick();
            host.until("a new home", 15000, () -> HomeSIP.getInstance() != before);
            // The form is URL-encoded with brandpin directly before username, e.g.
            // brandpin=brand7&username=100101.
            assertTrue(form, form.contains("brandpin=brand7&username=" + USER));
            // From here on the server answers 204 with no body, so the app reads no answer.
            answer = a -> null;
            settings = settings(HomeSIP.getInstance());
            ((EditText) settings.findViewById(R.id.screen_identity_editText_impi)).setText("100103");
            ((EditText) settings.findViewById(R.id.screen_identity_editText_password)).setText("secret100103");
            settings.findViewById(R.id.screen_identity_btnsubmit).performClick();
            // With no answer read, the app shows a dialog about the network connection. The stored
            // account keeps username 100101 rather than the 100103 just typed.
            host.until("the error", 10000, () -> String.valueOf(AppHost.dialogText()).contains("network connection"));
            assertEquals(USER, SipProfile.getProfileFromDbId(host.app, 1, DBProvider.ACCOUNT_FULL_PROJECTION).username);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void startWithEmptyTimersInTheProvisioningSavesTheDefaults() throws Exception {
        register(USER, PASSWORD);
        AppHost again = new AppHost();
        // The multiline regex blanks the value of each line starting with rereg=, rtrp= or keep=,
        // e.g. "rereg=300" becomes "rereg=".
        HttpServer server = provider(a -> a.replaceAll("(?m)^(rereg|rtrp|keep)=.*$", "$1="));
        try {
            again.launch().await(HomeSIP.class, 15000);
            // With those timers blank, the saved reg_timeout is expected to be 1800.
            assertEquals(1800, SipProfile.getProfileFromDbId(again.app, 1, DBProvider.ACCOUNT_FULL_PROJECTION).reg_timeout);
        } finally {
            server.stop(0);
        }
    }
}
