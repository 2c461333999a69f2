/*
 * Lets the user enter a brand pin, username, password and phone number, then registers a SIP
 * account with those values. Submitting first reads the first byte of a private file to check that
 * no call is in progress. buildAccount then checks the fields and starts getAccount_details, which
 * asks DataParsing for a status code in the background. On status 5, setProfileAccount copies the
 * server values held in DataParsing into preferences and the SipProfile, and saves the XMPP
 * credentials. The profile is then inserted or updated through the content provider, rates are
 * refreshed on a worker thread, and HomeSIP is brought to the front. The static status and
 * is_screen_active carry state between the task's callbacks.
 */
package com.meldarix.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.meldarix.app.Iconstants.DataParsing;
import com.meldarix.app.R;
import com.meldarix.app.api.ISipService;
import com.meldarix.app.api.SipProfile;
import com.meldarix.app.db.DBProvider;
import com.meldarix.app.db.RatesDBManager;
import com.meldarix.app.utils.Log;
import com.meldarix.app.utils.PreferencesProviderWrapper;
import com.telvalin.xmpp.client.exceptions.VOXXMPPAdressMalformedException;
import com.telvalin.xmpp.client.service.XMPPService;
import com.telvalin.xmpp.client.util.XMPPHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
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
import org.json.JSONObject;

public class Settings extends Activity {

	/**
	 * submit starts registration; cancel is made invisible in onCreate and is not used again here.
	 */
	Button submit,cancel;
	/**
	 * Filled from the input fields in buildAccount and read later by the background task and
	 * setProfileAccount.
	 */
	private String branpin,callId;
	private String username;
	private String password;
	private EditText mEtPassword,mEtbrandpin,mETphone,mEtUsername;
	private InputMethodManager mInputMethodManager;
	private PreferencesProviderWrapper prefProviderWrapper;
	private CheckBox mshowPassword;
	/**
	 * The stored profile with database id 1. An id of -1 means no row exists yet, so onPostExecute
	 * inserts a new one instead of updating it.
	 */
	private SipProfile account = null;
	/**
	 * exit_dialog uses this only when it is non-null.
	 */
	public static ISipService service;
	/**
	 * Set true in onCreate and onResume; onPostExecute checks it before showing an error alert.
	 */
	private static boolean is_screen_active=false;
	/**
	 * Result code written by doInBackground and read by onPostExecute: 5 is success, 2 is an
	 * inactive dialer, 3 means the request threw, 111 shows no alert, and any other value reads as
	 * a wrong dialer.
	 */
	private static int status=0;
	private TextView tv_version,newuserview;
	
	 /**
	  * Preference files opened in onResume whose values are copied into static fields on Splash.
	  */
	 private SharedPreferences sp,sp_webmethod,sp_brandkey,sp_carrierkey,sp_imeikey,sp_versionkey,sp_countrykey;
	    /**
	     * Used both as the name of the file checked for an active call and as the XOR key in
	     * encryptString.
	     */
	    static final String key = ""; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		is_screen_active = true;
		prefProviderWrapper = new PreferencesProviderWrapper(
				getApplicationContext());
		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Keeps the soft keyboard hidden when the screen opens; onResume sets this again.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		((TextView)findViewById(R.id.login)).setText("SETTINGS");
		mEtbrandpin = (EditText) findViewById(R.id.brandpin);
		mEtUsername = (EditText) findViewById(R.id.screen_identity_editText_impi);
		mETphone = (EditText) findViewById(R.id.screen_identity_editText_phone);
		mEtPassword = (EditText) findViewById(R.id.screen_identity_editText_password);
		mshowPassword = (CheckBox) findViewById(R.id.screen_identity_checkBox_showPassword);
		tv_version = (TextView) findViewById(R.id.tv_version);
		submit = (Button) findViewById(R.id.screen_identity_btnsubmit);
		cancel = (Button) findViewById(R.id.screen_identity_btncancel);
		cancel.setVisibility(View.INVISIBLE);
		newuserview = (TextView) findViewById(R.id.screen_identity_text_newusr);
		newuserview.setMovementMethod(LinkMovementMethod.getInstance());
		// When reg_status is missing, the default "null" is not "Registered", so the sign-up link
		// stays visible; any exception leaves the visibility unchanged.
		try {
			if (prefProviderWrapper.getPreferenceStringValue("reg_status", "null").equals("Registered")) {
				newuserview.setVisibility(View.GONE);
			} else {
				newuserview.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
		}
		// The link is built only for a non-empty URL; the LinkMovementMethod set above makes the
		// anchor produced by Html.fromHtml clickable.
		if(DataParsing.signup_url.length()>0){
			newuserview.setText(Html.fromHtml("<a href="+DataParsing.signup_url+">New User?</a>"));
		}
		// Loads profile id 1 so that onResume can decide between filling the fields and showing
		// hints.
		account = SipProfile.getProfileFromDbId(Settings.this,
				1L, DBProvider.ACCOUNT_FULL_PROJECTION);
		// If the package info cannot be read, the version label keeps its layout text.
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			tv_version.setText("Version : " + pinfo.versionName);
		} catch (Exception e) {
		}
		// Swaps the checkbox drawable and the password field's input type each time the box is
		// toggled.
		mshowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
			    if (isChecked) {
			    	mshowPassword.setButtonDrawable(R.drawable.checkbox_active);
			    	mEtPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
			    } else {
			    	mshowPassword.setButtonDrawable(R.drawable.checkbox_normal);
			    	mEtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			    }
			  }
		});
	
		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				prefProviderWrapper.getPreferenceBooleanValue("registered", false);
				// Sets static flags on HomeSIP and Login before a registration attempt.
				HomeSIP.calloghit=true;
				Login.reg_bal=true;
				// a non-zero first byte in this file means a call is still in progress
				int c=0;
				// A missing or unreadable file leaves c at 0, and an empty file makes read return
				// -1; both count as no call in progress.
				try {
					FileInputStream fis = openFileInput(key);
					c=fis.read();
					fis.close();
				} catch (Exception e) {
				}

				// For example, a first byte of 1 shows the disconnect dialog, while 0 or -1 goes
				// on to buildAccount.
				if(c==0 || c==-1){
					// A new account (id -1) is marked with deviceHit before registering.
					if(account.id==-1){
						prefProviderWrapper.setPreferenceStringValue("deviceHit","true");
					}
						buildAccount();
				}else{
					invokeCloseDialog("Please disconnect the call first");
				}
				
				// The keyboard is hidden after every press, whether or not registration started.
				if (mInputMethodManager != null) {
					mInputMethodManager.hideSoftInputFromWindow(mEtPassword.getWindowToken(), 0);
				}

			}
			
			// Builds a custom dialog from R.layout.dialog. A message starting with "Please" makes
			// Yes only dismiss the dialog; any other message sets has_been_quit and calls
			// exit_dialog. The only caller here passes a "Please" message.
			private void invokeCloseDialog(String msg) {
				final Dialog dialog = new Dialog(Settings.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog);
				TextView tv_title=(TextView)dialog.findViewById(R.id.tv_alert_title);
				final Button yes=(Button)dialog.findViewById(R.id.btn_alert_ok);
				Button no=(Button)dialog.findViewById(R.id.btn_alert_cancel);
				tv_title.setText(msg);
				yes.setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View v) {
						if(msg.startsWith("Please")){
							dialog.dismiss();	
						}else{
							prefProviderWrapper.setPreferenceBooleanValue("has_been_quit", true);
							exit_dialog();
						}		
					}
				});
				no.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();	
			}
		});
	
		// Restores the last phone number saved by setProfileAccount.
		mETphone.setText(prefProviderWrapper.getPreferenceStringValue("phonevalue", ""));
	}
	/**
	 * Turns off registration for account 1 through the bound service when there is one, broadcasts
	 * the outgoing-unregister action, and then finishes this activity. A RemoteException is only
	 * printed, so the broadcast and finish still happen.
	 */
	private void exit_dialog() {
		 // Unregister the account and notify the service
        Log.d("", "True disconnection...");
        if (service != null) {
            try {
                service.setAccountRegistration(1, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
               
            }
        }

        Intent intent = new Intent("com.meldarix.app.service.ACTION_OUTGOING_UNREGISTER");
        // The broadcast names HomeSIP as the component that requested the unregister.
        intent.putExtra("outgoing_activity", new ComponentName(this, HomeSIP.class));
        sendBroadcast(intent);
        
		finish();
	}

	/**
	 * Refreshes the screen each time it returns: the sign-up link, the unchecked show-password
	 * state, tab_num "3", the field contents and the Splash request keys.
	 */
	@Override
	protected void onResume() {
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		try {
			if (prefProviderWrapper.getPreferenceStringValue("reg_status", "null").equals("Registered")) {
				newuserview.setVisibility(View.GONE);
			} else {
				newuserview.setVisibility(View.VISIBLE);
			}
			if(DataParsing.signup_url.length()>0){
				newuserview.setText(Html.fromHtml("<a href="+DataParsing.signup_url+">New User?</a>"));
			}
		} catch (Exception e) {
		}
		is_screen_active = true;
		    if (mInputMethodManager != null) {
				mInputMethodManager.hideSoftInputFromWindow(mEtUsername.getWindowToken(), 0);
			}
		    submit.setEnabled(true);
		    // Resets password visibility on every resume; the explicit input type and drawable
		    // keep the field in line with the unchecked box.
		    mshowPassword.setChecked(false);
		    mEtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		    mshowPassword.setButtonDrawable(R.drawable.checkbox_normal);
		    
		    // This local shadows the field, so the field's wrapper is left unchanged.
		    PreferencesProviderWrapper prefProviderWrapper = new PreferencesProviderWrapper(getApplicationContext());
			prefProviderWrapper.setPreferenceStringValue("tab_num", "3");
		    // A stored account fills the fields from the profile; otherwise only hints are shown.
		    if(account.id!=-1){
		    	updateDataBaseDescriptions();
		    }else{
			    updateDescriptions();
		    }
			sp = getApplicationContext().getSharedPreferences("opxmllink", Context.MODE_PRIVATE);
			sp_webmethod = getApplicationContext().getSharedPreferences("method_name", Context.MODE_PRIVATE);
			sp_brandkey = getApplicationContext().getSharedPreferences("key", Context.MODE_PRIVATE);
			sp_countrykey = getApplicationContext().getSharedPreferences("counrtkey", Context.MODE_PRIVATE);
			sp_carrierkey = getApplicationContext().getSharedPreferences("ispkey", Context.MODE_PRIVATE);
			sp_imeikey = getApplicationContext().getSharedPreferences("imeikey", Context.MODE_PRIVATE);
			sp_versionkey = getApplicationContext().getSharedPreferences("versionkey", Context.MODE_PRIVATE);
			Splash.METHOD_NAME = sp_webmethod.getString("method_name", "");
			// The SOAP action is set to the same text as the method name.
			Splash.SOAP_ACTION = Splash.METHOD_NAME;
			// The keys are trimmed, and a missing key yields an empty string.
			Splash.brand_key = sp_brandkey.getString("webkey", "").trim();
			Splash.country_key = sp_countrykey.getString("save_country_key", "").trim();
			Splash.isp_key = sp_carrierkey.getString("save_carrier_key", "").trim();
			Splash.imei_key = sp_imeikey.getString("save_imei_key", "").trim();
			Splash.versionNum_key= sp_versionkey.getString("save_version_key", "").trim();
		
		
		    
		 if(DataParsing.signup_url.length()>0){
			newuserview.setText(Html.fromHtml("<a href="+DataParsing.signup_url+">New User?</a>"));
		 }
        
		super.onResume();
	}

	/**
	 * Passes the back press to the hosting parent activity instead of finishing this one.
	 */
	@Override
	public void onBackPressed() {
		super.getParent().onBackPressed();
	}

	protected void buildAccount() {
		// caller_id comes from the default shared preferences and is later put in front of the
		// account id in setProfileAccount.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		branpin = mEtbrandpin.getText().toString().trim();
		username = mEtUsername.getText().toString().trim();
		password = mEtPassword.getText().toString().trim();
		callId = prefs.getString("caller_id", "");
		
		// All three fields must be non-empty after trimming, so a password of only spaces counts
		// as empty. For example, username "a b" passes this check but fails the space check below.
		if (!((branpin.trim().length() == 0))  && !((username.trim().length() == 0)) && !((password.length() == 0))) {
			if (branpin.contains(" ") || username.contains(" ")) {
				new AlertDialog.Builder(Settings.this).setTitle("ALERT").setMessage("Please enter the valid credentials").show();
			} else {
				// Spaces are checked only in the brand pin and username; the password is not
				// checked.
				new getAccount_details().execute();
			}
		} else{
			new AlertDialog.Builder(Settings.this).setTitle("ALERT").setMessage(" Please enter the credentials ").show();
		}

	}
	
	 /**
	  * Runs only after status 5. It copies the server values from DataParsing into preferences and
	  * the account, filling in defaults where a value is empty. For an existing account it also
	  * stops SIP and XMPP, then saves the XMPP credentials.
	  */
	 protected void setProfileAccount() {
		try {
			// A new or changed username sets deviceHit; a null profile makes this throw, and the
			// throw is ignored.
			if(account.username == null || !account.username.equals(mEtUsername.getText().toString().trim())){
				prefProviderWrapper.setPreferenceStringValue("deviceHit","true");
			}
		} catch (Exception e) {
		}
	
		// Replaces the field's wrapper with a new one for the writes below.
		prefProviderWrapper = new PreferencesProviderWrapper(getApplicationContext());
		prefProviderWrapper.setPreferenceStringValue("ptime", DataParsing.size.trim());
    	prefProviderWrapper.setPreferenceStringValue("", DataParsing.vpn.trim());
		prefProviderWrapper.setPreferenceStringValue("newkey", DataParsing.newkey.trim());
		prefProviderWrapper.setPreferenceStringValue("en_pref", DataParsing.en_pref);
    	prefProviderWrapper.setPreferenceStringValue("pref", DataParsing.prefix.trim());
    	prefProviderWrapper.setPreferenceStringValue("oldkey", DataParsing.oldkey.trim());
		prefProviderWrapper.setPreferenceStringValue("username", mEtUsername.getText().toString().trim());
		prefProviderWrapper.setPreferenceStringValue("", DataParsing.pin2pin);
		prefProviderWrapper.setPreferenceStringValue("phonevalue", mETphone.getText().toString());
		prefProviderWrapper.setPreferenceStringValue("vrecharge", DataParsing.vRecharge);
		prefProviderWrapper.setPreferenceStringValue("onlinecharge", DataParsing.onlineCredit);
		prefProviderWrapper.setPreferenceStringValue("email", DataParsing.email);
		prefProviderWrapper.setPreferenceStringValue("ratesWebURL", DataParsing.ratesWebURL);
		prefProviderWrapper.setPreferenceStringValue("fileserver", DataParsing.FILE_UPLOAD_URL);
		// Marks call_ended so the saved state reads as having no call in progress.
		prefProviderWrapper.setPreferenceBooleanValue("call_ended", true);
	

		// Uses the server's sprt value when present, otherwise 2635.
		if(DataParsing.sprt!=null && DataParsing.sprt.length() != 0){
			prefProviderWrapper.setPreferenceStringValue("",DataParsing.sprt.trim());
		}else{
			prefProviderWrapper.setPreferenceStringValue("","2635");
		}
		// The RTP port defaults to 4000. It is stored both in preferences and on the account, so
		// the value must parse as an int.
		if(DataParsing.rtrp.trim()!=null && DataParsing.rtrp.trim().length() != 0){
			prefProviderWrapper.setPreferenceStringValue("",DataParsing.rtrp.trim());
			account.rtp_port=Integer.parseInt(DataParsing.rtrp.trim());
		}else{
			prefProviderWrapper.setPreferenceStringValue("","4000");
			account.rtp_port=Integer.parseInt("4000");
		}
		

			// display_name also gets the username, and updateDataBaseDescriptions later shows
			// display_name in the brand pin field.
			account.display_name=username;
			account.username=username;
			account.data=password; 
			
			// The re-registration timeout defaults to 1800 and is written both to preferences and
			// to reg_timeout.
			if(DataParsing.rereg.trim()!=null && DataParsing.rereg.trim().length() != 0){
				prefProviderWrapper.setPreferenceStringValue("rereg",DataParsing.rereg.trim());
				account.reg_timeout=Integer.parseInt(DataParsing.rereg.trim());
			}else{
				prefProviderWrapper.setPreferenceStringValue("rereg","1800");
				account.reg_timeout=Integer.parseInt("1800");
			}
			
			// The keep-alive interval defaults to 5 when the server sends no value.
			if(DataParsing.keep.trim()!=null && DataParsing.keep.trim().length() != 0){
				account.ka_interval=Integer.parseInt(DataParsing.keep.trim());
			}else{
				account.ka_interval=Integer.parseInt("5");
			}
			
			account.reg_uri ="" + DataParsing.registrarIp.trim();
			// registrarIp must contain at least one colon, because element 1 of the split is used.
			// For "A:B:C", the id uses "B", added after the caller id and the URI-encoded
			// username.
			String sipserver[] =account.reg_uri.split(":");
			account.acc_id=callId +"" +Uri.encode(username) + "@"+sipserver[1].trim()+">";
			account.realm="*";			
			account.scheme="Digest";
			account.datatype=0;
			account.transport=0;		
			// The proxy is set from DataParsing.ip only when vpn is empty; otherwise there are no
			// proxies.
			if(DataParsing.vpn.trim().equalsIgnoreCase("")){ 
				account.proxies=new String[] {""+DataParsing.ip.trim()};
			}else{
				account.proxies=null;
			}
		
			// For an existing account, registration is turned off and the SIP stack is stopped,
			// and restart_xmpp is flagged before the XMPP disconnect. Each failure is only
			// printed, so the steps after it still run.
			if(account.id!=-1){
				
				if(HomeSIP.service!=null){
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
				prefProviderWrapper.setPreferenceBooleanValue("restart_xmpp", true);
				try {
					XMPPService mService = new XMPPService();
					mService.performDisconnect();
					
				} catch (Exception e) {
					System.out.println("hosiperror");
				}
			}
			
			// The XMPP credentials are saved last, once the account fields are set.
			verifyAndSavePreferences();

	}
	 
	 /**
	  * Builds the jabber id as username@ plus the part of registrarIp before its first colon,
	  * checked by XMPPHelper. If the address is malformed, it falls back to account.username,
	  * which setProfileAccount has already set to the entered username.
	  */
	 private void verifyAndSavePreferences() {
		 String  password = mEtPassword.getText().toString().trim();
		 String jabberID;
		try {
			jabberID = XMPPHelper.verifyJabberID(mEtUsername.getText().toString().trim() + "@" + DataParsing.registrarIp.split(":")[0]);
		} catch (VOXXMPPAdressMalformedException e) {
			e.printStackTrace();
			jabberID = account.username;
		}
		   
		 String resource=String.format("", new Object[] { getApplicationContext().getString(R.string.app_name), Integer.valueOf(new Random().nextInt()) });
		 
		 savePreferences(jabberID, password, resource);
	}
	
	/**
	 * Writes the XMPP credentials to the default shared preferences with port 5222; commit writes
	 * them synchronously before returning.
	 */
	private void savePreferences(String jabberID,String password,String resource) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("account_jabberID", jabberID);
		editor.putString("account_jabberPW", password);
		editor.putString("account_resource", resource);
		editor.putString("account_port", "5222");
		editor.commit();
		
		
	}

	/**
	 * Sets set_tab to "1" and starts HomeSIP with FLAG_ACTIVITY_CLEAR_TOP, which closes any
	 * activities above an existing HomeSIP instance.
	 */
	private void close() {		
		prefProviderWrapper.setPreferenceStringValue("set_tab", "1");
		Intent intent = new Intent(Settings.this, HomeSIP.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	
	/**
	 * Fills the fields from the stored profile; the brand pin field shows display_name, which
	 * setProfileAccount sets to the username.
	 */
	private void updateDataBaseDescriptions() {  
		mEtbrandpin.setText(account.display_name);
		mEtUsername.setText(account.username);
		mEtPassword.setText(account.data);
		mETphone.setText(prefProviderWrapper.getPreferenceStringValue("phonevalue"));
	}
	private void updateDescriptions() {
		mEtbrandpin.setHint("Enter BrandPin");
		mEtUsername.setHint("Enter Username");
		mEtPassword.setHint("Enter Password");
		mETphone.setHint("Enter Phone Number");
	}
	/**
	 * Runs on a worker thread started after a successful registration. It posts one form field
	 * named "request" that holds JSON with the API user, a SHA1 hash of the API password and the
	 * account username. A null account puts the text "null" in USERNAME. The response is read as
	 * ISO-8859-1; its DATA value is itself a JSON string, and its RESULT array holds prefix/rate
	 * pairs that are written to the rates table.
	 */
	public void getAllRates(){
        InputStream is = null;
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(DataParsing.api_url);
        String user = null;
        if(account != null){
        user=account.username;
        }
        String json;
        try{           
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
           json=
				         "{"+
				    	   "\"LOGINUSER\":\""+DataParsing.api_usr+"\","+
				    	   "\"LOGINSECRET\":\""+DataParsing.encrypt_SHA1(DataParsing.api_pwd)+"\","+
				    	   "\"SECTION\":\"BALANCE\","+
				    	   "\"ACTION\":\"RATES\","+
				    	   "\"DATA\":{"+
				    	   				"\"USERNAME\":\""+user+"\""+
				    	   			"}"+
				      "}";
        	nameValuePairs.add(new BasicNameValuePair("request", json));
        	
          httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
          // If the request throws, the exception is printed and is stays null. Reading from it in
          // the next block then throws, and the outer catch reports that.
          HttpResponse response = httpclient.execute(httppost);
          HttpEntity entity = response.getEntity();
          is = entity.getContent();
         
      } catch (UnsupportedEncodingException e){
          e.printStackTrace();
      } catch (ClientProtocolException e) {
          e.printStackTrace();
      } catch (IOException e) {
          e.printStackTrace();
      } 

     try {
         BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
         StringBuilder sb = new StringBuilder();
         String line ;
        			
         while ((line = reader.readLine()) != null) {
        	 sb.append(line + "\n");
         }
         is.close(); 
         json = sb.toString();
         // A body containing "No Data" anywhere skips parsing and leaves the stored rates as they
         // are.
         if(json != null && json.length()>0 && !json.contains("No Data"))
		   {

			JSONObject jsonObj = new JSONObject(json);
			String msg = jsonObj.getString("DATA");
			
  	    	// DATA holds a JSON string, so it is parsed a second time to reach RESULT.
  	    	JSONObject jsonObj1 = new JSONObject(msg);
			JSONArray jarray = jsonObj1.getJSONArray("RESULT");


		    // replace the stored rates only when new ones arrived
		    if(jarray.length()>0){
		    	   try{
		              RatesDBManager db = new  RatesDBManager(getApplicationContext());
			     	  db.deleteAll();
		    	   }catch (Exception e) {
		    	   }
		       }
		        
		      	    
			      // Each row is parsed on its own, so a row missing prefix or rate is logged and
			      // skipped without stopping the rest.
			      for(int i=0;i<jarray.length();i++){
			      try{
			    	JSONObject c = jarray.getJSONObject(i);   
			        String prefix = c.getString("prefix");
			        String rate = c.getString("rate");
			        addrows(prefix,rate); 
			   
			    	 
			       }
			       catch(Exception e)
			        {
			          Log.e("Buffer Error", "Error converting result " + e.toString());
			        }
			       }
		      	 
		       }        
      } catch (Exception e) {
         System.out.println("Error in Calling rates :: "+e.getLocalizedMessage());
     } 
	}
	
	/**
	 * Posts username, type and dst, each passed through encryptString, to the vRecharge URL, or to
	 * the saved vrecharge preference when the static value is null. It expects a top-level JSON
	 * array of prefix/rate objects and adds them without first clearing the table.
	 */
	public void getAllRatesold(){
        InputStream is = null;
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost;
        if(DataParsing.vRecharge != null){
        	httppost = new HttpPost(DataParsing.vRecharge);
        }else{
        	httppost = new HttpPost(prefProviderWrapper.getPreferenceStringValue("vrecharge", DataParsing.vRecharge));
        }
        String user = username;
        String type ="";
        String json;
        try{           
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
	          nameValuePairs.add(new BasicNameValuePair("username", encryptString(user)));
	          nameValuePairs.add(new BasicNameValuePair("type", encryptString(type)));
	          nameValuePairs.add(new BasicNameValuePair("dst", encryptString("")));
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        
	        HttpResponse response = httpclient.execute(httppost);
	        HttpEntity entity = response.getEntity();
	        is = entity.getContent();
	         
	  } catch (UnsupportedEncodingException e){
	        e.printStackTrace();
	  } catch (ClientProtocolException e) {          
		    e.printStackTrace();    
	  } catch (IOException e) {   	  
		    e.printStackTrace();    
	  } 
	  
     try {
         BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
         StringBuilder sb = new StringBuilder();
         String line ;
        			
         while ((line = reader.readLine()) != null) {
        	 sb.append(line + "\n");
         }
         is.close(); 
         json = sb.toString();
         JSONArray jsonObj = new JSONArray(json);

		 for(int i=0;i<jsonObj.length();i++){
             try{
                  JSONObject c = jsonObj.getJSONObject(i);                 
                  String prefix = c.getString("prefix");
                  String rate = c.getString("rate");
                  addrows(prefix,rate); 
              }catch(Exception e){
                  Log.e("Buffer Error", "Error converting result " + e.toString());
              }
         }     
      } catch (Exception e) {
         System.out.println("Error in Calling rates :: "+e.getLocalizedMessage());
     } 
	}

	// XORs each character with the repeating key
	public static String encryptString(String text){
		StringBuffer sb = new StringBuffer(text);
		int lenStr = text.length();
		int lenKey = key.length();
		
		for ( int i=0, j=0; i<lenStr; i++, j++ )
		{
			if ( j >= lenKey ) j = 0;
			sb.setCharAt( i, (char)(text.charAt(i) ^ key.charAt(j)) );
		}
	return sb.toString();
	}

	
	/**
	 * Opens a new RatesDBManager for each row. Any exception is swallowed, so a row that fails to
	 * insert is dropped silently.
	 */
	private void addrows(String prefix,String rate)
	{
		try{
	    RatesDBManager db = new  RatesDBManager(getApplicationContext());
	    db.addRow(prefix,rate);
		}catch(Exception e){}
	}
	
	/**
	 * Performs the registration request off the UI thread. Each instance is executed once per
	 * submit by buildAccount.
	 */
	private class getAccount_details extends AsyncTask<Void, Void, Void> {

		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// a device without a mobile or Wi-Fi radio has no info for it
			NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mobile != null) mobile.isConnectedOrConnecting();
			NetworkInfo wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifi != null) wifi.isConnectedOrConnecting();

			// Submit stays disabled until onPostExecute re-enables it, which blocks a second
			// request while this one runs.
			submit.setEnabled(false);
			DataParsing.balance="";
			// Reloads profile 1 so that setProfileAccount edits the latest stored row; the cleared
			// balance is refilled elsewhere.
			account = SipProfile.getProfileFromDbId(Settings.this,1L, DBProvider.ACCOUNT_FULL_PROJECTION);
			 // The last argument makes the progress dialog cancelable by the user.
			 progressDialog = ProgressDialog.show(Settings.this, null,"Registering ...", true, true);					

		}

		@Override
		protected Void doInBackground(Void... param) {
			try {
				// Sets Splash.status_opxml to 11 before the request is made.
				Splash.status_opxml =11; 

				// The returned code decides the outcome in onPostExecute.
				status = DataParsing.setOPXMLData(Splash.userSettings_httpLink,branpin, username, password);

			} catch (Exception e) {
				// no answer was read: not the status of an earlier request
				status = 3;
				System.out.println("Exception in Reading the Contacts");
			}
			return null;
		}
 
		@Override
		protected void onPostExecute(Void result) {

			// setProfileAccount runs before the insert or update, so the stored row gets the new
			// values. Rates load on a separate thread after a 2 second sleep, keeping network work
			// off the UI thread.
			if(status == 5){
				setProfileAccount();
				new Thread(new Runnable() {
					@Override 
					public void run() {
						try {	
							SystemClock.sleep(2000);
							getAllRates();
					    
					    } catch (Exception e) {
					    	System.out.println("Exception in Reading the Account_balance");
					    }

					}
				}).start();
				
					// The -1 id loaded in onPreExecute selects insert; any other id updates that
					// row by its id.
					if(account.id==-1)
						getContentResolver().insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
					else
						getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, account.id), account.getDbContentValues(), null, null);
				
				submit.setEnabled(true);
				// Returns to HomeSIP before the progress dialog is dismissed.
				close();
				if (progressDialog != null) progressDialog.dismiss();
			} else {
				// Failures show an alert only while is_screen_active is true and status is not
				// 111; for example, status 2 shows "Inactive Dialer".
				if(is_screen_active){
				if(status !=  111)
				{
				String text="Wrong Dialer";
				if(status==2)
					text="Inactive Dialer";
				if(status==3)
					text="Please check your network connection is ON and contact support team for more information";
				submit.setEnabled(true);
					new AlertDialog.Builder(Settings.this)
							.setTitle("ALERT")
							.setMessage(text)
							.show();
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
					}
				}
			 } else {
				// With the screen inactive, no alert is shown; submit is re-enabled and the
				// progress dialog closed.
				submit.setEnabled(true);
				progressDialog.dismiss();
			 }
		}
	}
}

}
