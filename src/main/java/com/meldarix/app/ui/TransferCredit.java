/*
 * Lets the account stored on the device send part of its balance to another user and shows the
 * server's reply. A tap on transfer checks the network, then buildAccount checks the two text
 * fields and starts getsendTransfer_details, whose background step sendBalance posts the request
 * and writes the reply text into the shared result field. onPostExecute then clears the fields and
 * shows result in a dialog. The account and prefProviderWrapper set up in onCreate are read by the
 * request code, so onCreate must finish before any transfer. sendBalanceold posts a different
 * request, with MD5-hashed fields, and reads error/success keys instead.
 */
package com.meldarix.app.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.StrictMode.ThreadPolicy;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.meldarix.app.Iconstants.DataParsing;
import com.meldarix.app.R;
import com.meldarix.app.api.SipProfile;
import com.meldarix.app.db.DBProvider;
import com.meldarix.app.utils.PreferencesProviderWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class TransferCredit extends Activity {
    Button transfer, cancel;
    private EditText SubscriberPin;
    private EditText PinAmount;
    String st_username;
    SharedPreferences sp_username;
    String psubscriberpin, pamount;
    /**
     * result is written by sendBalance on the worker thread and read by onPostExecute on the UI
     * thread.
     */
    String result = "", response_text, balance_link;
    private InputMethodManager mInputMethodManager;
    /**
     * Loaded in onCreate; its username is sent as the sending side of every transfer.
     */
    private SipProfile account;
    PreferencesProviderWrapper prefProviderWrapper;

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transfer_credit);
        // From API 9 on, the thread policy is replaced with one that permits everything, so disk
        // or network work on the UI thread is not flagged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            ThreadPolicy policy = new ThreadPolicy.Builder().permitAll()
                    .build();
            StrictMode.setThreadPolicy(policy);
        }
        // Always reads the profile stored under database id 1.
        account = SipProfile.getProfileFromDbId(this, 1, DBProvider.ACCOUNT_FULL_PROJECTION);
        prefProviderWrapper = new PreferencesProviderWrapper(getApplicationContext());
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Keeps the soft keyboard closed when the screen first opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        SubscriberPin = (EditText) findViewById(R.id.screen_identity_editText_account);
        PinAmount = (EditText) findViewById(R.id.screen_identity_editText_amount);
        transfer = (Button) findViewById(R.id.screen_identity_btnpintransfer);
        cancel = (Button) findViewById(R.id.screen_identity_btnpincancel);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        transfer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // The static Login.reg_bal flag is set on every tap, before the network check, so
                // it is set even when nothing is sent.
                Login.reg_bal = true;
                if (mInputMethodManager != null)
                    mInputMethodManager.hideSoftInputFromWindow(PinAmount.getWindowToken(), 0);

                if (Splash.getNetwork(getApplicationContext()))
                    buildAccount();
                else
                    Toast.makeText(getApplicationContext(),
                            "Please make sure your Network Connection is ON",
                            Toast.LENGTH_LONG).show();
            }
        });
    }

    protected void buildAccount() {
        psubscriberpin = SubscriberPin.getText().toString();
        pamount = PinAmount.getText().toString();
        // Empty or whitespace-only input in either field stops here; for example an amount of "  "
        // trims to length 0.
        if ((psubscriberpin.trim().length() == 0) || (pamount.trim().length() == 0)) {
            transfer.setEnabled(true);
            new AlertDialog.Builder(TransferCredit.this)
                    .setTitle("ALERT")
                    .setMessage("Please enter the required details to transfer")
                    .show();
        } else if ((pamount.contains(" ") || psubscriberpin.contains(" "))) {
            transfer.setEnabled(true);
            new AlertDialog.Builder(TransferCredit.this)
                    .setTitle("ALERT")
                    .setMessage("Please enter the required details to transfer")
                    .show();
        } else {
            // execute returns at once, so the button is enabled again without waiting for the
            // request to finish.
            new getsendTransfer_details().execute();
            transfer.setEnabled(true);
        }
    }

    /**
     * Background Async Task to transfer credit
     */
    private class getsendTransfer_details extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;

        /**
         * Before starting background thread Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and cancelable; backing out of it only closes the
            // dialog, and the task still runs to onPostExecute.
            progressDialog = ProgressDialog.show(TransferCredit.this, null,
                    "Transfering Credit Please wait...", true, true);
        }

        /**
         * Sends the transfer request to the server
         */
        protected Void doInBackground(Void... arg0) {
            sendBalance();
            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            try {
                // Any exception thrown while closing the dialog, clearing the fields or showing
                // the alert is swallowed, and the remaining steps in the block are skipped.
                progressDialog.cancel();
                SubscriberPin.setText("");
                PinAmount.setText("");
                alert("U2Call", result);
            } catch (Exception e) {
            }
            super.onPostExecute(res);
        }

    }

    /**
     * Builds one form field holding a JSON request, posts it to DataParsing.api_url, reads the
     * whole reply and sets result to the MESSAGE inside its DATA. result is reset to empty first,
     * so an empty reply body shows an empty dialog.
     */
    private void sendBalance() {
        InputStream is = null;
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(DataParsing.api_url);
        psubscriberpin = SubscriberPin.getText().toString();
        pamount = PinAmount.getText().toString();
        String pin = account.username;
        result = "";
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            // User values go through JSONObject.quote, so quotes or backslashes in them are
            // escaped rather than breaking the JSON. The amount is sent as a JSON string, so 10
            // becomes "AMOUNT":"10". The login secret is api_pwd passed through
            // DataParsing.encrypt_SHA1.
            nameValuePairs.add(new BasicNameValuePair("request", "{\"LOGINUSER\":\"" + DataParsing.api_usr + "\",\"LOGINSECRET\":\"" + DataParsing.encrypt_SHA1(DataParsing.api_pwd) + "\",\"SECTION\":\"BALANCE\",\"ACTION\":\"PIN2PIN\",\"DATA\":{\"USERNAME\":" + JSONObject.quote(pin) + ",\"AMOUNT\":" + JSONObject.quote(pamount) + ",\"DSTUN\":" + JSONObject.quote(psubscriberpin) + "}}"));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response_curr = httpclient.execute(httppost);
            HttpEntity entity = response_curr.getEntity();
            is = entity.getContent();
            // The reply is decoded as ISO-8859-1, and each line is re-joined with a trailing
            // newline.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            String json = sb.toString();
            // sb.toString() never returns null, so only the length check matters here.
            if (json != null && json.length() > 0) {
                JSONObject jsonObj = new JSONObject(json);
                String STATUS = jsonObj.getString("STATUS");
                // A status of "success", in any letter case, sets the call_ended preference. DATA
                // is read whatever the status and parsed again as its own JSON object.
                if (STATUS.equalsIgnoreCase("success")) {
                    prefProviderWrapper.setPreferenceBooleanValue("call_ended", true);
                }
                String msg = jsonObj.getString("DATA");
                JSONObject jsonObj1 = new JSONObject(msg);
                // If MESSAGE is missing, the exception lands in the generic catch. A success reply
                // without it has still set call_ended, yet shows "Invalid Request".
                result = jsonObj1.getString("MESSAGE");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            result = "Invalid Request";
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            result = "Invalid Request";
        } catch (IOException e) {
            e.printStackTrace();
            result = "Invalid Request";
        } catch (Exception e) {
            result = "Invalid Request";
        } finally {
            // Runs on success and failure alike, so each call's client releases its connections.
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * Posts to the URL stored under the preference key "pin2pin", falling back to
     * DataParsing.pin2pin. The sender, request type and recipient are sent as MD5 hex, and the
     * amount as plain text. result is not reset here, so a reply with neither key leaves the
     * previous message in place.
     */
    private void sendBalanceold() {
        InputStream is = null;
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(prefProviderWrapper.getPreferenceStringValue("pin2pin", DataParsing.pin2pin));
        psubscriberpin = SubscriberPin.getText().toString();
        pamount = PinAmount.getText().toString();
        String pin = account.username;
        try {
            String value = "pin2pin";
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("un", encryptString(pin)));
            nameValuePairs.add(new BasicNameValuePair("type", encryptString(value)));
            nameValuePairs.add(new BasicNameValuePair("dstun", encryptString(psubscriberpin)));
            nameValuePairs.add(new BasicNameValuePair("am", pamount));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response_curr = httpclient.execute(httppost);
            HttpEntity entity = response_curr.getEntity();
            is = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            String json = sb.toString();
            JSONObject jObj = new JSONObject(json);
            // An "error" key takes precedence; "success" is read only when no error is present.
            if (jObj.has("error")) {
                result = jObj.getString("error");
            } else {
                if (jObj.has("success")) {
                    result = jObj.getString("success");
                    prefProviderWrapper.setPreferenceBooleanValue("call_ended", true);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            result = "Invalid Request";
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            result = "Invalid Request";
        } catch (IOException e) {
            e.printStackTrace();
            result = "Invalid Request";
        } catch (Exception e) {
            result = "Invalid Request";
        }
    }

    /**
     * Returns the MD5 digest of the text as 32 lowercase hex characters, or "" when MD5 is
     * unavailable. getBytes uses the platform default charset, so non-ASCII input hashes by that
     * encoding.
     */
    private static String encryptString(String originalText) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(originalText.getBytes());

            byte byteData[] = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aByteData : byteData) {
                // Masking with 0xff turns a negative byte into 0 to 255; for example -1 gives
                // "ff". The loop pads single digits, so 0x0A gives "a" and then "0a".
                String hex = Integer.toHexString(0xff & aByteData);
                while (hex.length() < 2)
                    hex = "0" + hex;
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Shows a dialog that can't be dismissed with back or an outside tap; the OK button's listener
     * does nothing, and the button closes the dialog.
     */
    private void alert(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int id) {
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder
                .create();
        alertDialog.show();
    }
}
