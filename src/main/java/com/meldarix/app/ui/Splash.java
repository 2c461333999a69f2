/*
 * Runs as the launch screen. It checks connectivity, seeds and loads provisioning settings from
 * private preference files and records device identifiers. A background thread then fetches server
 * configuration for the stored SIP account and routes to the home screen or the login screen. That
 * thread calls saveAccount, which fetches provisioning data through DataParsing; only when the
 * returned status is 5 does it write the SIP, XMPP and rate settings via save and start a separate
 * thread that downloads call rates into the rates table. Static fields such as status, dbphnos and
 * the key strings are shared with other classes and across threads, while a GetContacts task runs
 * in parallel to prune stored VoIP contact numbers.
 */
package com.meldarix.app.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.meldarix.app.Iconstants.DataParsing;
import com.meldarix.app.R;
import com.meldarix.app.api.SipProfile;
import com.meldarix.app.db.ContactVoipDatabase;
import com.meldarix.app.db.DBAdapter;
import com.meldarix.app.db.DBProvider;
import com.meldarix.app.db.RatesDBManager;
import com.meldarix.app.utils.GetLocation;
import com.meldarix.app.utils.Log;
import com.meldarix.app.utils.PreferencesProviderWrapper;
import com.meldarix.app.utils.PreferencesWrapper;
import com.telvalin.xmpp.client.exceptions.VOXXMPPAdressMalformedException;
import com.telvalin.xmpp.client.util.XMPPHelper;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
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
import org.json.JSONObject;

/**
 * Activity whose onCreate does all setup synchronously, then hands the slow network work to a
 * worker thread; navigation happens from that thread, and pressing back or leaving the screen
 * finishes the activity.
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
public class Splash extends Activity {

    public static final String DISPLAY_MESSAGE_ACTION = "com.telvalin.mosippro.DISPLAY_MESSAGE";
    public static final String EXTRA_MESSAGE = "message";
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String SERVER_URL_MISSED = "https://192.168.4.123/push-u2call/api/index.php";

    private DBAdapter database;
    /**
     * Filled by GetContacts with the stored contact numbers, then narrowed to those absent from
     * the phone's address book; it is public and static, so other classes see the last pruned
     * list.
     */
    public static ArrayList<String> dbphnos;

    /**
     * Loaded from account row 1 in onCreate and reloaded in saveAccount; an id of -1 is treated as
     * no account and leads to the Login screen.
     */
    private SipProfile account = null;
    /**
     * Chooses, in the worker thread's finally block, between opening Login and showing a network
     * error dialog.
     */
    private boolean alert_status = false;
    /**
     * Result code from DataParsing.setOPXMLData; 5 is the only value treated as success. The
     * worker thread writes it inside saveAccount and reads it right after that call returns.
     */
    public static int status = 5;
    public static String brandpin;
    /**
     * Set by onBackPressed so the worker thread skips starting the next screen once the user has
     * backed out.
     */
    private boolean backbutton_status;
    public static String name;
    public static int totalAccounts;

    /**
     * Each handle points at its own private preference file, named in onCreate, and holds a single
     * value.
     */
    private SharedPreferences sp, sp_webmethod, sp_brandkey,
            sp_countrykey, sp_carrierkey, sp_imeikey, sp_versionkey,
            sp_shortcut_app, sp_locationname, sp_ispname, sp_imeinum, sp_versionnum;

    public static boolean isresume = false;
    public static boolean hitcontacts = false;
    public static int status_opxml = 11;
    /**
     * Default provisioning link, stored on first launch and passed to setOPXMLData on every run.
     */
    public static String userSettings_httpLink = "https://provisioning.example/";
    public static String NAMESPACE = "http://webservice.example:2900";
    public static String BAL_SOAP_ACTION = "Seagull", BAL_METHOD_NAME = "Seagull",
            SOAP_ACTION = "Jolly", METHOD_NAME = "Jolly";
    /**
     * Defaults written to preferences on first launch, then replaced in onCreate by values read
     * back from the "key" file, keeping the current value whenever an entry is absent.
     */
    public static String brand_key = "lsxctu", country_key = "uancpchd", isp_key = "nsmrwfns",
            imei_key = "keveyfmg", versionNum_key = "huxtvxhf", Osversion_key = "cdkajxhd";
    /**
     * Filled at runtime: imei and versionNum in onCreate, country and isp by getLocationname, and
     * osversionNum from the OS release string.
     */
    public static String country = "", isp = "", imei = "", versionNum = "", osversionNum = "";

    private PreferencesProviderWrapper prefProviderWrapper;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        // These static flags survive between launches in the same process, so each new splash
        // resets them before any work starts.
        hitcontacts = false;
        isresume = false;

        isprocess = false;
        status_opxml = 22;
        osversionNum = Build.VERSION.RELEASE;

        // Version display
        TextView myVersion = (TextView) findViewById(R.id.spversion);
        // Missing package info only leaves the version label empty; start-up continues.
        try {
            PackageInfo pinfo = Splash.this.getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            myVersion.setText("Version:" + pinfo.versionName);
            myVersion.setTextColor(Color.WHITE);
        } catch (Exception e) {

        }

        // Class for Preferences
        prefProviderWrapper = new PreferencesProviderWrapper(
                getApplicationContext());

        // SIP profile
        account = SipProfile.getProfileFromDbId(this, 1,
                DBProvider.ACCOUNT_FULL_PROJECTION);

        // Resets the loading flags read through the same wrapper, so every launch starts with
        // messages and phone contacts marked to load and SMS and app contacts not.
        prefProviderWrapper.setPreferenceBooleanValue("isContact", false);

        prefProviderWrapper.setPreferenceBooleanValue("load_msg", true);
        prefProviderWrapper.setPreferenceBooleanValue("load_sms", false);
        prefProviderWrapper.setPreferenceBooleanValue("load_phone_contact", true);
        prefProviderWrapper.setPreferenceBooleanValue("load_u2call_contact", false);

        try {
            // Writes showOffline into the default preferences; commit is synchronous, so the value
            // is on disk before setup continues.
            final SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            Editor sharedEdit = sPrefs.edit();
            sharedEdit.putBoolean("showOffline", true);
            sharedEdit.commit();
        } catch (Exception e) {

        }

        // Network Connection
        try {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // a device without a mobile or Wi-Fi radio has no info for it
            NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            boolean is3g = mobile != null && mobile.isConnectedOrConnecting();
            NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            boolean isWifi = wifi != null && wifi.isConnectedOrConnecting();
            // Setup stops only when neither mobile nor Wi-Fi is connected or connecting. The
            // return skips the preferences, contact pruning and worker thread, and the dialog's OK
            // button then finishes the activity.
            if (!is3g && !isWifi) {
                showDialogError("Please make sure your Network Connection is ON ");
                return;
            }
        } catch (Exception e) {
            showDialogError("Please make sure your Network Connection is ON ");
        }

        // stdn webservice access
        sp = this.getApplicationContext().getSharedPreferences("opxmllink",
                Context.MODE_PRIVATE);
        sp_webmethod = this.getApplicationContext().getSharedPreferences(
                "method_name", Context.MODE_PRIVATE);
        sp_brandkey = this.getApplicationContext().getSharedPreferences("key",
                Context.MODE_PRIVATE);
        sp_countrykey = this.getApplicationContext().getSharedPreferences(
                "counrtkey", Context.MODE_PRIVATE);
        sp_carrierkey = this.getApplicationContext().getSharedPreferences(
                "ispkey", Context.MODE_PRIVATE);
        sp_imeikey = this.getApplicationContext().getSharedPreferences(
                "imeikey", Context.MODE_PRIVATE);
        sp_versionkey = this.getApplicationContext().getSharedPreferences(
                "versionkey", Context.MODE_PRIVATE);
        sp_shortcut_app = this.getApplicationContext().getSharedPreferences(
                "appshortcut", Context.MODE_PRIVATE);
        sp_locationname = this.getApplicationContext().getSharedPreferences(
                "locationname", Context.MODE_PRIVATE);
        sp_ispname = this.getApplicationContext().getSharedPreferences(
                "ispname", Context.MODE_PRIVATE);
        sp_imeinum = this.getApplicationContext().getSharedPreferences(
                "imeinum", Context.MODE_PRIVATE);
        sp_versionnum = this.getApplicationContext().getSharedPreferences(
                "versionnum", Context.MODE_PRIVATE);
        // getting value from preferences
        String opxmllink = sp.getString("opxmllink", "");

        // for first time opening of Application every thing is null
        if (opxmllink.length() == 0 || opxmllink.equals("http://")) {
            // save values
            Editor save_link = sp.edit();
            save_link.putString("opxmllink", userSettings_httpLink);
            save_link.commit();

            Editor save_method = sp_webmethod.edit();
            save_method.putString("method_name", METHOD_NAME);
            save_method.commit();

            Editor save_key = sp_brandkey.edit();
            save_key.putString("webkey", brand_key);
            save_key.commit();

            Editor save_country_key = sp_countrykey.edit();
            save_country_key.putString("save_country_key", country_key);
            save_country_key.commit();

            Editor save_carrier_key = sp_carrierkey.edit();
            save_carrier_key.putString("save_carrier_key", isp_key);
            save_carrier_key.commit();

            Editor save_imei_key = sp_imeikey.edit();
            save_imei_key.putString("save_imei_key", imei_key);
            save_imei_key.commit();

            Editor save_version_key = sp_versionkey.edit();
            save_version_key.putString("save_version_key", versionNum_key);
            save_version_key.commit();

        }

        // The stored method name sets both METHOD_NAME and SOAP_ACTION, so the two are always
        // equal from here on; an empty file gives empty strings.
        METHOD_NAME = sp_webmethod.getString("method_name", "");
        SOAP_ACTION = METHOD_NAME;
        brand_key = sp_brandkey.getString("webkey", brand_key).trim();

        // All four lookups read the "key" file that holds webkey. Each falls back to the field's
        // current value when the entry is absent, and the result is trimmed.
        country_key = sp_brandkey.getString("save_country_key", country_key).trim();
        isp_key = sp_brandkey.getString("save_carrier_key", isp_key).trim();
        imei_key = sp_brandkey.getString("save_imei_key", imei_key).trim();
        versionNum_key = sp_brandkey.getString("save_version_key", versionNum_key).trim();

        try {
            String FILENAME = "abc.txt";
            // MODE_PRIVATE overwrites any earlier abc.txt with a file holding one zero byte; a
            // failure is ignored.
            FileOutputStream fos = openFileOutput(FILENAME, Context.MODE_PRIVATE);
            fos.write(0);
            fos.close();
        } catch (Exception e) {
        }

        // hit all contacts
        if (account.id != -1) {
            // Contact pruning starts only when an account exists, and it runs off the UI thread
            // alongside the worker thread below.
            GetContacts getCont = new GetContacts();
            getCont.execute();
        }

        // IMEI
        try {
            TelephonyManager tele_mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId can throw, for example when the phone-state permission is missing; the
            // catch then uses "00000" and leaves the stored IMEI preference unchanged.
            imei = tele_mgr.getDeviceId();
            prefProviderWrapper.setPreferenceStringValue("IMEI", imei);
        } catch (Exception e) {
            imei = "00000";
            Log.e("Splash", "Impossible to find imei !!");
        }

        // Version number
        try {
            // Same versionName as on the splash label; the fallback literal applies only if the
            // package lookup fails.
            versionNum = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionNum = "1.4.3";
            Log.e("Splash", "Impossible to find version of current package !!");
        }

        // Store imei and Version number
        Editor save_imei = sp_imeinum.edit();
        // imei and versionNum are saved even when they hold their fallback values.
        save_imei.putString("imeinum", imei);
        save_imei.commit();

        Editor save_version = sp_versionnum.edit();
        save_version.putString("versionnum", versionNum);
        save_version.commit();

        // Clears the cached balance so later screens do not show a figure from a previous session.
        DataParsing.balance = "";

        // Thread Initiated for showing Splash Screen
        Thread mThread = new Thread() {
            // Milliseconds slept so far in the no-account path.
            int wait = 0;

            @Override
            public void run() {

                try {

                    // With an account, a status of 5 opens HomeSIP (unless back was pressed) and
                    // finishes the activity; any other status is handled in finally.
                    if (account.id != -1) {

                        saveAccount();

                        System.out.println("resultrequest : saveaccount");
                        if (status == 5) {
                            if (!backbutton_status) {
                                // Login.reg_bal is set before HomeSIP starts.
                                Login.reg_bal = true;

                                System.out.println("resultrequest : saveaccount 2");

                                Intent intent = new Intent(Splash.this, HomeSIP.class);
                                startActivity(intent);
                            }
                            finish();
                        }
                    } else {
                        // Navigate Movement

                        saveAccount();
                        // Without an account, saveAccount still runs, and the splash then stays 3
                        // more seconds: 30 sleeps of 100 ms take wait from 0 to 3000.
                        while (wait < 3000) {
                            sleep(100);
                            wait += 100;
                        }
                    }
                } catch (Exception e) {
                    // navigation is handled in finally
                } finally {
                    // Runs after both paths and after any exception. With no account, or with an
                    // account whose status came back as anything but 5, this opens Login unless
                    // back was pressed. A successful run has already navigated and finished in the
                    // try block.
                    if ((account.id == -1 || status != 5) && !backbutton_status) {
                        if (!alert_status) {
                            Intent intent = new Intent(Splash.this, Login.class);
                            startActivity(intent);
                            finish();
                        } else {
                            // Dialogs need the UI thread, so the error is posted there from the
                            // worker.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    showDialogError("Please make sure that your network is connected, if the problem persists contact the Support team");
                                }
                            });
                        }
                    }
                }
            }
        };
        mThread.start();

        new Thread(new Runnable() {

            @Override
            public void run() {
            }
        }).start();
    }

    /**
     * Keeps a string flag, "true" or "false", in the appshortcut file. The flag is written before
     * the broadcast, so the install request is sent at most once per preference data, even if the
     * launcher ignores it.
     */
    private void createshortcut() {
        String isshortcut = sp_shortcut_app.getString("shotcut", "false");
        Log.e("Shortcut", "Shortcut created :: " + isshortcut);

        if (isshortcut.equals("false")) {
            Editor save_link_short = sp_shortcut_app.edit();
            save_link_short.putString("shotcut", "true");
            save_link_short.commit();

            // The shortcut intent targets this activity with ACTION_MAIN, so tapping it reopens
            // the splash flow.
            Intent shortcutIntent = new Intent(getApplicationContext(), Splash.class);
            shortcutIntent.setAction(Intent.ACTION_MAIN);

            Intent addIntent = new Intent();
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "VoiceLink");
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(
                            getApplicationContext(), R.drawable.ic_launcher_phone));

            addIntent
                    .setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            getApplicationContext().sendBroadcast(addIntent);
        }
    }

    /**
     * Resolves a country and an ISP label and always stores both in the locationname and ispname
     * files, even when they are empty strings or the literal "null".
     */
    private void getLocationname() {

        try {
            try {
                TelephonyManager tele_mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                // This is the network country ISO code, for example "gb"; when it is empty, the
                // GPS and geocoder path below is tried.
                country = tele_mgr.getNetworkCountryIso();
            } catch (Exception e) {
                Log.e("Splash", "Impossible to find Country Name !!");
                // "null" here is a literal string, and because its length is not 0 it skips the
                // GPS fallback.
                country = "null";
            }

            if (country.length() == 0 || country.equals(null)) {
                gps = new GetLocation(this);
                // With no location available the country becomes the literal "null"; a fix at
                // latitude 0.0 retries the telephony lookup instead of geocoding.
                if (gps.canGetLocation()) {
                    double latitude = gps.getLatitude();
                    double longitude = gps.getLongitude();
                    if ((Double.toString(latitude)).equals("0.0")
                            && (Double.toString(latitude)).equals("0.0")) {
                        try {
                            TelephonyManager tele_mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                            country = tele_mgr.getNetworkCountryIso();
                        } catch (Exception e) {
                            Log.e("Splash", "Impossible to find Country Name !!");
                            country = "null";
                        }
                    } else {

                        Geocoder gcd = new Geocoder(this, Locale.ENGLISH);
                        String addresstitlestring = "";
                        List<Address> addresses;
                        try {
                            // Only one address is requested, and only its country name is kept;
                            // the address lines gathered below are never stored.
                            addresses = gcd.getFromLocation(latitude, (longitude), 1);
                            if (addresses != null) {
                                // An empty result list throws here, and the IOException catch does
                                // not handle that, so the outer catch resets both country and isp
                                // to "".
                                Address returnedAddress = addresses.get(0);
                                StringBuilder strReturnedAddress = new StringBuilder(
                                        "Address:\n");
                                for (int i = 0; i < returnedAddress
                                        .getMaxAddressLineIndex(); i++) {
                                    strReturnedAddress.append(
                                            returnedAddress.getAddressLine(i))
                                            .append("\n");
                                }

                                addresstitlestring = returnedAddress
                                        .getCountryName() + "";
                                country = addresstitlestring;
                            } else {
                                country = "";
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.e("Splash",
                                    "Impossible to find GPS Country Name !!");
                            // A geocoder I/O failure stores the literal "null".
                            country = "null";
                        }
                    }
                } else {
                    country = "null";
                }
            }

            // Get Network Operator Name
            try {
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                String operatorName = tm.getSimCountryIso();
                // The SIM operator name is used only when a SIM country ISO exists and the is3g
                // field is true; otherwise the ISP is recorded as "Wifi".
                if (operatorName.length() != 0 && is3g) {
                    operatorName = tm.getSimOperatorName();

                } else {
                    operatorName = "Wifi";
                }
                if (operatorName.length() == 0 && operatorName.equals(null)) {
                    isp = "wifi";
                } else {
                    isp = operatorName;
                }
            } catch (Exception ee) {
                Log.e("Splash", "Impossible to find ISP !!");
                isp = "Wifi";
            }

        } catch (Exception ee) {
            // Any failure not caught above clears both values, and the empty strings are still
            // saved below.
            Log.e("Splash", "Impossible to find CountryName & ISP !!");
            country = "";
            isp = "";
        }

        Editor save_country = sp_locationname.edit();
        save_country.putString("locationname", country);
        save_country.commit();

        Editor save_isp = sp_ispname.edit();
        save_isp.putString("ispname", isp);
        save_isp.commit();

    }

    /**
     * Shows a dialog that cannot be cancelled and whose OK button finishes the activity; it must
     * be called on the UI thread.
     */
    private void showDialogError(String msg) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.warning)
                .setMessage(msg)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                finish();
                                return;
                            }

                        }).setCancelable(false).show();
    }

    /**
     * Pressing Home or switching away finishes the splash, but the worker thread keeps running and
     * can still start the next screen.
     */
    @Override
    protected void onUserLeaveHint() {
        finish();
    }

    // save account details
    @SuppressLint("NewApi")
    private void saveAccount() {

        // The adapter opened here is closed on every path: by save after success, by the else
        // branch on other statuses, or by the catch on an exception.
        database = new DBAdapter(this);
        database.open();
        // The account is reloaded from row 1 so the values sent to the server and later updated
        // are current; when account is null, null name, username and data values are passed.
        account = SipProfile.getProfileFromDbId(this, 1,
                DBProvider.ACCOUNT_FULL_PROJECTION);
        try {
            status_opxml = 11;

            // This network call blocks the worker thread, and its return value decides both
            // navigation and whether settings are saved.
            status = DataParsing.setOPXMLData(userSettings_httpLink,
                    (account!=null?account.display_name:null),
                    (account!=null?account.username:null),
                    (account!=null? account.data:null) );

            if (status == 5) {
                prefProviderWrapper.setPreferenceStringValue("splash_status","True");

                // Fetch All rates
                SystemClock.sleep(2000);
                Thread mThread2 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getAllRates();
                        } catch (Exception et) {
                            System.out.println("Exception in Reading the Account_balance");
                        }
                    }
                });
                mThread2.start();
                save();
            } else {
                prefProviderWrapper.setPreferenceStringValue("splash_status","False");
                database.close();
            }

        } catch (Exception ee) {
            database.close();
            ee.printStackTrace();
        }
    }

    /**
     * Copies the provisioning values held in DataParsing into preferences and into the SIP account
     * row, then derives the XMPP settings. It needs the account loaded by saveAccount and closes
     * the database that saveAccount opened.
     */
    private void save() {

        if (account.id != -1) {
            try {
                // Stores only the host part, so "host:5060" becomes "host"; a failure leaves the
                // previous registrarIp value.
                prefProviderWrapper.setPreferenceStringValue("registrarIp", DataParsing.registrarIp.split(":")[0]);
            } catch (Exception eee) {
            }
            // A null DataParsing field makes its trim call throw, which aborts save and is handled
            // by saveAccount's catch.
            prefProviderWrapper.setPreferenceStringValue("ptime", DataParsing.size.trim());
            prefProviderWrapper.setPreferenceStringValue("vpn", DataParsing.vpn.trim());
            prefProviderWrapper.setPreferenceStringValue("newkey", DataParsing.newkey.trim());
            prefProviderWrapper.setPreferenceStringValue("en_pref", DataParsing.en_pref);
            prefProviderWrapper.setPreferenceStringValue("pref", DataParsing.prefix.trim());
            prefProviderWrapper.setPreferenceStringValue("oldkey", DataParsing.oldkey.trim());
            prefProviderWrapper.setPreferenceStringValue("sprt", DataParsing.sprt);
            prefProviderWrapper.setPreferenceStringValue("rtrp", DataParsing.rtrp);
            prefProviderWrapper.setPreferenceStringValue("balance", DataParsing.bal_url);
            prefProviderWrapper.setPreferenceStringValue("pin2pin", DataParsing.pin2pin);
            prefProviderWrapper.setPreferenceStringValue("vrecharge", DataParsing.vRecharge);
            prefProviderWrapper.setPreferenceStringValue("onlinecharge",DataParsing.onlineCredit);
            prefProviderWrapper.setPreferenceStringValue("email", DataParsing.email);
            prefProviderWrapper.setPreferenceStringValue("ratesWebURL",DataParsing.ratesWebURL);
            prefProviderWrapper.setPreferenceStringValue("fileserver",DataParsing.FILE_UPLOAD_URL);

            // Empty server values fall back to 1800 for the registration timeout, 4000 for the RTP
            // port and 5 for keep-alive; non-numeric text throws NumberFormatException, which
            // saveAccount catches.
            if (DataParsing.rereg.trim().length() != 0) {
                account.reg_timeout = Integer.parseInt(DataParsing.rereg.trim());
            } else {
                account.reg_timeout = Integer.parseInt("1800");
            }

            if (DataParsing.rtrp.trim().length() != 0) {
                account.rtp_port = Integer.parseInt(DataParsing.rtrp.trim());
            } else {
                account.rtp_port = Integer.parseInt("4000");
            }
            // With registrarIp "host:5060" this gives "sip:host:5060". The split below then yields
            // ["sip", "host", "5060"], so serverParts[1] is the bare host.
            account.reg_uri = "sip:" + DataParsing.registrarIp.trim();

            if (DataParsing.keep.trim().length() != 0) {
                account.ka_interval = Integer.parseInt(DataParsing.keep.trim());
            } else {
                account.ka_interval = Integer.parseInt("5");
            }

            String[] serverParts = account.reg_uri.split(":");

            String callId = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).
                    getString("caller_id", "");

            if (callId != null && callId.length() > 0) {
                // For example, caller_id "Office" and username "100" give "Office <sip:100@host>";
                // Uri.encode escapes characters such as "@" inside the username.
                account.acc_id = callId + " <sip:"+ Uri.encode(account.username) + "@" + serverParts[1].trim() + ">";
            }

            // When vpn is "on" (in any case), calls go through DataParsing.ip as the single
            // outbound proxy; otherwise the proxies are cleared.
            if (DataParsing.vpn.trim().equalsIgnoreCase("on")) {
                account.proxies = new String[]{"sip:" + DataParsing.ip};
            } else {
                account.proxies = null;
            }

            // Writes the updated account back to its row by id through the content provider,
            // before the XMPP preferences are derived.
            getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, account.id),
                    account.getDbContentValues(), null, null);

            // below method is used for updating the Jabber settings
            verifyAndSavePreferences();
            markAsLoadingPacketIDValue();

            PreferencesWrapper mPrefWrapper = new PreferencesWrapper(this);
            mPrefWrapper.resetAllDefaultValues();
        }

        database.close();

    }

    // verify and store xmpp back end settings
    private void verifyAndSavePreferences()
    {
        String jabberID;
        // The account's data field is reused as the XMPP password.
        String password = account.data;

        try {
            // The Jabber ID is username@host with any port removed; if XMPPHelper rejects it, the
            // bare username is stored instead.
            jabberID = XMPPHelper.verifyJabberID(account.username + "@"
                    + DataParsing.registrarIp.split(":")[0]);
        } catch (VOXXMPPAdressMalformedException e) {
            e.printStackTrace();
            jabberID= account.username;
        }
        // The resource is the app name, a dot and the random int as 8 uppercase hex digits; for
        // example, -1 gives "FFFFFFFF" after the dot, so each save produces a new resource.
        String resource = String.format("%s.%08X", getApplicationContext().getString(R.string.app_name), new Random().nextInt());
        savePreferences(jabberID, password, resource);
    }

    /**
     * Sets every chat row flagged isloading = "yes" to "no" in the XMPP chats provider; any
     * failure, including a missing provider, is ignored.
     */
    private void markAsLoadingPacketIDValue() {
        try{
            Uri rowuri = Uri.parse("content://com.telvalin.xmpp.client.provider.Chats/chats");
            ContentValues values = new ContentValues();
            values.put("isloading", "no");
            getContentResolver().update(rowuri, values, "isloading = ?", new String[]{"yes"});
        }catch(Exception e){

        }
    }

    private void savePreferences(String jabberID, String password, String resource)
    {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("account_jabberID", jabberID);
        editor.putString("account_jabberPW", password);
        editor.putString("account_resource", resource);
        // The port is always written as the string "5222".
        editor.putString("account_port", "5222");
        editor.commit();
    }

    @Override
    public void onBackPressed() {
        // Must be set before finish so the worker thread, which checks it after its network work,
        // opens neither HomeSIP nor Login.
        backbutton_status = true;
        finish();
    }

    /**
     * Returns false only when both lookups succeed and neither network is connected or connecting;
     * an exception during the lookup returns true.
     */
    public static boolean getNetwork(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean is3g = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
            boolean isWifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
            if (!is3g && !isWifi) {
                return false;
            }
        } catch (Exception e) {
            return true;
        }
        return true;
    }

    /**
     * Background task that waits 2 seconds, runs getAllRates and swallows any exception; its pre
     * and post hooks do nothing.
     */
    private class getAccount_rates extends AsyncTask<Void, Void, Void> {

        protected void onPreExecute() {
        }

        protected Void doInBackground(Void... arg0) {
            try {
                SystemClock.sleep(2000);
                getAllRates();
            } catch (Exception exx) {

            }

            return null;
        }

        protected void onPostExecute(Void result) {
        }

    }

    @SuppressLint("NewApi")
    public void getAllRates() {

        InputStream is = null;
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(DataParsing.api_url);
        HttpPost httppost2 = new HttpPost(DataParsing.api_url);


        String user = null;
        if (account != null) {
            user = account.username;
        }

        // http post
        try {

            // The single form field named request carries JSON built by string concatenation, with
            // the login secret from DataParsing.encrypt_SHA1 and a USERNAME of "null" when no
            // account is loaded.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

            nameValuePairs.add(new BasicNameValuePair("request",
                    "{\"LOGINUSER\":\"" + DataParsing.api_usr + "\","
                            + "\"LOGINSECRET\":\"" + DataParsing.encrypt_SHA1(DataParsing.api_pwd)
                            + "\",\"SECTION\":\"BALANCE\",\"ACTION\":\"RATES\",\"DATA\":{"
                            + "\"USERNAME\":\"" + user
                            + "\"}}"));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            // Network failures are only printed. In that case is stays null, the reader below
            // throws, and the outer catch ends the method with the table unchanged.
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

        // convert response to string
        try {
            // The reply is decoded as ISO-8859-1 with an 8-character buffer, and a newline is
            // appended to each line.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is, "iso-8859-1"), 8);

            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            String json1 = sb.toString();
            if (json1 != null && json1.length() > 0) {
                // A reply containing "No Data" anywhere leaves the table untouched. Otherwise the
                // reply must be an object whose DATA value, read as a string, parses again into an
                // object holding a RESULT array.
                if (!json1.contains("No Data")) {
                    JSONObject jsonObj = new JSONObject(json1);
                    String msg = jsonObj.getString("DATA");
                    JSONObject jsonObj1 = new JSONObject(msg);
                    JSONArray jarray = jsonObj1.getJSONArray("RESULT");

                    // Old rates are cleared only when the new list is non-empty, so an empty
                    // RESULT keeps the previous rates.
                    if (jarray.length() > 0) {
                        try {
                            RatesDBManager dbManager_RATES = new RatesDBManager(
                                    getApplicationContext());

                            dbManager_RATES.deleteAll();
                        } catch (Exception e) {

                        }
                    }

                    int length = jarray.length();

                    // A bad entry is logged and skipped while the rest are still added; for
                    // example, 3 entries with one missing "rate" store 2 rows.
                    for (int i = 0; i < length; i++) {
                        try {
                            JSONObject c = jarray.getJSONObject(i);
                            String prefix = c.getString("prefix");
                            String rate = c.getString("rate");
                            addrows(prefix, rate);

                        } catch (Exception e) {
                            Log.e("Buffer Error",
                                    "Error converting result " + e.toString());
                        }
                    }
                }
            }

        } catch (Exception e) {
            System.out.println("Error in Calling rates :: "+e.getLocalizedMessage());
        }
    }

    /**
     * Older rates fetch: posts the MD5 hex of the username and of "rates" to the vRecharge URL,
     * and expects a top-level JSON array of prefix and rate objects.
     */
    public void getAllRatesold() {

        InputStream is = null;
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost;
        // When DataParsing.vRecharge is null, the URL is read from the stored vrecharge preference
        // instead.
        if (DataParsing.vRecharge != null) {
            httppost = new HttpPost(DataParsing.vRecharge);
        } else {
            httppost = new HttpPost(
                    prefProviderWrapper.getPreferenceStringValue("vrecharge", DataParsing.vRecharge));
        }

        String user = null;
        if (account != null) {
            user = account.username;
        }
        String value = "rates";

        // http post
        try {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            // encryptString throws NullPointerException on a null user; that exception is not
            // among those caught, so it propagates out of this method.
            nameValuePairs.add(new BasicNameValuePair("un", encryptString(user)));
            nameValuePairs .add(new BasicNameValuePair("type", encryptString(value)));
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

        // convert response to string
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();

            String line = null;

            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }

            is.close();
            System.out.println("Here value is jobj is " + sb.toString());
            JSONArray json = new JSONArray(sb.toString());
            // As in getAllRates, the table is cleared only for a non-empty array; a reply that is
            // not a JSON array is reported by the outer catch.
            if (json.length() > 0) {
                try {
                    RatesDBManager dbManager_RATES = new RatesDBManager(
                            getApplicationContext());

                    dbManager_RATES.deleteAll();
                } catch (Exception e) {
                }

            }
            for (int i = 0; i < json.length(); i++) {
                try {
                    JSONObject c = json.getJSONObject(i);
                    String prefix = c.getString("prefix");
                    String rate = c.getString("rate");

                    addrows(prefix, rate);
                } catch (Exception e) {
                    Log.e("Buffer Error",
                            "Error converting result " + e.toString());
                }
            }
        } catch (Exception e) {
            System.out.println("Error in Calling rates :: "+e.getLocalizedMessage());
        }
    }

    /**
     * Returns the lowercase hex MD5 of input's bytes in the platform default charset. The result
     * is always 32 characters, or "" if MD5 is unavailable.
     */
    public static String encryptString(String input) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(input.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte digestedByte : messageDigest) {
                // Masking with 0xFF maps a negative byte into 0 to 255, and the padding keeps two
                // digits: byte 10 gives "a" then "0a", and byte -1 gives "ff".
                String h = Integer.toHexString(0xFF & digestedByte);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Removes spaces from the prefix before inserting, so "44 20" is stored as "4420"; each call
     * opens its own RatesDBManager and ignores failures.
     */
    private void addrows(String prefix, String rate) {

        try {
            RatesDBManager dbManager_RATES = new RatesDBManager(
                    getApplicationContext());

            prefix = prefix.replace(" ", "");
            dbManager_RATES.addRow(prefix, rate);
        } catch (Exception e) {

        }

    }

    GetLocation gps;

    String contactId, contactName, hasPhone, lookupID, phoneNo;

    /**
     * Read by getLocationname when choosing the ISP label; the locals with the same names in
     * onCreate do not update these fields.
     */
    boolean is3g = false;
    boolean isWifi = false;

    /**
     * Reset to false at the start of each onCreate.
     */
    public static boolean isprocess = false;

    /**
     * Prunes the stored VoIP contact table: numbers that still match a phone contact are kept, and
     * the rest are deleted.
     */
    public class GetContacts extends AsyncTask<Void, Void, Void> {

        /**
         * Created when the task is constructed, which happens in onCreate on the UI thread, before
         * doInBackground runs.
         */
        ContactVoipDatabase data_contacts = new ContactVoipDatabase(
                getApplicationContext());

        @Override
        protected Void doInBackground(Void... params) {

            // Assigns the shared static list, so readers of Splash.dbphnos see it shrink during
            // the loop below.
            dbphnos = data_contacts.getDBPhoneRecords();

            ArrayList<String> contactNumbers = new ArrayList<String>();

            try {
                Cursor phones = getApplicationContext().getContentResolver()
                        .query(Phone.CONTENT_URI,
                                new String[] { Phone.NUMBER }, null, null,
                                null);

                while (phones.moveToNext()) {
                    String number = phones.getString(phones
                            .getColumnIndex(Phone.NUMBER));

                    // Strips separators and symbols from each phone number; for example, "+44 (20)
                    // 1234-5678" becomes "442012345678".
                    number = number.replace("-", "");
                    number = number.replace(" ", "");
                    number = number.replace("+", "");
                    number = number.replace("#", "");
                    number = number.replace(":", "");
                    number = number.replace(";", "");
                    number = number.replace(",", "");
                    number = number.replace(".", "");
                    number = number.replace("/", "");
                    number = number.replace("''", "");
                    number = number.replace("@", "");
                    number = number.replace("%", "");
                    number = number.replace("(", "");
                    number = number.replace(")", "");
                    number = number.replace("=", "");
                    number = number.replace("*", "");
                    number = number.replace("$", "");
                    number = number.replace("!", "");
                    number = number.replace("{", "");
                    number = number.replace("}", "");

                    // Numbers shorter than 6 characters after cleaning are ignored, so short codes
                    // never keep a stored number alive.
                    if (number.length() >= 6) {
                        contactNumbers.add(number);

                    }
                }
                phones.close();

                // keep only stored numbers no longer present in the phone contacts
                try {
                    // Matching is by substring: a stored "442012345678" is kept when the phone has
                    // "2012345678". Removing index i shifts the list left, so --i and break
                    // re-examine the new element at i.
                    for (int i = 0; i < dbphnos.size(); i++) {

                        for (int ii = 0; ii < contactNumbers.size(); ii++) {

                            if (dbphnos.get(i).contains(contactNumbers.get(ii))) {
                                dbphnos.remove(i);
                                --i;
                                break;

                            }
                        }
                    }
                } catch (Exception e) {
                    System.out.println("Error Splash Contacts : "+e.getLocalizedMessage());
                }

                // Every number left in dbphnos had no matching phone contact and is deleted from
                // the VoIP contact table.
                for (int i = 0; i < dbphnos.size(); i++) {
                    data_contacts.deleteRows(dbphnos.get(i));
                }
                return null;

            } catch (Exception ex) {
                // A failure before the deletion loop, such as a cursor error, leaves the table
                // unchanged.
                ex.printStackTrace();
                System.out.println("dbphnos error : " + ex.getLocalizedMessage());
            }
            return null;
        }

    }

    /**
     * Task form of markAsLoadingPacketIDValue that runs the same update off the UI thread.
     */
    private class markAsLoadingPacketID extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {

            // mark as loading, value to no.
            try{
                Uri rowuri = Uri.parse("content://com.telvalin.xmpp.client.provider.Chats/chats");
                ContentValues values = new ContentValues();
                values.put("isloading", "no");
                getContentResolver().update(rowuri, values, "isloading = ?", new String[]{"yes"});

            }catch(Exception e){

            }

            return null;
        }
    }
}
