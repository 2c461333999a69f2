/*
 * Looks up the call rate and remaining minutes for a number prefix, for the SIP account stored
 * under database id 1. Submit validates the field, disables the button and starts getRate_details,
 * whose background step calls checkRates. checkRates posts a JSON request to DataParsing.api_url
 * and leaves its outcome in the shared field resultMessage. onPostExecute then clears the field
 * and shows that text in a dialog whose OK button re-enables submit. checkRatesold does the same
 * lookup by posting MD5-hashed form fields to the address stored under "vrecharge" and reading a
 * flat JSON reply.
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
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

public class Rates extends Activity {

	private EditText checkcode;
	String number;
	Button checksubmit, checkcancel;

	private InputMethodManager mInputMethodManager;
	private SipProfile account;
	String st_username, response_text;
	SharedPreferences sp_username;
	PreferencesProviderWrapper prefProviderWrapper;

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate);
		// StrictMode exists from API 9 on, hence the version check; the policy permits every
		// operation on the main thread.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// The profile with database id 1, read with the full account projection; its username is
		// sent as USERNAME in every lookup.
		account = SipProfile.getProfileFromDbId(this, 1L,
				DBProvider.ACCOUNT_FULL_PROJECTION);
		prefProviderWrapper = new PreferencesProviderWrapper(getApplicationContext());
		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		checkcode = (EditText) findViewById(R.id.screen_identity_editText_check);
		checksubmit = (Button) findViewById(R.id.checksubmit);
		checkcancel = (Button) findViewById(R.id.checkcancel);
		// Looks up the valuecode TextView into the field declared below onCreate.
		value = (TextView) findViewById(R.id.valuecode);

		checksubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				if (mInputMethodManager != null)
					mInputMethodManager.hideSoftInputFromWindow(checkcode.getWindowToken(), 0);
				buildAccount();
			}

		});

		checkcancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}

	TextView value;

	/**
	 * Both rejection branches show an alert and leave submit enabled. Only a passing prefix starts
	 * the task and disables submit, which stays off until the result alert's OK. For example, ""
	 * or "   " fails the trim check, " 4420" and "44 20" fail the space check, and "4420" starts
	 * the lookup.
	 */
	protected void buildAccount() {
		number = checkcode.getText().toString();

		if (number.trim().length() == 0) {

			checksubmit.setEnabled(true);
			AlertDialog alertDialog = new AlertDialog.Builder(this)
					.setTitle("ALERT")
					.setMessage("Please enter the Mobile number ")
					.show();
		}

		else if (number.contains(" ")) {

			checksubmit.setEnabled(true);
			AlertDialog alertDialog = new AlertDialog.Builder(this)
					.setTitle("ALERT")
					.setMessage("Please enter the Mobile number")
					.show();
		}

		else {

			new getRate_details().execute();
			checksubmit.setEnabled(false);
		}

	}

	/**
	 * Returns the MD5 digest of the platform-default bytes of in as lowercase hex. Each byte is
	 * masked with 0xFF so negative values map to 0..255, then padded to two digits: byte 10 gives
	 * "0a" and byte -1 gives "ff". The result is always 32 characters, or an empty string if MD5
	 * is unavailable.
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
	 * Written by checkRates on the background thread and read in onPostExecute on the UI thread.
	 * checkRates never resets it, so an empty response body leaves the previous lookup's text in
	 * place.
	 */
	String resultMessage = "";
	/**
	 * Runs inside doInBackground. It sends one form field, "request", holding a JSON object with
	 * the API login, the SHA-1 of DataParsing.api_pwd, SECTION BALANCE, ACTION CREDITMINS, and
	 * DATA carrying the account username and the prefix.
	 */
	protected void checkRates() {

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(DataParsing.api_url);
		// The prefix is read again from the field here, not taken from the value buildAccount
		// validated.
		number = checkcode.getText().toString();
		String user = account.username;

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

			// the prefix is escaped so it cannot break out of its JSON string
			String quotedNumber = JSONObject.quote(number);
			// JSONObject.quote wraps its result in double quotes; the substring strips that outer
			// pair so only the body is spliced between the template's own quotes. For example,
			// 4420 becomes "4420", which is cut back to 4420.
			nameValuePairs.add(new BasicNameValuePair("request", 
					"{\"LOGINUSER\":\"" + DataParsing.api_usr + "\",\"LOGINSECRET\":\"" + DataParsing.encrypt_SHA1(DataParsing.api_pwd) + "\",\"SECTION\":\"BALANCE\",\"ACTION\":\"CREDITMINS\",\"DATA\":{\"USERNAME\":\"" + user + "\",\"PREFIX\":\"" + quotedNumber.substring(1, quotedNumber.length() - 1) + "\"}}" ));
			
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			// The body is decoded as ISO-8859-1 and rejoined line by line, each line ending in a
			// newline.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			String json = sb.toString();
			if(json!=null && json.length()>0){
				// Any occurrence of "Zero mins" in the body ends the lookup before JSON parsing,
				// with that literal as the message.
				if(json.contains("Zero mins")){
					resultMessage = "Zero mins";
					return;
				}
				// Expects DATA to hold RESULT, which holds mins and rate; each level is read with
				// getString and parsed again as its own object. For instance, mins 12 and rate
				// 0.05 for prefix 4420 produce "For 4420 rate is 0.05 and call duration is 12
				// mins".
				JSONObject jsonObj = new JSONObject(json);
				String msg = jsonObj.getString("DATA");
				JSONObject jsonObj1 = new JSONObject(msg);
				msg = jsonObj1.getString("RESULT");
				JSONObject jsonObj2 = new JSONObject(msg);
				String mins = jsonObj2.getString("mins");
				String rate = jsonObj2.getString("rate");
				resultMessage = "For " + number + " rate is " + rate + " and call duration is " + mins + " mins";
			}
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
			resultMessage = "Invalid Request";
		} catch (ClientProtocolException e) {

			e.printStackTrace();
			resultMessage = "Invalid Request";
		} catch (IOException e) {
			e.printStackTrace();
			resultMessage = "Invalid Request";
		} catch (Exception e) {
			resultMessage = "Invalid Request";
		} finally {
			// Runs on every path, including the early "Zero mins" return, releasing this client's
			// connections.
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Sends un, type and pf, each as an MD5 hex digest, so the type field carries the hash of
	 * "creditmins". On "Zero mins" the whole body becomes the message; otherwise mins and rate are
	 * read from the top-level object.
	 */
	protected void checkRatesold() {

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(prefProviderWrapper.getPreferenceStringValue("vrecharge", DataParsing.vRecharge));
		number = checkcode.getText().toString();
		String user = account.username;

		// This local shadows the value TextView field inside this method.
		String value = "creditmins";
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

			nameValuePairs.add(new BasicNameValuePair("un", encryptString(user)));
			nameValuePairs.add(new BasicNameValuePair("type", encryptString(value)));
			nameValuePairs.add(new BasicNameValuePair("pf", encryptString(number)));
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
			
			if(json.contains("Zero mins")){
				resultMessage = json;
				return;
			}

			JSONObject jObj = new JSONObject(json);
			String mins = jObj.getString("mins");
			String rate = jObj.getString("rate");
			resultMessage = "For " + number + " rate is " + rate + " and call duration is " + mins + " mins";
		} 
		
		catch (UnsupportedEncodingException e) {

			e.printStackTrace();
			resultMessage = "Invalid Request";
		} catch (ClientProtocolException e) {

			e.printStackTrace();
			resultMessage = "Invalid Request";
		} catch (IOException e) {
			e.printStackTrace();
			resultMessage = "Invalid Request";
		}
		catch (Exception e){
			resultMessage = "Invalid Request";
		}

	}

	/**
	 * Runs checkRates off the UI thread; a progress dialog is shown from before the request until
	 * the result alert.
	 */
	private class getRate_details extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			// Indeterminate and cancelable: Back hides the dialog, but the task keeps running and
			// still shows its alert.
			progressDialog = ProgressDialog.show(Rates.this, null, "Getting Rates Please wait...", true, true);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			checkRates();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Any exception from cancelling the dialog, clearing the field or showing the alert is
			// swallowed. When that happens submit stays disabled, because only the alert's OK
			// re-enables it.
			try {
				progressDialog.cancel();
				checkcode.setText("");

				alert("U2Call", resultMessage);
			} catch (Exception e) {
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * The dialog cannot be dismissed by Back, so OK is the one path that re-enables the submit
	 * button buildAccount disabled.
	 */
	private void alert(String title, String msg) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title
		alertDialogBuilder.setTitle(title);

		// set dialog message
		alertDialogBuilder
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						checksubmit.setEnabled(true);
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
}
