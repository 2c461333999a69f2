/*
 * Robolectric tests for the money screens reached from HomeSIP's options menu: rates, voucher
 * recharge, credit transfer, purchase pages, customer service, and re-provisioning through
 * Settings. Balances and vouchers are set up and checked through admin calls on the provider
 * (AppHost.provider), and the screens' responses are read from dialog text with waitDialog. Every
 * test registers an account first, because open and the tab lookups go through the live HomeSIP
 * instance.
 */
package com.meldarix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import android.preference.PreferenceManager;
import com.meldarix.app.api.SipProfile;
import com.meldarix.app.db.DBProvider;
import com.meldarix.app.R;
import com.meldarix.app.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rates, voucher, transfer, purchase credit and customer service, from HomeSIP's menu. */
@RunWith(RobolectricTestRunner.class)
public class MoneyTest {

    /**
     * USER pays; OTHER receives transfers and becomes the new login in the Settings test.
     */
    static final String USER = "100102", OTHER = "100103";

    /** Opens the screen of a HomeSIP menu item, as a user would. */
    static <T extends Activity> T open(AppHost host, int item, Class<T> cls) {
        // Clicks the menu item with this id on HomeSIP through its Robolectric shadow, then waits
        // up to 5 s for an activity of the given class.
        shadowOf((Activity) HomeSIP.getInstance()).clickMenuItem(item);
        return host.await(cls, 5000);
    }

    /**
     * String.valueOf turns a missing dialog into "null", so the check never throws while no dialog
     * is showing yet.
     */
    static void waitDialog(AppHost host, String text) {
        host.until(text, 10000, () -> String.valueOf(AppHost.dialogText()).contains(text));
    }

    /**
     * Reads the account's balance back from the provider as the text it returns, for example
     * "2.00".
     */
    static String balance(String user) {
        return AppHost.provider("GET", "/admin/balance?username=" + user, null);
    }

    @Test
    public void ratesShowRateAndMinutes() {
        AppHost host = AccountTest.register(USER, "secret100102");
        AppHost.provider("POST", "/admin/balance", "username=" + USER + "&amount=1.00");
        Rates rates = open(host, 1, Rates.class);
        // Submitting with the number field still empty must prompt for a number rather than query
        // a rate.
        rates.findViewById(R.id.checksubmit).performClick();
        waitDialog(host, "Please enter the Mobile number");
        ((EditText) rates.findViewById(R.id.screen_identity_editText_check)).setText("442071234567");
        rates.findViewById(R.id.checksubmit).performClick();
        waitDialog(host, "For 442071234567 rate is 0.0350 and call duration is 28 mins");
    }

    /**
     * The balance starts at 0 so that the recharge's 5 can be checked exactly as "5.00".
     */
    @Test
    public void rechargePinRefusesUnknownVoucherAndCreditsAGoodOne() {
        AppHost host = AccountTest.register(USER, "secret100102");
        AppHost.provider("POST", "/admin/balance", "username=" + USER + "&amount=0");
        // A new pin on every run, which therefore cannot already exist as a voucher when it is
        // first tried.
        String pin = "8" + System.nanoTime();
        RechargePin recharge = open(host, 2, RechargePin.class);
        EditText code = recharge.findViewById(R.id.screen_identity_editText_rechargecode);
        code.setText(pin);
        recharge.findViewById(R.id.vouchersubmit).performClick();
        waitDialog(host, "Invalid Voucher");
        // The voucher is created only after the first attempt is refused; the same pin is then
        // entered again and resubmitted.
        AppHost.provider("POST", "/admin/voucher", "pin=" + pin + "&amount=5");
        code.setText(pin);
        recharge.findViewById(R.id.vouchersubmit).performClick();
        waitDialog(host, "Recharge successful");
        assertEquals("5.00", balance(USER));
    }

    /**
     * The balances start at 3 and 0. Sending 1 leaves 2.00 and 1.00, and sending 5 then exceeds
     * the 2.00 left, so it is refused and USER stays at 2.00.
     */
    @Test
    public void transferCreditMovesCreditAndRefusesMoreThanTheBalance() {
        AppHost host = AccountTest.register(USER, "secret100102");
        AppHost.provider("POST", "/admin/balance", "username=" + USER + "&amount=3");
        AppHost.provider("POST", "/admin/balance", "username=" + OTHER + "&amount=0");
        TransferCredit transfer = open(host, 3, TransferCredit.class);
        send(transfer, "1");
        waitDialog(host, "Transferred 1 to " + OTHER);
        assertEquals("2.00", balance(USER));
        assertEquals("1.00", balance(OTHER));
        send(transfer, "5");
        waitDialog(host, "Insufficient balance");
        assertEquals("2.00", balance(USER));
    }

    /**
     * Fills in the recipient (always OTHER) and the amount, then presses the transfer button. The
     * result arrives asynchronously as a dialog.
     */
    static void send(TransferCredit transfer, String amount) {
        ((EditText) transfer.findViewById(R.id.screen_identity_editText_account)).setText(OTHER);
        ((EditText) transfer.findViewById(R.id.screen_identity_editText_amount)).setText(amount);
        transfer.findViewById(R.id.screen_identity_btnpintransfer).performClick();
    }

    @Test
    public void purchaseCreditLoadsTheGivenPage() {
        AppHost host = AccountTest.register(USER, "secret100102");
        // The provider URL with a trailing "/provision" removed. The $ anchor removes it only at
        // the end, and a URL without it stays unchanged.
        String base = AppHost.PROVIDER.replaceFirst("/provision$", "");
        PurchaseCredit page = open(host, 4, PurchaseCredit.class);
        assertEquals(base + "/onlinecharge", shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        // Finishes the first page and lets queued work run, so the second open starts again from
        // HomeSIP's menu.
        page.finish();
        host.pump();
        // Menu items 4 and 5 both open PurchaseCredit, one loading the charge page and the other
        // the rates page.
        page = open(host, 5, PurchaseCredit.class);
        assertEquals(base + "/rates", shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void customerServiceMailsTheSupportAddress() {
        AppHost host = AccountTest.register(USER, "secret100102");
        // Tab 8 holds the customer service list, and clicking its first row, with no view, should
        // start a send-mail intent.
        HomeSIP.getInstance().getTabHost().setCurrentTab(8);
        CustomerService service = (CustomerService) HomeSIP.getInstance().getCurrentActivity();
        service.getListView().performItemClick(null, 0, 0);
        host.pump();
        // The host records intents that leave the app, and the newest one is the mail.
        Intent mail = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@localhost", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(USER));
        // Back from this tab finishes HomeSIP itself.
        service.onBackPressed();
        assertTrue(HomeSIP.getInstance().isFinishing());
    }

    /**
     * Needs both SIP registration and an XMPP connection first, so that re-registration of both
     * can be observed afterwards.
     */
    @Test
    public void settingsReprovisionsAndRegistersAgainWithNewCredentials() {
        AppHost host = DialerTest.registered();
        host.until("XMPP", 10000, HomeSIP::isConnected);
        HomeSIP before = HomeSIP.getInstance();
        before.getTabHost().setCurrentTab(5);
        Settings settings = (Settings) before.getCurrentActivity();
        ((EditText) settings.findViewById(R.id.screen_identity_editText_impi)).setText(OTHER);
        ((EditText) settings.findViewById(R.id.screen_identity_editText_password)).setText("secret" + OTHER);
        // Submitting new credentials is expected to replace HomeSIP, so the test waits until the
        // singleton is a different instance.
        settings.findViewById(R.id.screen_identity_btnsubmit).performClick();
        host.until("a new home", 15000, () -> HomeSIP.getInstance() != before);
        // Account row 1 must now hold OTHER. Both the SIP registration and the XMPP connection
        // must then come back up for it.
        assertEquals(OTHER, SipProfile.getProfileFromDbId(host.app, 1, DBProvider.ACCOUNT_FULL_PROJECTION).username);
        host.until("SIP and XMPP again", 15000, () -> "Registered".equals(PreferenceManager.getDefaultSharedPreferences(host.app)
                .getString("reg_status", "")) && HomeSIP.isConnected());
        assertEquals(OTHER + "@127.0.0.1", PreferenceManager.getDefaultSharedPreferences(host.app).getString("account_jabberID", ""));
    }
}
