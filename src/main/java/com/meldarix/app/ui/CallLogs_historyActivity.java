/*
 * Shows the call history for one phone number and lets the user call that number over SIP.
 * onCreate takes the number from the intent extras or saved state and stores it in the
 * "call_history_number" preference, then reads it back, so a launch without a number reuses the
 * last one stored. onResume reads the number from that preference again and rebuilds the list from
 * CallLogsDBManager rows, formatting each date and duration. The call button checks the network,
 * the stored registration status and the static iscall_Start flag before passing the number to
 * HomeSIP.service; onResume clears the flag.
 */
package com.meldarix.app.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Contacts;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.meldarix.app.R;
import com.meldarix.app.db.CallLogsDBManager;
import com.meldarix.app.utils.PreferencesProviderWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class CallLogs_historyActivity extends Activity {
	private PreferencesProviderWrapper prefsWrapper;
	TextView tv_callhistory_number;
	ListView lv;
	LazyAdapter adapter;
	/**
	 * Static, so it is shared by every instance; set when a call is placed and cleared in
	 * onResume, so repeated taps while this screen stays in front start only one call.
	 */
	public static boolean iscall_Start=false;
	String str_number,str_type,str_name;
	ImageButton btn_call;
	Bundle extras;
	LinearLayout ll_callhistory;
	CallLogsDBManager db_callLogs;
	/**
	 * Row data for the SimpleAdapter, with one map per log entry keyed by the TAG_ constants
	 * below.
	 */
	ArrayList<HashMap<String, String>> contactList = new ArrayList<HashMap<String, String>>();
	static final String TAG_nameView = "nameView";
	static final String TAG_dateView = "dateView";
	/**
	 * The key string differs from the constant's name, but the adapter pairs this key with
	 * R.id.textView_duration, so it carries the formatted duration.
	 */
	static final String TAG_durationView = "smsView";
	static final String TAG_numberView = "numberView";
	static final String TAG_typeView = "typeView";
	ArrayList<String> al;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.aa_call_log_history);
		prefsWrapper = new PreferencesProviderWrapper(getApplicationContext());
		if (savedInstanceState == null) {
			extras = getIntent().getExtras();
			if(extras == null) {
				str_number= null;
				str_type= null;
			} else {
				str_number= extras.getString("STRING_NUMBER");
				str_type= extras.getString("STRING_CALLTYPE");
			}
		} else {
			str_number= (String) savedInstanceState.getSerializable("STRING_NUMBER");
			str_type= (String) savedInstanceState.getSerializable("STRING_CALLTYPE");
		}
		db_callLogs=new CallLogsDBManager(this);
		al=new ArrayList<String>();
		
		// The literal "null" is the preference default, so it is not written back as if it were a
		// number.
		if (str_number != null && !str_number.equals("null")) {
			prefsWrapper.setPreferenceStringValue("call_history_number",str_number);
		}
	// If no number was ever stored, str_number becomes the four-letter string "null", not a null
	// reference.
	str_number=prefsWrapper.getPreferenceStringValue("call_history_number", "null");
	
	// getContactName falls back to the number itself when no contact matches, so the header always
	// shows some text.
	str_name=getContactName(str_number, getApplicationContext());

	
	ll_callhistory=(LinearLayout)findViewById(R.id.ll_callhistoryitem);
	tv_callhistory_number=(TextView)findViewById(R.id.call_history_text);
	tv_callhistory_number.setText(str_name);
	
	btn_call=(ImageButton)findViewById(R.id.btn_calllg_history_call);
    lv=(ListView)findViewById(R.id.list_callloghistory);
    lv.setVerticalFadingEdgeEnabled(true);
    
	btn_call.setOnClickListener(new View.OnClickListener() 
    {
		public void onClick(View arg0) {
    	ConnectivityManager connectivity=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile3g=connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// A missing mobile network info counts as not connected; either mobile or Wi-Fi connected
		// or connecting is enough to try a call.
		boolean net3g=mobile3g!=null && mobile3g.isConnectedOrConnecting();
		NetworkInfo mobileWifi=connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean netWifi=mobileWifi.isConnectedOrConnecting();
		if(net3g || netWifi)
		{
				String nbr=str_number;
				if (TextUtils.isEmpty(nbr)) 
				{
					return;
				}
				if(prefsWrapper.getPreferenceStringValue("reg_status","null").equals("Registered"))
				{
					try {
					if (HomeSIP.service != null) {
							// The flag is set before the remote call, so a second tap is ignored
							// even if makeCallWithOptions throws.
							if(!iscall_Start)
							{
								iscall_Start=true;
								HomeSIP.service.makeCallWithOptions(nbr, 1, null);
							}
						} else {
							Toast.makeText(getApplicationContext(),"Please Register", Toast.LENGTH_SHORT).show();
						}
					} catch (RemoteException e) {
					e.printStackTrace();
					}
				}
				else
				{
				Toast.makeText(getApplicationContext(),"Please Register", Toast.LENGTH_SHORT).show();
				}
			}
		else
		{
			Toast.makeText(CallLogs_historyActivity.this,"Please make sure your Network Connection is ON",Toast.LENGTH_LONG).show();
		}
    }});
	}
	@Override
	public void onResume()
	{
		super.onResume();
		iscall_Start=false;
		// Re-reads the preference so the list follows the last stored number, even if another
		// launch changed it.
		str_number=new PreferencesProviderWrapper(getApplicationContext()).getPreferenceStringValue("call_history_number", "null");
		updateCallLoghistory(str_number);
	}

	
	  @Override
	public void onBackPressed() 
	{
	  super.onBackPressed();
	  this.finish();
	}
	
	  /**
	   * Opens the database, fetches the rows for the number, keeps only rows whose column 1 equals
	   * it exactly, and binds a new adapter. Columns used: 1 number, 2 start time in milliseconds,
	   * 3 duration in seconds, 4 call type.
	   */
	  private void updateCallLoghistory(String str_number) 
	  {
		
		 // Both lists are cleared because this runs on every resume; without it entries would
		 // repeat.
		 contactList.clear();
		 al.clear();
		 db_callLogs.open();
		 ArrayList<ArrayList<Object>>  rows=db_callLogs.getAllRowsAsArraysAllNums(str_number);
		 for(int i =0; i< rows.size(); i++)
			{	
				ArrayList<Object> row = rows.get(i);
				
				HashMap<String, String> map = new HashMap<String, String>();
				if (row.get(1).toString().equals(str_number)) 
				{
					String type=row.get(4).toString();	
					String name = row.get(1).toString();
					String date= row.get(2).toString();
					String duration = row.get(3).toString();
					// "hh" is the 12-hour field with no AM/PM marker, so a 13:05 call and a 01:05
					// call both show 01:05.
					String dateText = getDate(Long.parseLong(date), "dd/MM/yyyy hh:mm:ss");
					duration = formatDuration(Long.parseLong(duration));
					map.put(TAG_nameView,name);	
					map.put(TAG_dateView,""+dateText);
					map.put(TAG_durationView,duration);
					map.put(TAG_numberView,row.get(1).toString());
					if(type.equals("1"))
					{
							// The drawable id is stored as a string; SimpleAdapter parses such a
							// string as a resource id when binding an ImageView. Types other than
							// "1", "2" and "3" get no icon entry.
							map.put(TAG_typeView,Integer.toString(R.drawable.incomming));
					}
					else if(type.equals("2"))
					{
						map.put(TAG_typeView,Integer.toString(R.drawable.outgoing));
					}
					else if(type.equals("3"))
					{
						map.put(TAG_typeView,Integer.toString(R.drawable.missed));
					}
					
					contactList.add(map);
				}
			}
		 ListAdapter adapter = new SimpleAdapter(CallLogs_historyActivity.this,contactList,
		 		R.layout.aa_calllog_details_item,
				new String[]{TAG_nameView,TAG_dateView,TAG_durationView,TAG_numberView,TAG_typeView},
				new int[]{R.id.textView_remote,R.id.textView_date,R.id.textView_duration,R.id.textView_remote_number ,R.id.image_calltype});					
		 lv.setAdapter(adapter);
		 db_callLogs.close();	
		}

	  /**
	   * Builds a new SimpleDateFormat on each call with the default locale and time zone.
	   */
	  public static String getDate(long milliSeconds,String dateFormat)
		{
			SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(milliSeconds);
			return formatter.format(calendar.getTime());
		}
		
		/**
		 * Splits seconds into minutes and remainder, e.g. 125 gives 2 and 5; under 60 seconds the
		 * minutes stay 0. The resource format string receives both longs.
		 */
		private String formatDuration(long durationlg) 
		{
		long durationInMin = 0;
		long durationInSec = durationlg;
		
		if (durationlg >= 60) {
			durationInMin = durationInSec / 60;
			durationInSec -= (durationInMin * 60);
		}
		
		return getApplicationContext().getString(R.string.callDetailsDurationFormat, durationInMin,durationInSec );
		}
		
		/**
		 * Starts with the legacy Contacts.Phones filter URI and its "name" column; reflection
		 * swaps in ContactsContract.PhoneLookup and "display_name" where that class exists, and
		 * any failure keeps the legacy pair. Returns the first matching row's name, otherwise
		 * remoteParty.
		 */
		public static String getContactName(String remoteParty, Context mContext) 
		{
			String displayname = remoteParty;
			Uri mBaseUri = Contacts.Phones.CONTENT_FILTER_URL;
			String[] projection={"name"};
			// Use the ContactsContract phone lookup when the platform provides it
			try{
			    Class<?> mPhoneLookupClass = Class.forName("android.provider.ContactsContract$PhoneLookup");
			    // CONTENT_FILTER_URI is a static field, so the argument to get is ignored.
			    mBaseUri = (Uri) mPhoneLookupClass.getField("CONTENT_FILTER_URI").get(mBaseUri);
			    projection = new String[] { "display_name" };
			}catch(Exception ignore){
			}
			// The number is URI-encoded and appended as the filter path segment, which the
			// provider matches against stored numbers.
			Uri uri = Uri.withAppendedPath(mBaseUri, Uri.encode(displayname));
			Cursor phones = mContext.getContentResolver().query(uri, projection, null,null, null);
			String contactName;        
			if (phones.moveToFirst()) {		
		        contactName = phones.getString(0);    	        
		    	}
			else
			{
				contactName = remoteParty;
			}
			phones.close();
			return contactName;
		}
}
