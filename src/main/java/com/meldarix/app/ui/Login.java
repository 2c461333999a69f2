/*
 * Collects a username, password and phone number, checks them against a remote settings service,
 * and turns the answer into the single stored SIP account plus a set of preference values. On
 * submit, buildAccount validates the fields and starts getAccount_details. Its background step
 * calls DataParsing.setOPXMLData and keeps the result in the static status. Back on the UI thread,
 * status 5 leads to setProfileAccount, which fills the SipProfile and preferences from
 * DataParsing's static fields, stores XMPP login values, inserts or updates the profile through
 * the content resolver and opens HomeSIP. A separate thread then fetches a rate table over HTTP
 * and rewrites the rates database, while the static is_screen_active flag gates every dialog and
 * navigation that follows asynchronous work.
 */
package com.meldarix.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.meldarix.app.Iconstants.DataParsing;
import com.meldarix.app.R;
import com.meldarix.app.api.SipProfile;
import com.meldarix.app.db.DBProvider;
import com.meldarix.app.db.RatesDBManager;
import com.meldarix.app.utils.PreferencesProviderWrapper;
import com.telvalin.xmpp.client.exceptions.VOXXMPPAdressMalformedException;
import com.telvalin.xmpp.client.util.XMPPHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Class is used for Registration of account and updating Account
 */

public class Login extends Activity {
    /**
     * Input fields bound in onCreate; buildAccount reads mEtUsername for both branpin and
     * username.
     */
    private EditText mEtUsername, mEtPassword, mETphone, mEtbrandpin;
    private InputMethodManager mInputMethodManager;
    /**
     * Profile loaded from database id 1. An id of -1 means no stored account yet and chooses
     * insert over update when saving. It is reloaded before each attempt, so a save works on
     * current data.
     */
    private SipProfile account;
    /**
     * Result code of the last DataParsing.setOPXMLData call, written on a background thread and
     * read later on the UI thread. Only 5 leads to saving; 2 and 3 pick specific alert texts, and
     * 111 suppresses the alert. Being static, it outlives this activity instance.
     */
    private static int status = 0;
    /**
     * Private preference files read once in onCreate to copy stored method names and key strings
     * into Splash's static fields.
     */
    private SharedPreferences sp, sp_webmethod, sp_brandkey, sp_carrierkey,
            sp_countrykey, sp_imeikey, sp_versionkey;
    private CheckBox mshowPassword;
    Button submit, cancel;

    /**
     * Preference wrapper created in onCreate; setProfileAccount replaces it with a fresh instance
     * before writing the server values.
     */
    private PreferencesProviderWrapper prefProviderWrapper;
    PreferencesProviderWrapper ppp;
    /**
     * Screen title, switched between SETTINGS and REGISTRATION in onResume.
     */
    TextView registration;

    /**
     * Values captured by buildAccount and read later by the background request and by
     * setProfileAccount. callId comes from the default preference caller_id and becomes the
     * display prefix of the SIP account id.
     */
    private String branpin, username, password, callId;

    /**
     * Kept so the thread in saveAccount can post its alert through runOnUiThread.
     */
    private Activity activity;

    /**
     * Set true on every submit; nothing in this class resets it.
     */
    public static boolean reg_bal = false;

    /**
     * True while this screen is in use: set in onCreate and onResume, cleared by cancel and back.
     * It is checked after asynchronous work before navigating or showing an alert, since an alert
     * cannot be shown on a finished activity.
     */
    private static boolean is_screen_active = false;

    private TextView newuserview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        prefProviderWrapper = new PreferencesProviderWrapper(
                getApplicationContext());
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        activity = this;
        // The version label is optional; any failure reading package info leaves it blank.
        TextView tv_version = (TextView) findViewById(R.id.tv_version);
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            String versionName = pinfo.versionName;
            tv_version.setText("Version : " + versionName);
        } catch (Exception e) {
        }

        is_screen_active = true;
        mEtUsername = (EditText) findViewById(R.id.screen_identity_editText_impi);
        mEtPassword = (EditText) findViewById(R.id.screen_identity_editText_password);
        mETphone = (EditText) findViewById(R.id.screen_identity_editText_phone);
        mshowPassword = (CheckBox) findViewById(R.id.screen_identity_checkBox_showPassword);

        submit = (Button) findViewById(R.id.screen_identity_btnsubmit);
        cancel = (Button) findViewById(R.id.screen_identity_btncancel);
        registration = (TextView) findViewById(R.id.login);
        newuserview = (TextView) findViewById(R.id.screen_identity_text_newusr);
        newuserview.setMovementMethod(LinkMovementMethod.getInstance());
        // The New User link is shown only when a signup URL is configured; the LinkMovementMethod
        // set above makes the anchor clickable.
        if (DataParsing.signup_url.length() > 0) {

            String sinup_url = "<a href=" + DataParsing.signup_url
                    + ">New User?</a>";

            newuserview.setText(Html.fromHtml(sinup_url));
        }

        // With a stored account the fields are filled from the database; otherwise only hints are
        // shown.
        account = SipProfile.getProfileFromDbId(this, 1,
                DBProvider.ACCOUNT_FULL_PROJECTION);

        if (account.id != -1) {
            updateDataBaseDescriptions();
        } else {
            updateDescriptions();
        }
        /*
         * Getting the OPXML Link
		 */
        sp = getApplicationContext().getSharedPreferences("opxmllink", Context.MODE_PRIVATE);

		/*
		 * Getting the Method Names
		 */
        sp_webmethod = getApplicationContext().getSharedPreferences(
                "method_name", Context.MODE_PRIVATE);

		/*
		 * Getting the Key values
		 */
        sp_brandkey = getApplicationContext().getSharedPreferences("key", Context.MODE_PRIVATE);
        sp_countrykey = getApplicationContext().getSharedPreferences(
                "counrtkey", Context.MODE_PRIVATE);

        sp_carrierkey = getApplicationContext().getSharedPreferences("ispkey",
                Context.MODE_PRIVATE);

        sp_imeikey = getApplicationContext().getSharedPreferences("imeikey", Context.MODE_PRIVATE);

        sp_versionkey = getApplicationContext().getSharedPreferences(
                "versionkey", Context.MODE_PRIVATE);

        // Stored values are copied into Splash's static fields before any request, so calls made
        // from this screen see them. Missing keys become empty strings, and key values are
        // trimmed.
        Splash.METHOD_NAME = sp_webmethod.getString("method_name", "");
        // The SOAP action is the method name itself.
        Splash.SOAP_ACTION = Splash.METHOD_NAME;
        Splash.brand_key = sp_brandkey.getString("webkey", "").trim();
        Splash.country_key = sp_countrykey.getString("save_country_key", "")
                .trim();
        Splash.isp_key = sp_carrierkey.getString("save_carrier_key", "").trim();
        Splash.imei_key = sp_imeikey.getString("save_imei_key", "").trim();
        Splash.versionNum_key = sp_versionkey.getString("save_version_key", "")
                .trim();

        mshowPassword.setButtonDrawable(R.drawable.checkbox_normal);

        // Swaps the checkbox drawable and the password field's input type according to the checked
        // state.
        mshowPassword
                .setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            mshowPassword
                                    .setButtonDrawable(R.drawable.checkbox_active);
                            mEtPassword
                                    .setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        } else {
                            mEtPassword
                                    .setInputType(InputType.TYPE_CLASS_TEXT
                                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            mshowPassword
                                    .setButtonDrawable(R.drawable.checkbox_normal);
                        }
                    }
                });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                reg_bal = true;

                if (mInputMethodManager != null) {
                    mInputMethodManager.hideSoftInputFromWindow(
                            mEtPassword.getWindowToken(), 0);
                }
                // A first registration with no stored account sets deviceHit to true before the
                // fields are validated, so the flag is set even if validation then fails.
                if (account.id == -1) {
                    prefProviderWrapper.setPreferenceStringValue("deviceHit",
                            "true");
                }
                buildAccount();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Clearing the flag before finishing stops a pending result from opening HomeSIP
                // or showing an alert.
                Login.is_screen_active = false;
                finish();

            }
        });

        // Runs after updateDataBaseDescriptions, so the phone field always ends up with the
        // phonevalue preference, or an empty string when it is unset.
        mETphone.setText(prefProviderWrapper.getPreferenceStringValue("phonevalue",
                ""));
    }

    /**
     * Trims the fields, rejects empty values or a username with embedded spaces with an alert, and
     * otherwise starts getAccount_details. The password is checked only for emptiness, so a
     * password like "a b" passes while a username "a b" is rejected.
     */
    protected void buildAccount() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext());

        branpin = mEtUsername.getText().toString().trim();
        username = mEtUsername.getText().toString().trim();
        password = mEtPassword.getText().toString().trim();
        callId = prefs.getString("caller_id", "");

        // branpin and username hold the same text, so one empty or spaced username fails both
        // tests.
        if ((branpin.trim().length() == 0) || (username.trim().length() == 0)
                || ((password.length() == 0))) {

            new AlertDialog.Builder(this).setTitle("ALERT")
                    .setMessage(" Please enter the credentials ").show();

        } else if (branpin.contains(" ") || username.contains(" ")) {
            new AlertDialog.Builder(this).setTitle("ALERT")
                    .setMessage("Please enter the valid credentials").show();
        } else {
            new getAccount_details().execute();
        }
    }

    /**
     * Save path that performs the request and the database write on a plain thread instead of the
     * AsyncTask. It needs a connected or connecting mobile or Wi-Fi network; otherwise it only
     * shows a toast and leaves submit enabled.
     */
    private void saveAccount() {
        ConnectivityManager cm = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // a device without a mobile or Wi-Fi radio has no info for it
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean is_3g = mobile != null && mobile.isConnectedOrConnecting();

        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean is_wifi = wifi != null && wifi.isConnectedOrConnecting();

        if (!is_3g && !is_wifi) {
            Toast.makeText(this,
                    "Please make sure your Network Connection is ON",
                    Toast.LENGTH_LONG).show();

        } else {

            // Submit stays disabled until an alert re-enables it or the screen closes, which
            // prevents a second overlapping request.
            submit.setEnabled(false);
            account = SipProfile.getProfileFromDbId(this, 1,
                    DBProvider.ACCOUNT_FULL_PROJECTION);

            try {
                Thread thr = new Thread() {
                    @Override
                    public void run() {
                        try {

                            boolean is_opxml = true;
                            if (is_opxml) {
                                status = DataParsing.setOPXMLData(
                                        Splash.userSettings_httpLink, branpin,
                                        username, password);
                                // setProfileAccount runs first, so getDbContentValues already
                                // carries the new server values when the row is written.
                                if (status == 5) {
                                    setProfileAccount();

                                    if (account.id == -1) {
                                        getContentResolver().insert(
                                                SipProfile.ACCOUNT_URI,
                                                account.getDbContentValues());

                                    } else

                                        getContentResolver().update(
                                                ContentUris.withAppendedId(
                                                        SipProfile.ACCOUNT_ID_URI_BASE,
                                                        account.id),
                                                account.getDbContentValues(),
                                                null, null);

                                    close();
                                } else {

                                    // The alert must be built on the UI thread. Any status other
                                    // than 5 shows Server Error, except 2, which shows Inactive
                                    // Dialer.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (is_screen_active) {

                                                String alert_msg = "Server Error.";
                                                if (status == 2) {
                                                    alert_msg = "Inactive Dialer";
                                                }

                                                submit.setEnabled(true);
                                                new AlertDialog.Builder(
                                                        activity)
                                                        .setTitle("ALERT")
                                                        .setMessage(alert_msg)
                                                        .show();

                                            }
                                        }

                                    });
                                }

                            } else {

                                status = 5;

                                setProfileAccount();

                                if (account.id == -1) {
                                    getContentResolver().insert(
                                            SipProfile.ACCOUNT_URI,
                                            account.getDbContentValues());

                                } else

                                    getContentResolver().update(
                                            ContentUris
                                                    .withAppendedId(
                                                            SipProfile.ACCOUNT_ID_URI_BASE,
                                                            account.id),
                                            account.getDbContentValues(),
                                            null, null);

                                close();
                            }
                        } catch (Exception ee) {
                            // Any exception in the thread still calls close, so the user lands on
                            // HomeSIP and the trace is printed.
                            close();
                            ee.printStackTrace();
                        }

                    }
                };

                thr.start();

            } catch (Exception ee) {
                close();
                ee.printStackTrace();
            }

        }// Mobile/wifi ON

    }

    @Override
    public void onBackPressed() {
        Login.is_screen_active = false;
        finish();
    }

    /**
     * The title reads SETTINGS only when the username field has text and a stored account existed
     * when account was last loaded.
     */
    @Override
    protected void onResume() {
        Login.is_screen_active = true;
        super.onResume();

        if ((mEtUsername.getText().toString().length() > 0)
                && (account.id != -1)) {
            registration.setText("SETTINGS");
        } else {

            registration.setText("REGISTRATION");
        }

    }

    /**
     * Copies the server answer held in DataParsing's static fields into preferences and into
     * account, then stops the SIP service for an existing account and saves the XMPP values.
     * Callers run it after a status-5 answer and before the insert or update, which read account.
     */
    protected void setProfileAccount() {

        try {
            // A missing or changed username sets deviceHit to true, so the same flag is raised for
            // a new device and for a user switch.
            if (account.username == null
                    || !account.username.equals(mEtUsername.getText()
                    .toString().trim())) {

                prefProviderWrapper.setPreferenceStringValue("deviceHit",
                        "true");

            }
        } catch (Exception e) {
        }

        prefProviderWrapper = new PreferencesProviderWrapper(
                getApplicationContext());

        try {
            prefProviderWrapper.setPreferenceStringValue("registrarIp",
                    DataParsing.registrarIp.split(":")[0]);
        } catch (Exception e) {
        }

        prefProviderWrapper.setPreferenceStringValue("ptime",
                DataParsing.size.trim());
        prefProviderWrapper.setPreferenceStringValue("vpn",
                DataParsing.vpn.trim());

        prefProviderWrapper.setPreferenceStringValue("newkey",
                DataParsing.newkey.trim());
        prefProviderWrapper.setPreferenceStringValue("en_pref",
                DataParsing.en_pref);
        prefProviderWrapper.setPreferenceStringValue("pref",
                DataParsing.prefix.trim());
        prefProviderWrapper.setPreferenceStringValue("oldkey",
                DataParsing.oldkey.trim());
        prefProviderWrapper.setPreferenceStringValue("username", mEtUsername
                .getText().toString().trim());
        prefProviderWrapper.setPreferenceStringValue("balance", DataParsing.bal_url);
        prefProviderWrapper.setPreferenceStringValue("pin2pin",
                DataParsing.pin2pin);
        prefProviderWrapper.setPreferenceStringValue("phonevalue", mETphone
                .getText().toString());
        prefProviderWrapper.setPreferenceStringValue("vrecharge",
                DataParsing.vRecharge);
        prefProviderWrapper.setPreferenceStringValue("onlinecharge",
                DataParsing.onlineCredit);
        prefProviderWrapper.setPreferenceStringValue("email", DataParsing.email);
        prefProviderWrapper.setPreferenceStringValue("ratesWebURL",
                DataParsing.ratesWebURL);

        prefProviderWrapper.setPreferenceStringValue("fileserver",
                DataParsing.FILE_UPLOAD_URL);

        // sprt falls back to 2635 when the server gives none.
        if (DataParsing.sprt == null || DataParsing.sprt.length() == 0) {
            prefProviderWrapper.setPreferenceStringValue("sprt", "2635");
        } else {
            prefProviderWrapper.setPreferenceStringValue("sprt",
                    DataParsing.sprt.trim());
        }

        // An empty rtrp falls back to 4000 for both the preference and rtp_port. A non-numeric
        // value makes parseInt throw, and the exception leaves this method before the account is
        // finished.
        if (DataParsing.rtrp.trim() == null
                || DataParsing.rtrp.trim().length() == 0) {
            prefProviderWrapper.setPreferenceStringValue("rtrp", "4000");
            account.rtp_port = Integer.parseInt("4000");
        } else {
            prefProviderWrapper.setPreferenceStringValue("rtrp",
                    DataParsing.rtrp.trim());
            account.rtp_port = Integer.parseInt(DataParsing.rtrp.trim());
        }
        account.display_name = username;
        account.username = username;
        account.data = password;

        // An empty rereg falls back to 1800 for both the preference and reg_timeout.
        if (DataParsing.rereg.trim() == null
                || DataParsing.rereg.trim().length() == 0) {
            prefProviderWrapper.setPreferenceStringValue("rereg", "1800");
            account.reg_timeout = Integer.parseInt("1800");
        } else {
            prefProviderWrapper.setPreferenceStringValue("rereg",
                    DataParsing.rereg.trim());
            account.reg_timeout = Integer.parseInt(DataParsing.rereg.trim());
        }

        // ka_interval falls back to 5 and, unlike the other values, is not written to preferences.
        if (DataParsing.keep.trim() == null
                || DataParsing.keep.trim().length() == 0) {
            account.ka_interval = Integer.parseInt("5");
        } else {
            account.ka_interval = Integer.parseInt(DataParsing.keep.trim());
        }

        account.reg_uri = "sip:" + DataParsing.registrarIp.trim();
        String serverIp[] = account.reg_uri.split(":");
        account.acc_id = callId + "<sip:" + Uri.encode(username) + "@"
                + serverIp[1].trim() + ">";
        account.realm = "*";
        account.scheme = "Digest";
        account.datatype = 0;
        account.transport = 0;

        // When vpn is "on" in any letter case, DataParsing.ip becomes the only proxy; otherwise
        // proxies are cleared.
        if (DataParsing.vpn.trim().equalsIgnoreCase("on")) {

            account.proxies = new String[]{"sip:" + DataParsing.ip.trim()};
        } else {
            account.proxies = null;
        }

        // For an existing account with a bound service, registration of account 1 is set to 0 and
        // SIP is stopped. Remote failures are only logged and do not stop the save.
        if (account.id != -1 && HomeSIP.service != null) {
            try {
                HomeSIP.service.setAccountRegistration(1, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            try {
                HomeSIP.service.sipStop();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        verifyAndSavePreferences();
    }

    private void verifyAndSavePreferences() {

        String jabberID = null;
        String jabberPW = null;
        String jabberResource = null;

        jabberPW = mEtPassword.getText().toString().trim();
        try {
            jabberID = XMPPHelper.verifyJabberID(mEtUsername.getText()
                    .toString().trim()
                    + "@"
                    + DataParsing.registrarIp.split(":")[0]);
        } catch (VOXXMPPAdressMalformedException e) {
            e.printStackTrace();
            jabberID = account.username;
        }

        // The resource is the app name, a dot, and eight uppercase hex digits of a random int.
        // nextInt -1 gives ".FFFFFFFF" and 255 gives ".000000FF", so every save produces a new
        // resource.
        jabberResource = String.format("%s.%08X", getApplicationContext()
                        .getString(R.string.app_name),
                new Random().nextInt());

        savePreferences(jabberID, jabberPW, jabberResource);
    }

    /**
     * Writes to the default shared preferences with commit, which is synchronous, so the values
     * are stored before the method returns. The port is fixed to the standard XMPP client port
     * 5222.
     */
    private void savePreferences(String jabberID, String jabberPW,
                                 String jabberResource) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        Editor edit = sharedPreferences.edit();

        edit.putString("account_jabberID", jabberID);
        edit.putString("account_jabberPW", jabberPW);
        edit.putString("account_resource", jabberResource);
        edit.putString("account_port", "5222");

        edit.commit();
    }

    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, an existing HomeSIP in the task is brought forward and the
     * activities above it are cleared. finish also ends this screen if it is not among them.
     */
    private void close() {
        Intent intent = new Intent(this, HomeSIP.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Fills the fields from the stored account; account.data holds the password set by
     * setProfileAccount.
     */
    private void updateDataBaseDescriptions() {

        mEtUsername.setText(account.username);
        mEtPassword.setText(account.data);
        mETphone.setText(prefProviderWrapper
                .getPreferenceStringValue("phonevalue"));

    }

    /**
     * Used when no account exists, so the fields show hints instead of values.
     */
    private void updateDescriptions() {

        mEtUsername.setHint("Enter Username*");
        mEtPassword.setHint("Enter Password*");
        mETphone.setHint("Enter Phone Number");

    }

    /**
     * Main registration path. onPreExecute, on the UI thread, disables submit, clears the balance,
     * reloads account and shows a cancelable progress dialog. doInBackground makes only the
     * network call, and onPostExecute applies the result on the UI thread.
     */
    private class getAccount_details extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {

            ConnectivityManager cm = (ConnectivityManager) Login.this
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            // a device without a mobile or Wi-Fi radio has no info for it
            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobile != null)
                mobile.isConnectedOrConnecting();

            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifi != null)
                wifi.isConnectedOrConnecting();

            submit.setEnabled(false);
            DataParsing.balance = "";
            account = SipProfile.getProfileFromDbId(Login.this,
                    1, DBProvider.ACCOUNT_FULL_PROJECTION);

            // Indeterminate and cancelable; onPostExecute dismisses it on every path.
            progressDialog = ProgressDialog.show(Login.this, null,
                    "Registering ...", true, true);

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                Splash.status_opxml = 11;
                // Runs off the UI thread; only the static status is written here and read in
                // onPostExecute.
                status = DataParsing.setOPXMLData(Splash.userSettings_httpLink,
                        branpin, username, password);
            } catch (Exception e) {
                // no answer was read: not the status of an earlier login
                status = 3;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // On success the account is built and saved before leaving the screen, and the rates
            // fetch runs in parallel.
            if (status == 5) {

                setProfileAccount();

                // Rates are fetched after a two-second pause on their own thread, because
                // getAllRates blocks on the network. It reads account.username, which
                // setProfileAccount has already set, and failures are only printed.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            SystemClock.sleep(2000);
                            getAllRates();
                        } catch (Exception ee) {
                            System.out
                                    .println("Exception in Reading the Account_balance");
                        }
                    }
                }).start();

                if (account.id == -1) {
                    getContentResolver().insert(SipProfile.ACCOUNT_URI,
                            account.getDbContentValues());

                } else {
                    getContentResolver().update(
                            ContentUris.withAppendedId(
                                    SipProfile.ACCOUNT_ID_URI_BASE, account.id),
                            account.getDbContentValues(), null, null);

                }
                // Navigates to HomeSIP only while the screen is active; either way the dialog is
                // dismissed.
                if (is_screen_active) {
                    close();
                    progressDialog.dismiss();
                } else {
                    progressDialog.dismiss();
                }

            } else if (is_screen_active && status != 111) {
                String message = "Wrong Dialer";
                if (status == 2) {
                    message = "Inactive Dialer";
                }
                // Status 3 is also what doInBackground sets when the call throws.
                if (status == 3) {
                    message = "Please check your network connection is ON and contact support team for more information";
                }
                submit.setEnabled(true);
                new AlertDialog.Builder(Login.this).setTitle("ALERT")
                        .setMessage(message).show();
                // Any error from dismissing the dialog is ignored, so it cannot interrupt the
                // alert path.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }

            } else {
                submit.setEnabled(true);
                progressDialog.dismiss();
            }
        }

    }

    /**
     * Posts one form field, request, holding JSON with LOGINUSER, LOGINSECRET as
     * DataParsing.encrypt_SHA1 of api_pwd, SECTION BALANCE, ACTION RATES and DATA carrying
     * USERNAME. A null account username is sent as the text "null" through String.valueOf. It
     * blocks on the network, so it must run off the UI thread.
     */
    public void getAllRates() {
        InputStream is = null;

        // http post
        HttpClient httpclient = new DefaultHttpClient();

        HttpPost httppost = new HttpPost(DataParsing.api_url);

        String userName = null;
        if (account != null)
            userName = account.username;

        try {
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

            JSONObject requestData = new JSONObject();
            requestData.put("USERNAME", String.valueOf(userName));
            JSONObject request = new JSONObject();
            request.put("LOGINUSER", String.valueOf(DataParsing.api_usr));
            request.put("LOGINSECRET",
                    String.valueOf(DataParsing.encrypt_SHA1(DataParsing.api_pwd)));
            request.put("SECTION", "BALANCE");
            request.put("ACTION", "RATES");
            request.put("DATA", requestData);
            nameValuePairs
                    .add(new BasicNameValuePair("request", request.toString()));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            is = entity.getContent();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If the request failed, is is still null, building the reader throws, and the outer catch
        // prints the error. The finally block shuts the client down on every path.
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(is, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();

            // Process the basic response.
            String result = sb.toString();
            // A response containing "No Data" anywhere returns without touching the stored rates.
            if (result != null && result.length() > 0) {
                if (result.contains("No Data")) {
                    return;
                }
                // DATA is itself a JSON string and is parsed a second time. For example,
                // {"DATA":"{\"RESULT\":[{\"prefix\":\"44\",\"rate\":\"0.02\"}]}"} yields one row
                // with prefix 44 and rate 0.02.
                JSONObject ratesBasic = new JSONObject(result);
                String dataContent = ratesBasic.getString("DATA");
                JSONObject ratesDetail = new JSONObject(dataContent);
                JSONArray jarray1 = ratesDetail.getJSONArray("RESULT");
                // Old rates are deleted only when the new list is non-empty. A bad row is logged
                // and skipped, so the table can end up holding only part of the list.
                if (jarray1.length() > 0) {
                    try {
                        RatesDBManager dbmanager = new RatesDBManager(getApplicationContext());
                        dbmanager.deleteAll();
                    } catch (Exception exp) {
                    }
                }

                for (int i = 0; i < jarray1.length(); i++) {
                    try {
                        JSONObject c = jarray1.getJSONObject(i);
                        String prefix = c.getString("prefix");
                        String rate = c.getString("rate");

                        addrows(prefix, rate);
                    } catch (Exception e) {
                        Log.e("Buffer Error", "Error converting result "
                                + e.toString());
                    }
                }

            }
        } catch (Exception e) {
            System.out
                    .println("Error in Calling rates :: " + e.getLocalizedMessage());
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * Posts un and type as MD5 hex digests of the username and the word rates. It expects a
     * top-level JSON array of prefix and rate objects and appends each row without clearing old
     * ones. Every failure is swallowed.
     */
    public void getAllRatesold() {
        InputStream is = null;

        // http post
        HttpClient httpclient = new DefaultHttpClient();

        HttpPost httppost;
        // A non-null DataParsing.vRecharge is used directly; otherwise the stored vrecharge
        // preference is used.
        if (DataParsing.vRecharge != null) {
            httppost = new HttpPost(DataParsing.vRecharge);

        } else {
            httppost = new HttpPost(prefProviderWrapper.getPreferenceStringValue("vrecharge",
                    DataParsing.vRecharge));
        }

        String userName = username;
        String type = "rates";

        try {
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("un",
                    encryptString(userName)));
            nameValuePairs.add(new BasicNameValuePair("type",
                    encryptString(type)));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            is = entity.getContent();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(is, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();

            System.out.println("Here value is jobj is " + sb.toString());

            JSONArray jarray = new JSONArray(sb.toString());
            for (int i = 0; i < jarray.length(); i++) {
                try {
                    JSONObject c = jarray.getJSONObject(i);
                    String prefix = c.getString("prefix");
                    String rate = c.getString("rate");

                    addrows(prefix, rate);
                } catch (Exception e) {
                    Log.e("Buffer Error", "Error converting result "
                            + e.toString());
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the MD5 digest of the input's bytes in the platform default charset, as 32 lowercase
     * hex digits. Each byte is masked to 0 to 255 and padded to two digits: -1 gives "ff" and 10
     * gives "0a". It returns an empty string if MD5 is unavailable, and a null input throws.
     */
    public static String encryptString(String input) {
        try {
            // getInstance() method is called with algorithm MD5
            MessageDigest md = MessageDigest.getInstance("MD5");
            // digest() method is called to calculate message digest
            // of the input string returned as array of
            // byte
            md.update(input.getBytes());
            byte[] messageDigest = md.digest();
            // Convert byte array into a hex string
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();
        }
        // For specifying wrong message digest algorithms
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Opens a new RatesDBManager for each row and ignores failures, so a row that cannot be stored
     * is dropped silently.
     */
    private void addrows(String prefix, String rate) {
        try {
            RatesDBManager dbmanager = new RatesDBManager(
                    getApplicationContext());
            dbmanager.addRow(prefix, rate);
        } catch (Exception exp) {
        }

    }

}
