/*
 * Runs a dialpad screen. Keypad buttons carry numeric tags, and one click listener uses them to
 * edit the number field, look up a per-destination rate in RatesDBManager and store it under the
 * "final" preference; the text watcher then copies that value into the rate label. Calls go
 * through placeCall to HomeSIP.service, and only while RegistrationState shows "Registered".
 * onResume refreshes the balance on a background thread after a call has ended, and it also picks
 * up a number handed over through the "number" preference. After a contact is added, GetContacts
 * collects new native phone numbers and sends them all in one CONTACTSTATUS request. For each
 * number the server returns, showResponse stores a row and sends a presence and roster request.
 */
package com.meldarix.app.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meldarix.app.Iconstants.DataParsing;
import com.meldarix.app.R;
import com.meldarix.app.ServiceHandler;
import com.meldarix.app.api.SipProfile;
import com.meldarix.app.db.ContactVoipDatabase;
import com.meldarix.app.db.DBProvider;
import com.meldarix.app.db.RatesDBManager;
import com.meldarix.app.ui.contacts.MainWindowContacts;
import com.meldarix.app.utils.DialingFeedback;
import com.meldarix.app.utils.Log;
import com.meldarix.app.utils.PreferencesProviderWrapper;

import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity behind the dialpad. It also receives swipe callbacks from the SimpleGestureFilter,
 * which dispatchTouchEvent feeds with every touch.
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
public class Dialerpage extends Activity implements
        SimpleGestureFilter.SimpleGestureListener {

    /**
     * Log tag used when the call service throws while placing a call.
     */
    private static final String THIS_FILE = "DialerFragment";

    SipProfile account;
    /**
     * Static, so showResponse reuses the instance that GetContacts created. It is rebuilt there
     * only if it is still null.
     */
    private static ContactVoipDatabase data_contacts;
    public static boolean iscontactselect = false;
    /**
     * Checked before placeCall runs. onResume and placeCallWithOption set it back to false.
     */
    public static boolean ismultiplecal = false;

    private PreferencesProviderWrapper prefProviderWrapper;
    /**
     * Static balance label. onResume writes the cached DataParsing.balance into it, and
     * checkBalance's UI runnable writes it again later.
     */
    public static TextView bal;
    /**
     * Read once in onCreate from the "balance" preference and passed to DataParsing.setBalance on
     * every refresh.
     */
    public static String balance_link;
    RatesDBManager db;
    private SharedPreferences sp_headerkey, sp_footerkey;
    private static final int ADD_DATA = 2;
    private InputMethodManager mInputMethodManager;
    boolean isrefresh;
    /**
     * Static number field. Every keypad edit, the contact pick and the "number" hand-over write
     * into it.
     */
    public static EditText mEtNumber;
    public static RegistrationState accountChooserButton;
    Dialog closeDialog;
    public static TextView txt_username, txt_rate, txt_header, txt_footer;
    /**
     * Result of the latest RatesDBManager lookup, or null when the number has no rate.
     */
    String rate;
    /**
     * Gates the watcher: afterTextChanged copies the "final" preference into txt_rate only while
     * this is true.
     */
    boolean hasRate;
    /**
     * Last non-null rate. It is also written to the "final" preference so the watcher can show it.
     */
    String lastRate;

    /**
     * Dispatches on the view tag: 0-9 are digits, 10 is '*', 11 is '#', 13 is call, 14 is call
     * logs, 15 is delete and 16 is close.
     */
    private final View.OnClickListener mOnDialerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tags are set by the DialerUtils calls in onCreate, so a button without an integer
            // tag would throw here.
            int id = Integer.parseInt(v.getTag().toString());
            String number = mEtNumber.getText().toString();
            if (id == 15) {
                // It's the delete button, so delete last character
                int selStart = mEtNumber.getSelectionStart();
                // With the cursor at the start there is nothing before it to delete. Example:
                // "1234" with the cursor at 2 becomes "134" with the cursor at 1.
                if (selStart > 0) {
                    StringBuffer sb = new StringBuffer(number);
                    sb.delete(selStart - 1, selStart);
                    // setText fires the text watcher, which does its own lookup. The block below
                    // repeats the lookup only when a rate was already showing, so it can clear the
                    // label once the prefix no longer matches.
                    mEtNumber.setText(sb.toString());
                    mEtNumber.setSelection(selStart - 1);
                    if (hasRate) {
                        rate = db.getRate(mEtNumber.getText()
                                .toString());
                        if (rate != null) {
                            hasRate = true;
                            lastRate = rate;
                            prefProviderWrapper.setPreferenceStringValue(
                                    "final", lastRate);
                        } else {

                            prefProviderWrapper.setPreferenceStringValue(
                                    "final", "");
                            txt_rate.setText("");

                            hasRate = false;
                        }
                        // An emptied field always ends with no stored rate and a blank label,
                        // whatever the lookup returned.
                        if (mEtNumber.length() == 0) {
                            prefProviderWrapper.setPreferenceStringValue(
                                    "final", "");
                            txt_rate.setText("");
                            hasRate = false;

                        }

                    }
                }
            } else if (id == 16) {
                // close button
                int cur_tab = 0;
                // Reads the first byte of the private file "abc.txt". A missing file leaves
                // cur_tab at 0, and an empty file gives -1.
                try {
                    FileInputStream fis = openFileInput("abc.txt");
                    cur_tab = fis.read();
                    fis.close();
                } catch (Exception e) {
                }
                // The choice of message also decides what the dialog's yes button does, because
                // that handler tests the text for the prefix "Please".
                if (cur_tab != 0 && cur_tab != -1){
                    invokeCloseDialog("Please disconnect the call first");
                }
                else {
                    invokeCloseDialog(getString(R.string.disconnect_and_incoming_explaination));
                }
            } else if (id == 13) {
                // Call button
                if (RegistrationState.textView.getText().equals("Registered")) {
                    // Strips '+' and spaces before validating, so "+44 20" is checked as "4420".
                    String phval = mEtNumber.getText()
                            .toString().trim().replace("+", "").replace(" ", "");
                    if (phval.length() > 0) {
                        // Scans from the end. Any character other than '0'-'9' (codes 48-57), '#'
                        // or '*' shows a toast and aborts. Example: "12a3" stops at 'a'.
                        for (int i = phval.length() - 1; i >= 0; i--) {
                            if (((phval.charAt(i) < 48) || (phval.charAt(i) > 57))
                                    && phval.charAt(i) != '#'
                                    && phval.charAt(i) != '*') {

                                Toast.makeText(getApplicationContext(),
                                        "Please Enter Valid Numbers", 500).show();
                                return;
                            }

                        }

                        // The call is placed only while no multi-call flag is set.
                        if (ismultiplecal == false) {
                            placeCall();
                            ismultiplecal = false;
                        }


                    } else {
                        // With nothing left after stripping, an empty field is filled with the
                        // "LastCall" preference and the cursor moves to the end. A second press
                        // then dials it. A field holding only '+' or spaces is left alone.
                        if (mEtNumber.getText().length() == 0) {
                            mEtNumber.setText(prefProviderWrapper
                                    .getPreferenceStringValue("LastCall", ""));
                            int selStart = mEtNumber.getText().length();
                            mEtNumber.setSelection(selStart);
                        }
                    }

                } else {
                    // Not registered, so a toast is shown and nothing is dialled.
                    Toast.makeText(getApplicationContext(), "Please Register",
                            100).show();
                }
            } else if (id == 14) {
                // Call logs button
                try {

                    // Any failure to start CallLogsActivity is swallowed, and the dialpad stays as
                    // it is.
                    startActivity(new Intent(Dialerpage.this,
                            CallLogsActivity.class));

                } catch (Exception ex) {
                }
            } else {
                // Tags 10 and 11 map to '*' and '#'. Every other remaining tag is a digit, and its
                // number is its own text.
                String textToAppend = null;

                if (id == 10) {
                    textToAppend = "*";
                } else if (id == 11) {
                    textToAppend = "#";
                } else {
                    textToAppend = Integer.toString(id);
                }
                // appendText may refuse the character when the field is full, but the key tone
                // below still plays.
                appendText(textToAppend);
                try {
                    // Tone code: digits pass through as 0-9, '#' maps to 12, and anything else
                    // (only '*' reaches here) maps to 13.
                    if (textToAppend.equals("0")) {
                        mDialingfeedback.giveFeedback(0);
                    } else if (textToAppend.equals("1")) {
                        mDialingfeedback.giveFeedback(1);
                    } else if (textToAppend.equals("2")) {
                        mDialingfeedback.giveFeedback(2);
                    } else if (textToAppend.equals("3")) {
                        mDialingfeedback.giveFeedback(3);
                    } else if (textToAppend.equals("4")) {
                        mDialingfeedback.giveFeedback(4);
                    } else if (textToAppend.equals("5")) {
                        mDialingfeedback.giveFeedback(5);
                    } else if (textToAppend.equals("6")) {
                        mDialingfeedback.giveFeedback(6);
                    } else if (textToAppend.equals("7")) {
                        mDialingfeedback.giveFeedback(7);
                    } else if (textToAppend.equals("8")) {
                        mDialingfeedback.giveFeedback(8);
                    } else if (textToAppend.equals("9")) {
                        mDialingfeedback.giveFeedback(9);
                    } else if (textToAppend.equals("#")) {
                        mDialingfeedback.giveFeedback(12);
                    } else {
                        mDialingfeedback.giveFeedback(13);
                    }
                } catch (Exception e) {
                    // If the tone call throws, tone 0 is tried as a fallback.
                    mDialingfeedback.giveFeedback(0);
                }
            }
        }
    };
    public static String phonenumber;
    /**
     * Created lazily in onResume. The keypad handler assumes onResume has already run.
     */
    DialingFeedback mDialingfeedback;
    /**
     * Built in onCreate. dispatchTouchEvent hands it every touch.
     */
    private SimpleGestureFilter detector;

    /**
     * Long press acts only on the delete key. Returning true consumes the gesture, so the normal
     * click does not also fire.
     */
    private final View.OnLongClickListener mOnDialerLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int id = Integer.parseInt(v.getTag().toString());
            if (id == 15) {
                // It's the delete button, so remove everything before the cursor
                int pos = mEtNumber.getSelectionStart();
                String myText = mEtNumber.getText().toString();
                // Keeps only the text from the cursor to the end. Example: "12345" with the cursor
                // at 3 becomes "45", and a cursor at 0 leaves the text unchanged.
                String subStringed = myText.substring(pos, myText.length());
                mEtNumber.setText(subStringed);

                // After clearing the field, the stored rate is blanked. Otherwise the remaining
                // text is looked up again.
                if (mEtNumber.getText().toString().length() == 0) {
                    txt_rate.setText("");
                    prefProviderWrapper.setPreferenceStringValue("final", "");
                } else {
                    rate = db.getRate(mEtNumber.getText()
                            .toString());
                    if (rate != null) {
                        hasRate = true;
                        lastRate = rate;
                        prefProviderWrapper.setPreferenceStringValue("final",
                                lastRate);

                    } else {
                        txt_rate.setText("");

                    }
                }
            }
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden; digits come only from the on-screen keypad.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.aa_dialer);

        // These static labels are assigned here and then read by other screens and by background
        // code through the class.
        bal = (TextView) findViewById(R.id.balance);
        txt_footer = (TextView) findViewById(R.id.footer);
        txt_header = (TextView) findViewById(R.id.AppHeader);
        txt_username = (TextView) findViewById(R.id.username_dialer);
        txt_rate = (TextView) findViewById(R.id.text_rate);

        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Opens the system insert-contact screen with the typed number filled in. Request code 1
        // brings control back to onActivityResult, which starts GetContacts.
        final Button addcontactbutton = (Button) findViewById(R.id.addcontactid);
        addcontactbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEtNumber.getText().length() != 0) {
                    Intent in = new Intent(Intent.ACTION_INSERT);
                    in.setType(ContactsContract.Contacts.CONTENT_TYPE);
                    in.putExtra(ContactsContract.Intents.Insert.PHONE,
                            mEtNumber.getText().toString());
                    startActivityForResult(in, 1);
                } else {
                    Toast.makeText(getApplicationContext(),
                            "Please Enter Number", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The rates database behind every getRate lookup in the listeners and the watcher.
        db = new RatesDBManager(this);
        sp_headerkey = getApplicationContext().getSharedPreferences(
                "headerkey", MODE_PRIVATE);
        sp_footerkey = getApplicationContext().getSharedPreferences(
                "footerkey", MODE_PRIVATE);

        // Header and footer texts from DataParsing are saved to their own preference files only
        // when non-empty, so an empty value never overwrites a stored one.
        if (DataParsing.header.length() != 0
                && !DataParsing.header.equals(null)) {
            SharedPreferences.Editor save_key = sp_headerkey.edit();
            save_key.putString("header", DataParsing.header);
            save_key.commit();
        }
        if (DataParsing.footer.length() != 0
                && !DataParsing.footer.equals(null)) {
            SharedPreferences.Editor save_key = sp_footerkey.edit();
            save_key.putString("footer", DataParsing.footer);
            save_key.commit();
        }
        // Account row id 1 is the account used throughout this screen, for calls, unregistration
        // and balance. Any exception while showing its username is ignored.
        account = SipProfile.getProfileFromDbId(this,
                1L,
                DBProvider.ACCOUNT_FULL_PROJECTION);
        try {
            txt_username.setText(account.username);
        } catch (Exception e) {
        }
        // The footer comes from the preference file rather than DataParsing, so a value saved on
        // an earlier run still shows.
        txt_footer.setText(sp_footerkey.getString("footer", "").trim());

        // The listeners, the watcher and onResume all use this wrapper, so it must exist before
        // they can fire.
        prefProviderWrapper = new PreferencesProviderWrapper(this);
        balance_link = prefProviderWrapper.getPreferenceStringValue("balance",
                "");

        accountChooserButton = (RegistrationState) findViewById(R.id.accountChooserButton);
        mEtNumber = (EditText) findViewById(R.id.screen_tab_dialer_editText_number);
        detector = new SimpleGestureFilter(this, this);

        // The field starts unfocusable. The watcher makes it focusable only once it holds text,
        // which keeps the caret off an empty field.
        mEtNumber.setFocusable(false);
        mEtNumber.setFocusableInTouchMode(false);
        // Default key text size is 35. Screens exactly 320 or 240 pixels wide get 30 or 24 and a
        // smaller rate label; any other width keeps the default.
        float textSize = 35.0f;
        // Smaller fonts on small screens
        try {
            Resources myResources = getApplicationContext().getResources();
            DisplayMetrics myDisplayMetrics = myResources.getDisplayMetrics();
            int pixel_hieght = myDisplayMetrics.heightPixels;
            int pixel_width = myDisplayMetrics.widthPixels;
            if (pixel_width == 320){
                textSize = 30.0f;
                txt_rate.setTextSize(12);
            }

            else if (pixel_width == 240){
                textSize = 24.0f;
                txt_rate.setTextSize(10);
            }

        }
        catch (Exception e){
        }

        // Each text key gets the tag that mOnDialerClick dispatches on. The second string is the
        // letter hint shown on the key.
        DialerUtils.setDialerTextButton(this, R.id.screen_tab_dialer_button_0,
                "0", "", 0, mOnDialerClick, textSize);
        DialerUtils.setDialerTextButton(this, R.id.screen_tab_dialer_button_1,
                "1", "", 1, mOnDialerClick, textSize);
        DialerUtils.setDialerTextButton(this, R.id.screen_tab_dialer_button_2,
                "2", "ABC", 2, mOnDialerClick, textSize);
        DialerUtils
                .setDialerTextButton(this, R.id.screen_tab_dialer_button_3, "3",
                        "    DEF", 3, mOnDialerClick, textSize);
        DialerUtils.setDialerTextButton(this, R.id.screen_tab_dialer_button_4,
                "4", " GHI", 4, mOnDialerClick, textSize);
        DialerUtils.setDialerTextButton(this, R.id.screen_tab_dialer_button_5,
                "5", "JKL", 5, mOnDialerClick, textSize);
        DialerUtils
                .setDialerTextButton(this, R.id.screen_tab_dialer_button_6, "6",
                        "  MNO", 6, mOnDialerClick, textSize);
        DialerUtils.setDialerTextButton(this, R.id.screen_tab_dialer_button_7,
                "7", "PQRS", 7, mOnDialerClick, textSize);
        DialerUtils
                .setDialerTextButton(this, R.id.screen_tab_dialer_button_8, "8",
                        "TUV", 8, mOnDialerClick, textSize);
        DialerUtils.setDialerTextButton(this, R.id.screen_tab_dialer_button_9,
                "9", "WXYZ", 9, mOnDialerClick, textSize);

        DialerUtils.setDialerTextButton(this,
                R.id.screen_tab_dialer_button_star, "*", "", 10, mOnDialerClick,
                textSize);
        DialerUtils.setDialerTextButton(this,
                R.id.screen_tab_dialer_button_sharp, "#", "", 11, mOnDialerClick,
                textSize);

        // Image keys use tags 13-16. Delete (15) also gets the long-press listener for clearing
        // before the cursor.
        DialerUtils.setDialerImageButton(this,
                R.id.screen_tab_dialer_button_audio, R.drawable.call_app, 13, mOnDialerClick);
        DialerUtils.setDialerImageButton(this,
                R.id.screen_tab_dialer_button_video, R.drawable.recents_app, 14, mOnDialerClick);
        DialerUtils.setLongDialerImageButton(this,
                R.id.screen_tab_dialer_button_del, R.drawable.back_app, 15, mOnDialerClick,
                mOnDialerLongClick);
        DialerUtils.setDialerImageButton(this,
                R.id.screen_tab_dialer_button_delf, R.drawable.exit_app, 16, mOnDialerClick);
        // onTextChanged runs before afterTextChanged, so the lookup below stores "final" first and
        // afterTextChanged then shows it.
        mEtNumber.addTextChangedListener(new TextWatcher() {


            @Override
            public void afterTextChanged(Editable s) {
                // The stored rate is shown only while the last lookup found one.
                if (hasRate
                        && prefProviderWrapper
                        .getPreferenceStringValue("final") != null) {
                    txt_rate.setText(prefProviderWrapper
                            .getPreferenceStringValue("final"));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // The caret and focus appear only when the field has text.
                boolean bShowCaret = (mEtNumber.getText().toString().length() > 0);
                mEtNumber.setFocusableInTouchMode(bShowCaret);
                mEtNumber.setFocusable(bShowCaret);

                // No lookup is made for an empty field, so rate keeps its previous value in that
                // case.
                if (mEtNumber.getText().toString() != null
                        && mEtNumber.getText().toString().length() > 0) {

                    rate = db.getRate(mEtNumber.getText()
                            .toString());
                }
                if (rate != null) {
                    hasRate = true;
                    lastRate = rate;
                    prefProviderWrapper.setPreferenceStringValue("final",
                            lastRate);
                } else {
                    txt_rate.setText("");

                }

            }

        });

    }

    /**
     * Profile lookup and DataParsing.setBalance run off the UI thread. Only the label update is
     * posted back with runOnUiThread, since views must be touched on the UI thread.
     */
    private void checkBalance() {

        new Thread(new Runnable() {
            public void run() {
                SipProfile acc = SipProfile.getProfileFromDbId(
                        getApplicationContext(), 1L,
                        DBProvider.ACCOUNT_FULL_PROJECTION);

                // Without account row 1 the balance is not refreshed at all.
                if (acc != null) {
                    DataParsing.setBalance(balance_link,
                            Splash.userSettings_httpLink, acc.display_name,
                            acc.username, acc.data, getApplicationContext());
                    runOnUiThread(new Runnable() {
                        public void run() {
                            bal.setText(DataParsing.balance);
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * Inserts at the cursor only while the field has at most 24 characters, so it holds at most
     * 25. The cursor moves by one because every key appends a single character.
     */
    private void appendText(String textToAppend) {
        if (mEtNumber.getText().toString().length() <= 24) {
            int selStart = mEtNumber.getSelectionStart();
            StringBuffer sb = new StringBuffer(mEtNumber.getText().toString());
            sb.insert(selStart, textToAppend);

            mEtNumber.setText(sb.toString());
            mEtNumber.setSelection(selStart + 1);
        }
    }

    @Override
    public void onResume() {
        // Re-applies the hidden-keyboard mode each time the screen returns.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onResume();
        // The feedback object is created once and then resumed on every return to the screen.
        if (mDialingfeedback == null)
            mDialingfeedback = new DialingFeedback(this, false);
        mDialingfeedback.resume();
        try {
            txt_username.setText(prefProviderWrapper.getPreferenceStringValue(
                    "username", ""));
        } catch (Exception e) {
            txt_username.setText("");
        }

        // Every return clears the rate label and the multi-call flag.
        txt_rate.setText("");
        ismultiplecal = false;

        // Refreshes the balance only when registered, no call is connected and "call_ended" is
        // set. The flag is cleared first, so each ended call triggers one refresh. The label
        // meanwhile shows the cached value until the thread updates it.
        if (RegistrationState.textView.getText().equals("Registered")
                && HomeSIP.call_conn_status == false) {
            boolean is_call_disconnected = prefProviderWrapper
                    .getPreferenceBooleanValue("call_ended", false);

            if (is_call_disconnected) {
                prefProviderWrapper.setPreferenceBooleanValue("call_ended",
                        false);
                checkBalance();
                bal.setText(DataParsing.balance);
            }
        }


        if (mInputMethodManager != null) {

            mInputMethodManager.hideSoftInputFromWindow(
                    mEtNumber.getWindowToken(),
                    0);
        }

        // Number handed over from another screen, e.g. the call log
        PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(getApplicationContext());

        // The string "null" marks that nothing was handed over. It is written back after use so
        // the same number is not applied again on the next resume.
        String num = prefs.getPreferenceStringValue("number", "null");

        if (!(num.equals("null"))) {
            // Removes brackets, '/', 'N', '.', ';' and '-' but keeps spaces. Example: "(020)
            // 555-0100" becomes "020 5550100".
            mEtNumber.setText(num.replace("(", "").replace("/", "").replace(")", "").replace("N", "").replace(".", "").replace(";", "").replace("-", ""));
            mEtNumber.setSelection(mEtNumber.getText().toString().length());
            prefs.setPreferenceStringValue("number", "null");
        }

        // Records that the dialpad tab (1) is the current one.
        prefs.setPreferenceStringValue("tab_num", "1");

    }

    public void placeCall() {
        // Sets HomeSIP's home flag before handing off to placeCallWithOption with no call options.
        HomeSIP.home_status = true;
        placeCallWithOption(null);
    }

    private void placeCallWithOption(Bundle b) {
        // Without the bound call service, pressing call does nothing, and the field is not
        // cleared.
        if (HomeSIP.service == null) {
            return;
        }
        final boolean value = true;

        String toCall;

        if (value) {
            // Strips spaces, '+', ',', '#' and '*' from the number to dial. Example: "+1 555#" is
            // dialled as "1555".
            toCall = mEtNumber.getText().toString().trim().replace(" ", "").replace("+", "").replace(",", "")
                    .replace("#", "").replace("*", "");
        } else {
            toCall = mEtNumber.getText().toString().trim().replace(" ", "").replace("+", "").replace(",", "")
                    .replace("#", "").replace("*", "");
        }
        if (toCall.length() == 0)
            ismultiplecal = false;

        // A field holding only removed characters, for example "*#", dials nothing and leaves the
        // field unchanged.
        if (TextUtils.isEmpty(toCall)) {
            return;
        }

        // The field is cleared before the registration check, so it ends empty in both branches.
        mEtNumber.getText().clear();
        if (RegistrationState.textView.getText().equals("Registered")) {
            try {
                HomeSIP.calloghit = true;
                ismultiplecal = false;
                // Places the call on account id 1 with the given options (null from placeCall). A
                // RemoteException is only logged.
                HomeSIP.service.makeCallWithOptions(toCall, 1, b);
            } catch (RemoteException e) {
                Log.e(THIS_FILE, "Service can't be called to make the call");
            }

        } else {
            Toast.makeText(getApplicationContext(), "Please Register", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is forwarded to the parent activity that hosts this screen.
        super.getParent().onBackPressed();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch goes to the gesture detector first and is then dispatched normally, so
        // swipes are seen without blocking key taps.
        detector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String phoneNumber = "";
        // Request code 0 handles a picked contact. Request code 1 comes back from the
        // insert-contact screen.
        switch (requestCode) {


            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    // Each returned contact row yields its id and has-phone flag. Contacts that
                    // have a phone get a second query on the phone table.
                    Cursor cursor = Dialerpage.this.managedQuery(
                            data.getData(), null, null, null, null);
                    while (cursor.moveToNext()) {

                        String contactId = cursor.getString(cursor
                                .getColumnIndex(ContactsContract.Contacts.Entity._ID));
                        String Name = cursor
                                .getString(cursor
                                        .getColumnIndexOrThrow(ContactsContract.Contacts.Entity.DISPLAY_NAME));

                        String hasPhone = cursor
                                .getString(cursor
                                        .getColumnIndex(ContactsContract.Contacts.Entity.HAS_PHONE_NUMBER));
                        String b = "false";

                        // HAS_PHONE_NUMBER is "1" when the contact has at least one number.
                        if (hasPhone.equalsIgnoreCase("1")) {
                            b = "true";
                        } else {
                            b = "false";
                        }

                        if (Boolean.parseBoolean(b)) {
                            Cursor phones = Dialerpage.this.getContentResolver()
                                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                            null,
                                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                                    + " = " + contactId, null, null);

                            // Only the last phone row of the contact is kept.
                            while (phones.moveToNext()) {
                                phoneNumber = phones
                                        .getString(phones
                                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                            }
                            phones.close();
                        }

                        // Removes '+', brackets, '/', 'N', ',', '.', '*', ';', '#' and '-'.
                        // Example: "+1 (555) 010-0199" becomes "1 555 0100199", since spaces stay.
                        mEtNumber
                                .setText(phoneNumber.replace("+", "").replace("(", "").replace("/", "")
                                        .replace(")", "").replace("N", "").replace(",", "").replace(".", "")
                                        .replace("*", "").replace(";", "").replace("#", "").replace("-", ""));
                        mEtNumber.setFocusable(true);
                        mEtNumber.setSelection(mEtNumber.getText().length());
                    }

                }
                break;

            // Runs whatever result code the insert screen returned. Contacts are synced only when
            // the "reg_status" preference says "Registered".
            case 1:

                try {

                    if (prefProviderWrapper.getPreferenceStringValue(
                            "reg_status", "null").equals("Registered")) {
                        // isrefresh false makes GetContacts record the new native numbers and send
                        // only those not recorded before.
                        isrefresh = false;
                        new GetContacts().execute();
                    }
                } catch (Exception e) {
                }

                break;

        }
    }

    @Override
    public void onSwipe(int direction) {
        String str = "";

        // Right swipe opens call logs and left swipe opens Login. Up and down only show the toast.
        switch (direction) {

            case SimpleGestureFilter.SWIPE_RIGHT:
                str = "Swipe Right";
                startActivity(new Intent(this, CallLogsActivity.class));
                break;
            case SimpleGestureFilter.SWIPE_LEFT:
                str = "Swipe Left";
                startActivity(new Intent(this, Login.class));
                break;
            case SimpleGestureFilter.SWIPE_DOWN:
                str = "Swipe Down";
                break;
            case SimpleGestureFilter.SWIPE_UP:
                str = "Swipe Up";
                break;

        }
        // Always shows the direction label, or an empty toast for an unlisted direction.
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();


    }

    @Override
    public void onDoubleTap() {

    }


    private void invokeCloseDialog(final String msg) {
        // The back key still dismisses through this override, while setCancelable(false) below
        // stops the default cancel.
        closeDialog = new Dialog(this){
            @Override
            public void onBackPressed() {
                try {
                    closeDialog.dismiss();
                } catch (Exception e) {
                }
            }
        };
        closeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        closeDialog.setContentView(R.layout.dialog);
        closeDialog.setCancelable(false);
        TextView tv_title = (TextView) closeDialog.findViewById(R.id.tv_alert_title);
        Button yes = (Button) closeDialog.findViewById(R.id.btn_alert_ok);
        Button no = (Button) closeDialog.findViewById(R.id.btn_alert_cancel);
        tv_title.setText(msg);

        yes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The branch depends only on the message prefix. The in-call message switches
                // HomeSIP to tab 1; any other message marks "has_been_quit" and shuts down.
                if (msg.startsWith("Please")) {
                    closeDialog.dismiss();
                    HomeSIP.getInstance().getTabHost().setCurrentTab(1);
                } else {
                    prefProviderWrapper.setPreferenceBooleanValue("has_been_quit", true);
                    exit_dialog();
                }
            }
        });

        no.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    closeDialog.dismiss();
                } catch (Exception e) {
                }
            }
        });

        closeDialog.show();

    }

    private void exit_dialog() {
        Log.d("HomeSIP", "True disconnection...");
        try {
            // Unregisters account 1 through the service. A RemoteException is printed, and
            // shutdown continues.
            HomeSIP.service.setAccountRegistration(1, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // The unregister broadcast names HomeSIP as the outgoing activity component.
        Intent intent = new Intent(
                "com.meldarix.app.service.ACTION_OUTGOING_UNREGISTER");
        ComponentName comp = new ComponentName(Dialerpage.this, HomeSIP.class);

        intent.putExtra("outgoing_activity", comp);

        Dialerpage.this.sendBroadcast(intent);

        // Finishing HomeSIP ends the whole host, not just this tab.
        HomeSIP.getInstance().finish();
    }

    public interface OnAccountChangeListener {
        public void onChooseAccount(SipProfile account);
    }


    // Contacts synchronisation

    ArrayList<String> contactPhoneList = new ArrayList<String>();
    /**
     * Holds the number being normalised in the GetContacts loop.
     */
    String phoneNo;

    /**
     * Finds native phone numbers that are not yet VoIP contacts, sends them in one status request,
     * and hands the reply to showResponse.
     */
    public class GetContacts extends AsyncTask<Void, Void, Void> {
        ProgressBar bar;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            ServiceHandler sh = new ServiceHandler();
            // This assignment sets the static instance that showResponse later uses to add rows.
            data_contacts = new ContactVoipDatabase(getApplicationContext());

            contactPhoneList.clear();
            // dbphnos holds numbers already saved as VoIP contacts. nativedbphnos holds native
            // numbers recorded by earlier runs.
            ArrayList<String> dbphnos = data_contacts.getDBPhoneRecords();

            ArrayList<String> nativedbphnos = data_contacts.getNativeDBPhoneRecords();


            try {
                Cursor cursor = getApplicationContext()
                        .getContentResolver()
                        .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                                null, null, null);

                while (cursor.moveToNext()) {

                    phoneNo = cursor
                            .getString(cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    // Rows without a number are skipped.
                    if (phoneNo == null) continue;

                    // Strips punctuation and symbols. Example: "+44 (0)20-7946" becomes
                    // "440207946". The "''" replacement removes only pairs of apostrophes.
                    phoneNo = phoneNo.replace("-", "").replace(" ", "")
                            .replace("+", "").replace("#", "").replace(":", "")
                            .replace(";", "").replace(",", "").replace(".", "")
                            .replace("/", "").replace("''", "")
                            .replace("@", "").replace("%", "").replace("(", "").replace(")", "").replace("=", "").replace("*", "").replace("$", "").replace("!", "").replace("{", "").replace("}", "");

                    // Keeps numbers of at least 6 characters that pass isValidPhNo and are not
                    // already VoIP contacts. Letters such as 'N' fail validation.
                    if (phoneNo != null &&
                            phoneNo.length() >= 6) {

                        boolean status = isValidPhNo(phoneNo);

                        if (status == true) {
                            if (!dbphnos.contains(phoneNo)) {

                                contactPhoneList.add(phoneNo);
                            }

                        }
                    }
                }
                if (cursor != null) {
                    cursor.close();

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // On this path, numbers recorded earlier are dropped and the rest are recorded, so
                // only first-seen numbers go out. With isrefresh true, every non-VoIP number is
                // sent and nothing is recorded.
                if (isrefresh == false) {
                    isrefresh = false;

                    if(!nativedbphnos.isEmpty()){


                        contactPhoneList.removeAll(nativedbphnos);
                    }

                    for (String phno : contactPhoneList) {
                        data_contacts.addNativePhnum(phno);
                    }

                } else {
                    isrefresh = false;
                }
                int count;
                final int size = contactPhoneList.size();
                // Nothing is sent when no new numbers remain.
                if (size != 0) {
                    int j = 0, k = 0;
                    int no;
                    // all numbers go out in a single request
                    count = size;
                    // One pass over all numbers. With k and i at zero the index is simply j.
                    // Example: three numbers build "\"111111\",\"222222\",\"333333\"" after the
                    // trailing comma is cut.
                    no = 1;

                    String url = DataParsing.api_url;

                    if (contactPhoneList != null) {

                        for (int i = 0; i < no; i++) {

                            StringBuilder builder = new StringBuilder();

                            for (j = 0; j < count; j++) {
                                builder.append("\"").append(contactPhoneList.get(j + k + i)).append("\"").append(',');

                            }
                            String values = builder.substring(0, builder.length() - 1);

                            List<NameValuePair> nameValuePairs = new
                                    ArrayList<NameValuePair>(1);
                            // The request is a JSON text holding the API user, the SHA-1 hex of
                            // the API password, SECTION SUBSCRIBER, ACTION CONTACTSTATUS and the
                            // number list as DATA.
                            nameValuePairs.add(new BasicNameValuePair("request", "{\"LOGINUSER\":\"" + DataParsing.api_usr + "\",\"LOGINSECRET\":\"" + encrypt_SHA1(DataParsing.api_pwd) + "\",\"SECTION\":\"SUBSCRIBER\",\"ACTION\":\"CONTACTSTATUS\",\"DATA\":[" + values + "]}"));
                            showResponse(sh, url, nameValuePairs);
                            k = k + count;
                        }

                    }
                }

            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

    }

    /**
     * POSTs the request through ServiceHandler. An empty or null reply does nothing, and a reply
     * without a "DATA" array raises a JSONException, which is printed.
     */
    private void showResponse(ServiceHandler sh, String url,
                              List<NameValuePair> params) {
        try {
            System.out.println("paramsparams : " + url);
            String jsonStr = sh.makeServiceCall(url, ServiceHandler.POST, params);


            if (jsonStr != null && jsonStr.length() > 0) {
                JSONObject jObj = new JSONObject(jsonStr);
                JSONArray jarray = jObj.getJSONArray("DATA");


                for (int j = 0; j < jarray.length(); j++) {
                    // Each DATA entry is treated as a number that is a VoIP contact.
                    String number = jarray.get(j).toString();
                    String phonename = "";
                    // The native contact name is looked up for the row. On failure it stays empty.
                    try {


                        phonename = MainWindowContacts.getNativeContactName(number,
                                getApplicationContext());

                    } catch (Exception e) {
                    }

                    // Both branches add the row and send the roster request; they differ only in
                    // order and in creating the database first.
                    if (data_contacts == null) {
                        data_contacts = new ContactVoipDatabase(getApplicationContext());
                        data_contacts.addRow(number, phonename, null);
                        System.out.println("numbernumber 1 : " + number);
                        new SendRosterAddRequest().execute(number);
                    } else {
                        System.out.println("numbernumber 2 : " + number);
                        new SendRosterAddRequest().execute(number);

                        data_contacts.addRow(number, phonename, null);
                    }

                }


            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
    }

    public class SendRosterAddRequest extends AsyncTask<String, Void, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            // Builds the SIP address as number + "@" + the "registrarIp" preference, falling back
            // to DataParsing.registrarIp. Example: "441234567@host".
            String phoneNum = params[0];
            String reg_ip = "@"
                    + prefProviderWrapper.getPreferenceStringValue(
                    "registrarIp", DataParsing.registrarIp);


            // Numbers shorter than 6 characters are ignored, matching the length filter in
            // GetContacts.
            if (phoneNum.length() >= 6) {
                try {
                    // A "subscribed" presence request is sent first. Its failure is swallowed, so
                    // the roster add is still attempted.
                    HomeSIP.serviceAdapter.sendPresenceRequest(phoneNum + reg_ip,
                            "subscribed");
                } catch (Exception e) {
                }


                try {
                    // Adds the address as a roster entry, using it as both the address and the
                    // name, with an empty third argument.
                    HomeSIP.serviceAdapter.tryToAddRosterEntry(phoneNum
                                    + reg_ip,
                            phoneNum + reg_ip, "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            return null;
        }
    }


    /**
     * Allows digits (48-57), '+' (43), '*' (42), '#' (35), '-' (45) and space (32). Example:
     * "12-34" passes and "12a4" fails. An empty string passes because the loop never runs.
     */
    private static boolean isValidPhNo(String destaddr) {
        int ph_length = destaddr.length();
        boolean status = true;
        for (int i = 0; i < ph_length; i++) {

            if (((destaddr.charAt(i) < 48) || (destaddr.charAt(i) > 57))
                    && (destaddr.charAt(i) != 43) && (destaddr.charAt(i) != 42)
                    && (destaddr.charAt(i) != 35) && (destaddr.charAt(i) != 45)
                    && (destaddr.charAt(i) != 32)) {
                status = false; // not numeric
                break;
            }

        }
        return status;

    }


    /**
     * Hashes the ISO-8859-1 bytes with SHA-1 and returns 40 lowercase hex characters. Any
     * exception yields null.
     */
    public static String encrypt_SHA1(String lseed) {

        String results = null;
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");

            // In ISO-8859-1 each character is one byte, so lseed.length() equals the byte count.
            sha.update(lseed.getBytes("iso-8859-1"), 0, lseed.length());

            byte sha1hash[] = sha.digest();

            results = convertToHex(sha1hash);
        } catch (Exception ex) {

        }

        return results;
    }


    /**
     * Writes each byte as two lowercase hex digits, high nibble first.
     */
    public static String convertToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // The byte is sign-extended, but the mask keeps only the nibble. Example: 0xAF (-81)
            // gives 0xA here and 0xF below, producing "af".
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            // The do-while runs exactly twice per byte: once for the high nibble and once for the
            // low nibble set at the end of the loop.
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9)) {
                    buf.append((char) ('0' + halfbyte));
                } else {
                    buf.append((char) ('a' + (halfbyte - 10)));
                }
                halfbyte = data[i] & 0x0F;
            } while (two_halfs++ < 1);
        }

        return buf.toString();
    }


}
