package com.meldarix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.EditText;

import com.meldarix.app.R;
import com.meldarix.app.api.SipProfile;
import com.meldarix.app.db.DBProvider;
import com.meldarix.app.db.RatesDBManager;
import com.meldarix.app.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1, J2 and J3: first start, registration, start with a stored account that registers over SIP. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    static final String USER = "100101", PASSWORD = "secret100101";

    /** Registers through Login as a user would; returns the host with HomeSIP open. */
    public static AppHost register(String user, String password) {
        AppHost host = new AppHost().launch();
        Login login = host.await(Login.class, 10000);
        submit(login, user, password);
        host.await(HomeSIP.class, 15000);
        return host;
    }

    static void submit(Login login, String user, String password) {
        ((EditText) login.findViewById(R.id.screen_identity_editText_impi)).setText(user);
        ((EditText) login.findViewById(R.id.screen_identity_editText_password)).setText(password);
        ((EditText) login.findViewById(R.id.screen_identity_editText_phone)).setText("5551234");
        login.findViewById(R.id.screen_identity_btnsubmit).performClick();
    }

    @Test
    public void firstStartShowsSplashThenLogin() {
        AppHost host = new AppHost().launch();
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
        host.until("rates", 5000, () -> new RatesDBManager(host.app).getAllRowsAsArrays("442071234567") != null);
        assertEquals("0.0350", new RatesDBManager(host.app).getAllRowsAsArrays("442071234567"));
    }

    @Test
    public void loginErrorsShowTheirMessages() {
        AppHost host = new AppHost().launch();
        Login login = host.await(Login.class, 10000);
        submit(login, "", "");
        assertTrue(AppHost.dialogText(), AppHost.dialogText().contains("Please enter the credentials"));
        submit(login, USER, "wrong");
        host.until("refusal", 10000, () -> String.valueOf(AppHost.dialogText()).contains("Wrong Dialer"));
        submit(login, "100104", "secret100104");
        host.until("inactive", 10000, () -> String.valueOf(AppHost.dialogText()).contains("Inactive Dialer"));
        assertEquals(Login.class, host.top().getClass());
    }

    @Test
    public void startWithStoredAccountOpensHome() {
        register(USER, PASSWORD);
        AppHost again = new AppHost().launch();
        again.await(HomeSIP.class, 15000);
        again.until("Registered", 10000, () -> "Registered".equals(PreferenceManager
                .getDefaultSharedPreferences(again.app).getString("reg_status", "")));
    }
}
