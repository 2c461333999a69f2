/*
 * Lists the grouped call-log rows from the local database, resolving each number against the
 * device contacts, and lets the user open a number's history, delete one or all entries, or add an
 * unmatched number to contacts. upDateCallLogs rebuilds contactList and the list adapter from
 * CallLogsDBManager; it runs on create, on resume, after deletes and after returning from the
 * contacts insert screen. showCallLogs and onResume then switch between the list and the
 * empty-history text. Each database access here opens the manager and closes it afterwards.
 * getContactName packs the resolved name and a yes/no match flag into one string, which
 * upDateCallLogs splits on "%24%".
 */
package com.meldarix.app.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.meldarix.app.R;
import com.meldarix.app.db.CallLogsDBManager;
import com.meldarix.app.utils.PreferencesProviderWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class CallLogsActivity extends ListActivity {
	
	private static final String THIS_FILE = "CallLogFragment";
	private static final String TAG_callView = "callView";
	private static final String TAG_countView = "countView";
	private static final String TAG_dateView = "dateView";
	/**
	 * Its value matches the "smsView" map key, which holds the formatted duration rather than any
	 * message data.
	 */
	private static final String TAG_durationView = "smsView";
	private static final String TAG_nameView = "nameView";
	private static final String TAG_numberView = "numberView";
	private static final String TAG_typeView = "typeView";
	public static final int MENU_ITEM_DELETE_CALL = Menu.FIRST;
	public static final int MENU_ITEM_DELETE_ALL = Menu.FIRST + 1;
	public static final int MENU_ITEM_SAVE_CALL = Menu.FIRST + 2;
	TextView tv_empty;
	Button btn_clear;
	CallLogsDBManager db_callLogs;
	ListView lv;
	ArrayList<String> al;
	boolean alreadyLoaded=false;
	ArrayList<HashMap<String,String>> contactList=new ArrayList<HashMap<String,String>>();
	private PreferencesProviderWrapper prefProviderWrapper;
	/**
	 * Row count from the most recent reload.
	 */
	int listSize=0;
	
	/**
	 * Request code for the contacts insert screen, matched in onActivityResult to refresh the
	 * list.
	 */
	private static final int SAVE_CALL = 1;

	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aa_call_logs);
		tv_empty = (TextView) findViewById(R.id.empty);
		btn_clear = (Button)findViewById(R.id.clear_logs);
		db_callLogs = new CallLogsDBManager(this);
		al=new ArrayList<String>();
		
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		prefProviderWrapper=new PreferencesProviderWrapper(this);
		// The adapter is set here, before getListView is used to attach the click listeners.
		upDateCallLogs();
		
					
		lv=getListView();

		lv.setOnItemClickListener(mOnItemListViewClickListener);
		lv.setOnItemLongClickListener(mOnItemListViewLongClickListener);
		lv.setVerticalFadingEdgeEnabled(true);				
		btn_clear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deleteAllCalls();
			}
		});
	}

	/**
	 * Clears every stored row, then reloads so the empty-history text can replace the list.
	 */
	private void deleteAllCalls(){
		db_callLogs.open();
		db_callLogs.deleteAllRows();
		db_callLogs.close();
		showCallLogs();
	}

	/** Reloads the list after a delete; an empty one gives way to "No Call History". */
	private void showCallLogs(){
		upDateCallLogs();
		if(contactList.size()==0)
		{
			tv_empty.setText("No Call History");
			tv_empty.setVisibility(View.VISIBLE);
			lv.setVisibility(View.GONE);
		}
		else{
			tv_empty.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Each database row is read by index: 1 is the number, 2 the time in epoch milliseconds, 3 the
	 * duration in seconds, 4 the group count. The row maps use literal keys that must match the
	 * key array given to SimpleAdapter below.
	 */
	private void upDateCallLogs(){
		contactList.clear();
		al.clear();
		
		 db_callLogs.open();
		 ArrayList<ArrayList<Object>> rows =db_callLogs.getAllcallbygroup();
		 listSize=rows.size();
		 for (int position = 0; position < rows.size(); position++) {

			 ArrayList<Object> row = rows.get(position);
			 HashMap<String,String> map=new HashMap<String,String>();
				String name= row.get(1).toString();
				String date= row.get(2).toString();
				String duration= row.get(3).toString();
				String count= row.get(4).toString();
				
				long date_l=Long.parseLong(date);
				
				// getContactName appends "%24%yes" or "%24%no" after the name, so index 0 is the
				// display text and index 1 the match flag.
				String[] nameParts=getContactName(name, getApplicationContext()).split("%24%");
				
				name=nameParts[0];
				String type=nameParts[1];
				
				
				String dateText=getDate(date_l,"dd/MM/yyyy hh:mm:ss");
				duration=formatDuration(Long.parseLong(duration));
				// A row with count 3 shows as the name followed by "  (3)".
				map.put("nameView",name+"  ("+count+")");
				map.put("dateView",""+dateText);
				map.put("smsView", duration);
				map.put("numberView",row.get(1).toString());
				map.put("typeView", type);
				map.put("countView",count);
				// This fixed value is bound to textView_name_added and is read back on click as
				// the call type passed to the history screen.
				map.put("callView","All");
				contactList.add(map);			
		 
		 }// FOR LOOP ENNDS
		 // countView has no bound view, so the count appears only through the name text.
		 ListAdapter adapter=new SimpleAdapter(this, contactList,  R.layout.aa_calllog__item, new String[] {"nameView","dateView","smsView","numberView","typeView","callView" },
                 new int[] {R.id.textView_remote, R.id.textView_date,R.id.textView_duration,R.id.textView_remote_number,R.id.textView_remote_type,R.id.textView_name_added});              

		 setListAdapter(adapter);
		 
		 db_callLogs.close();
	}
	
	
	/**
	 * The list is rebuilt again here, so on first start it is loaded in both onCreate and
	 * onResume. The clear button is made clickable only when there are rows.
	 */
	@Override
	public void onResume(){
		super.onResume();
		    
			upDateCallLogs();
			prefProviderWrapper.setPreferenceStringValue("tab_num", "0");
			if(contactList.size()==0)
			{
				tv_empty.setText("No Call History");
				tv_empty.setVisibility(View.VISIBLE);
				lv.setVisibility(View.GONE);
				btn_clear.setClickable(false);
			}
			else{
				tv_empty.setVisibility(View.GONE);
				lv.setVisibility(View.VISIBLE);
				btn_clear.setClickable(true);
			}
		}
	
	/**
	 * Formats in the default time zone; "hh" is a 12-hour field with no AM/PM marker, so 14:05 and
	 * 02:05 print the same.
	 */
	public static String getDate(long milliSeconds, String dateFormat)
	 {
	     // Create a DateFormatter object for displaying date in specified format.
	     SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
	 
	     // Create a calendar object that will convert the date and time value in milliseconds to date. 
	      Calendar calendar = Calendar.getInstance();
	      calendar.setTimeInMillis(milliSeconds);
	      return formatter.format(calendar.getTime());
	 }
	
	private final android.widget.AdapterView.OnItemClickListener mOnItemListViewClickListener= new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id){
			
			// Values are read back from the row's text views, which the adapter filled from the
			// row map.
			String str_number=((TextView) view.findViewById(R.id.textView_remote_number)).getText().toString().trim();
			String str_type=((TextView) view.findViewById(R.id.textView_name_added)).getText().toString().trim();
		
			// The number is also stored in preferences under "call_history_number" before the
			// history screen opens.
			new PreferencesProviderWrapper(getApplicationContext()).setPreferenceStringValue("call_history_number", str_number);
			Intent call_history=new Intent(CallLogsActivity.this,CallLogs_historyActivity.class);
			call_history.putExtra("STRING_NUMBER", str_number);
			call_history.putExtra("STRING_CALLTYPE", str_type);
			startActivity(call_history);
		}
		};
		
			/* ===== Long Click Listeners for List ==== */

			private final android.widget.AdapterView.OnItemLongClickListener mOnItemListViewLongClickListener = new AdapterView.OnItemLongClickListener() {

				
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, final View view,
						final int position, final long id) {
					
									String name_type=((TextView) view.findViewById(R.id.textView_remote_type)).getText().toString();
									final String name_number=((TextView) view.findViewById(R.id.textView_remote_number)).getText().toString();
									
									final CharSequence[] items = {"Delete this Call", "Delete All Calls"};
									final CharSequence[] items_two={"Delete this Call","Delete All Calls", "Add to Contacts"};
									CharSequence[] items_call=null;
									// "yes" means the number matched a contact, so the dialog
									// omits "Add to Contacts".
									if(name_type.equals("no"))
										items_call=items_two;
									else if(name_type.equals("yes"))
										items_call=items;
									
								AlertDialog.Builder builder = new AlertDialog.Builder(CallLogsActivity.this);
								builder.setTitle("Make your selection");
								builder.setItems(items_call, new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int item) {
								    	
								    	// Item indices follow array positions; case 2 can only
								    	// come from the three-item list shown for unmatched
								    	// numbers.
								    	switch (item) {
				                        case 0:
				                        	db_callLogs.open();
				        					// Deletes by number, which removes the whole grouped
				        					// entry for that number.
				        					db_callLogs.deleteRow(name_number);
				        					db_callLogs.close();
				        					showCallLogs();
				                            break;
				                        case 1:                       
				                        deleteAllCalls();
				                            break;
				                        case 2:
				                        	// Opens the system contact insert screen with the
				                        	// number prefilled; the result comes back under
				                        	// SAVE_CALL.
				                        	Intent in = new Intent(Intent.ACTION_INSERT);
			                				in.setType(ContactsContract.Contacts.CONTENT_TYPE);
			                				in.putExtra(ContactsContract.Intents.Insert.PHONE, name_number);
			                				startActivityForResult(in, SAVE_CALL);
		                            break;
		                    }
								       
								    }
								});
								AlertDialog alert = builder.create();
								alert.show();
									
									return true;
				}
			};
			
			@Override
			public void onActivityResult(int requestCode , int resultCode, Intent data)
			{
				switch(requestCode)
				{
					case SAVE_CALL:
						try{
							//Update the list
							upDateCallLogs();
						}
						catch(Exception e){
							
						}
						break;
				}
				super.onActivityResult(requestCode, resultCode, data);
			}
			
			
			
			/**
			 * Splits whole seconds into minutes and remaining seconds: 125 gives 2 and 5. Values
			 * under 60 leave minutes at 0.
			 */
			private String formatDuration(long duration) {
				
				long minutes = 0;
				long seconds = duration;
				
				if(seconds >= 60) {
					minutes = seconds/60;
					seconds = seconds -  (minutes*60);
				}
				
				return getApplicationContext().getString(R.string.callDetailsDurationFormat, minutes, seconds);
			}
			
			
			/**
			 * Looks up a number in the device contacts and returns the contact's name with
			 * "%24%yes", or the input unchanged with "%24%no" when no row matches or any exception
			 * occurs. The legacy Contacts.Phones filter URI and People.NAME column are the
			 * defaults.
			 */
			public static String getContactName(String remoteParty, Context mContext)
			{
				
				String displayname=remoteParty;
				String contactName;
				try{
					Uri mBaseUri = Contacts.Phones.CONTENT_FILTER_URL;
					String[] projection = new String[] {
						Contacts.People.NAME,
					};
					try {
						
						// When ContactsContract.PhoneLookup exists, its filter URI and
						// "display_name" column replace the legacy ones. If the class or field
						// cannot be found, the legacy defaults stay in place.
						Class<?> c = Class.forName("android.provider.ContactsContract$PhoneLookup");
						// CONTENT_FILTER_URI is a static field, so the object passed to get is
						// ignored.
						mBaseUri = (Uri)c.getField("CONTENT_FILTER_URI").get(mBaseUri);
						projection = new String[] {
								"display_name"
						};
					} catch (Exception e) {
					}
				
				// The number is URL-encoded and appended as the filter path segment.
				Uri uri = Uri.withAppendedPath(mBaseUri, Uri.encode(displayname));
			    Cursor cursor = mContext.getContentResolver().query(uri, 
			          projection, 
			          null, 
			          null, 
			          null);	   
			    if (cursor.moveToFirst()) {
			        // Column 0 of the first match is the only name used, even when several
			        // contacts share the number.
			        contactName = cursor.getString(0)+"%24%yes";
			    } else {
			        contactName = displayname+"%24%no";
			    }
			    cursor.close();	   
				
				}catch (Exception e) {
					contactName = displayname+"%24%no";					
				}
				
				return contactName;
				}


}
