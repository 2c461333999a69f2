/*
 * Redeems a voucher code for the SIP account stored under database id 1. Submit sets
 * Login.reg_bal, validates the code and starts getRechargePin_details, whose background step calls
 * doVoucherRecharge. That method posts a JSON VOUCHER request to DataParsing.api_url and stores
 * the server's MESSAGE in the shared field result. On a success STATUS it also sets the
 * "call_ended" preference. onPostExecute clears the field and shows result in a dialog.
 * doVoucherRechargeold posts MD5-hashed form fields to the "vrecharge" address and reads error or
 * success keys instead.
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
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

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
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class RechargePin extends Activity {

	private EditText Vouchercode;
	String voucherpin;
	Button vsubmit, vcancel;

	private InputMethodManager mInputMethodManager;
	/**
	 * result is written by the background methods and read in onPostExecute; doVoucherRecharge
	 * resets it to "" first, so an empty response body shows an empty message.
	 */
	String st_username, response_text, result = "";
	SharedPreferences sp_username;
	private SipProfile account;
	PreferencesProviderWrapper prefProviderWrapper;
	/**
	 * Address stored under the "balance" preference, or an empty string when none is stored.
	 */
	String balance_link;

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rechargepin);
		// StrictMode exists from API 9 on; the policy permits every operation on the main thread.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// Account with database id 1, read with the full projection; its username is sent with
		// each voucher request.
		account = SipProfile.getProfileFromDbId(this, 1L,
				DBProvider.ACCOUNT_FULL_PROJECTION);
		prefProviderWrapper = new PreferencesProviderWrapper(getApplicationContext());
		balance_link = prefProviderWrapper.getPreferenceStringValue("balance","");

		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Vouchercode = (EditText) findViewById(R.id.screen_identity_editText_rechargecode);

		vsubmit = (Button) findViewById(R.id.vouchersubmit);
		vcancel = (Button) findViewById(R.id.vouchercancel);

		vsubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Set on every tap before validation runs, so it is true even when the code is
				// then rejected.
				Login.reg_bal = true;
				if (mInputMethodManager != null)
					mInputMethodManager.hideSoftInputFromWindow(Vouchercode.getWindowToken(), 0);
				buildAccount();

			}

		});

		vcancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();

			}

		});
	}

	/**
	 * MD5 of the platform-default bytes as lowercase hex, two digits per byte after masking with
	 * 0xFF: byte 10 gives "0a" and byte -1 gives "ff". The result is 32 characters, or empty if
	 * MD5 is unavailable.
	 */
	private static String encryptString(String in) {
		String digest = null;

		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.update(in.getBytes());
			byte[] out = m.digest();
			StringBuilder hexString = new StringBuilder();
			for (byte b : out) {
				String h = Integer.toHexString(0xFF & b);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			digest = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			digest = "";
		}
		return digest;
	}

	/**
	 * Runs in doInBackground. It sends one "request" form field with the API login, the SHA-1 of
	 * DataParsing.api_pwd, SECTION BALANCE, ACTION VOUCHER, and DATA carrying USERNAME and the
	 * voucher code.
	 */
	protected void doVoucherRecharge() {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(DataParsing.api_url);

		voucherpin = Vouchercode.getText().toString();
		// Despite the local's name, this holds the account username, which is sent as USERNAME.
		String pin = account.username;
		result = "";

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			// the voucher is escaped so it cannot break out of its JSON string
			String quotedVoucher = JSONObject.quote(voucherpin);
			// quote adds surrounding double quotes; substring removes them so the template's own
			// quotes enclose the body, e.g. 1234 becomes "1234" and is cut back to 1234.
			nameValuePairs.add(new BasicNameValuePair("request", 
					"{\"LOGINUSER\":\"" + DataParsing.api_usr + "\",\"LOGINSECRET\":\"" + DataParsing.encrypt_SHA1(DataParsing.api_pwd) + "\",\"SECTION\":\"BALANCE\",\"ACTION\":\"VOUCHER\",\"DATA\":{\"USERNAME\":\"" + pin + "\",\"VOUCHER\":\"" + quotedVoucher.substring(1, quotedVoucher.length() - 1) + "\"}}"));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			// Decoded as ISO-8859-1 and rejoined with a newline after each line.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			String json = sb.toString();
			if(json!=null && json.length()>0){
				JSONObject jsonObj = new JSONObject(json);
				
				// STATUS is compared ignoring case, so "SUCCESS" also sets "call_ended". MESSAGE
				// is read whatever the status, so a refused voucher shows the server's own text.
				// If DATA or MESSAGE is missing, call_ended may already be set while result
				// becomes "Invalid Request".
				String status = jsonObj.getString("STATUS");
				if(status.equalsIgnoreCase("success")){
					prefProviderWrapper.setPreferenceBooleanValue("call_ended", true);
				}
				// DATA is read with getString and parsed again as its own object to reach MESSAGE.
				String msg = jsonObj.getString("DATA");
				JSONObject jsonObj1 = new JSONObject(msg);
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
			// Catches JSONException from missing keys or a malformed body, logs it and reports
			// "Invalid Request".
			Log.e("Buffer Error", "Error converting result " + e.toString());
			result = "Invalid Request";
		} finally {
			// Runs on every path, releasing this client's connections.
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Sends un, type and vc as MD5 digests, so type carries the hash of "voucher". "error" is
	 * checked before "success", so a reply with both reports the error and leaves call_ended
	 * unset. A reply with neither leaves result unchanged, since this method does not reset it.
	 */
	protected void doVoucherRechargeold() {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(prefProviderWrapper.getPreferenceStringValue("vrecharge", DataParsing.vRecharge));

		voucherpin = Vouchercode.getText().toString();
		String pin = account.username;

		try {
			String value = "voucher";
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("un", encryptString(pin)));
			nameValuePairs.add(new BasicNameValuePair("type", encryptString(value)));
			nameValuePairs.add(new BasicNameValuePair("vc", encryptString(voucherpin)));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			String json = sb.toString();
			
			JSONObject jObj = new JSONObject(json);
			if (jObj.has("error")) {
				result = jObj.getString("error");
				return;
			} 
			else if (jObj.has("success")) {
				result = jObj.getString("success");
				prefProviderWrapper.setPreferenceBooleanValue("call_ended", true);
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
			Log.e("Buffer Error", "Error converting result " + e.toString());
			result = "Invalid Request";
		}
	}

	/**
	 * An empty, whitespace-only or space-containing code shows an alert, so "12 34" and "   " are
	 * rejected; otherwise the recharge task starts.
	 */
	protected void buildAccount() {
		voucherpin = Vouchercode.getText().toString();

		if (voucherpin.trim().length() == 0) {

			vsubmit.setEnabled(true);
			AlertDialog alertDialog = new AlertDialog.Builder(this)
					.setTitle("ALERT")
					.setMessage("Please enter the required voucher number ")
					.show();
		}

		else if (voucherpin.contains(" ")) {

			vsubmit.setEnabled(true);
			AlertDialog alertDialog = new AlertDialog.Builder(this)
					.setTitle("ALERT")
					.setMessage("Please enter the required voucher number")
					.show();
		} else {

			new getRechargePin_details().execute();
			// Submit stays enabled after the task starts, so another tap can start a second
			// request while the first is still running.
			vsubmit.setEnabled(true);

		}

	}

	private class getRechargePin_details extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			// Indeterminate and cancelable: Back hides the dialog while the recharge continues and
			// still ends in an alert.
			progressDialog = ProgressDialog.show(RechargePin.this, null, "Recharging...", true, true);
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			doVoucherRecharge();
			return null;
		}

		@Override
		protected void onPostExecute(Void res) {
			// Exceptions from dismissing the dialog, clearing the field or showing the alert are
			// swallowed, so no result alert appears in that case.
			try {
				progressDialog.cancel();
				Vouchercode.setText("");
				alert("U2Call", result);

			} catch (Exception e) {

			}
			super.onPostExecute(res);
		}
	}

	

	private void alert(String title, String msg) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(title);

		alertDialogBuilder
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					// OK only closes the dialog; submit is already enabled.
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}
}
