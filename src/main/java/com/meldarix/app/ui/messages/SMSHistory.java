/*
 * Displays the stored SMS thread for a single number, sends new messages through an HTTP SMS API
 * and can start a SIP call to the same number. onCreate reads the number from the intent extras,
 * loads rows from SmsDBManager into messageList and builds a sectioned list whose inner adapter
 * draws each row as an incoming or outgoing bubble. Sending runs sendSMSMessages. Its background
 * step calls sendMessage, which performs the HTTP request, stores the message locally on success
 * and leaves the outcome in the shared result field. onPostExecute then uses that field to reload
 * the list and show a dialog. A broadcast receiver registered in onCreate and removed in onDestroy
 * keeps the balance label current.
 */
package com.meldarix.app.ui.messages;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldarix.app.Iconstants.DataParsing;
import com.meldarix.app.R;
import com.meldarix.app.api.SipProfile;
import com.meldarix.app.api.SipUri;
import com.meldarix.app.db.DBProvider;
import com.meldarix.app.db.SmsDBManager;
import com.meldarix.app.models.CallerInfo;
import com.meldarix.app.service.SipNotifications;
import com.meldarix.app.ui.Contact_add;
import com.meldarix.app.ui.HomeSIP;
import com.meldarix.app.ui.RegistrationState;
import com.meldarix.app.ui.Splash;
import com.meldarix.app.ui.contacts.IMSectionListAdapter;
import com.meldarix.app.utils.Log;
import com.meldarix.app.utils.PreferencesProviderWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * As a ListActivity, its layout must hold the list view that getListView returns, and all message
 * rows are shown through setListAdapter.
 */
@SuppressLint("NewApi")
/**
 * Shows the SMS conversation with one number and lets the user send a message or call it.
 */
public class SMSHistory extends ListActivity { 
	/**
	 * Keys for the per-message maps that updateMessageHistory fills and
	 * StandardArrayAdapter.getView reads; both sides must use the same constants.
	 */
	private static final String TAG_nameView = "nameView";
	private static final String TAG_msgView = "msgView";
	private static final String TAG_numberView = "numberView";
	private static final String TAG_typeView = "typeView";
	private static final String TAG_dateView = "callView";
	// General variables
	private static final String THIS_FILE = "ComposeMessage";

	// Services variables
	private SipNotifications notifications;

	// UI Variables
	private RegistrationState accountChooserButton;
	private TextView fromText;
	private TextView fullFromText;
	private EditText bodyInput;
	private Button sendButton;
	private Button callButton;
	/**
	 * The number with a "sip:" prefix that is currently shown; setupFrom sets it and hands it to
	 * the notifications so this thread counts as being viewed.
	 */
	private String remoteFrom;
	private IMSectionListAdapter sectionAdapter;
	PreferencesProviderWrapper prefProviderWrapper;
	private ImageView profileimg;
	private int screenWidth;
	ImageView iv_callee, iv_caller;
	public static final int MENU_COPY = Menu.FIRST;
	Button bt_back, btn_add_contact_msg, bt_call;
	TextView bal;
	ImageView iv_home;
	/**
	 * Rebuilt on every updateMessageHistory call; the row adapter indexes it by list position, so
	 * it must be filled before the adapter is attached.
	 */
	ArrayList<HashMap<String, String>> messageList = new ArrayList<HashMap<String, String>>();
	ArrayList<String> al;

	/**
	 * Defaults used when the intent carries no extras; onCreate restores these same values if
	 * reading the extras throws.
	 */
	String number = "";
	String type = "no";
	String makecall = "yes";

	// SQLite database handler

	SmsDBManager smsDb;
	public static boolean iscall_Start = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compose_message_activity);
		// Associate services and notifications
		notifications = new SipNotifications(getApplicationContext());
		prefProviderWrapper = new PreferencesProviderWrapper(
				getApplicationContext());
		// Get view widgets
		fullFromText = (TextView) findViewById(R.id.subject);
		iv_home = (ImageView) findViewById(R.id.image_home);
		fromText = (TextView) findViewById(R.id.subjectLabel);

		bodyInput = (EditText) findViewById(R.id.embedded_text_editor);
		accountChooserButton = (RegistrationState) findViewById(R.id.accountChooserButton);
		sendButton = (Button) findViewById(R.id.send_button);
		callButton = (Button) findViewById(R.id.call_msg_btn);
		profileimg = (ImageView) findViewById(R.id.image_home);
		bal = (TextView) findViewById(R.id.balance);

		smsDb = new SmsDBManager(getApplicationContext());
		DisplayMetrics mDisplay = getApplicationContext().getResources()
				.getDisplayMetrics();
		screenWidth = mDisplay.widthPixels;
		Bundle b = getIntent().getExtras();
		// A null bundle or a missing "number" extra throws inside this block, and the catch
		// restores all three defaults.
		try {
			number = b.getString("number");
			// Spaces are stripped, so "12 34 56" becomes "123456" before it is used for the
			// database query, contact lookups and calls.
			number = number.replace(" ", "");
			type = b.getString("number_type");
			makecall = b.getString("makecall");
		} catch (Exception e) {
			number = "";
			type = "no";
			makecall = "yes";
		}
		new PreferencesProviderWrapper(getApplicationContext());

		ListView lv = getListView();
		// Always-scroll transcript mode keeps the newest message in view when the list is reloaded
		// after a send.
		lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		lv.setVerticalFadingEdgeEnabled(true);

		updateMessageHistory(number);
		// Send button
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Registration is judged by whether the shared RegistrationState status text
				// matches the registered string, unlike the call button, which checks the
				// "reg_status" preference.
				if (RegistrationState.textView.getText().toString()
						.equals(getResources().getString(R.string.acct_registered))) {

					// Whitespace-only bodies are rejected, but the text is sent untrimmed.
					if (bodyInput.getText().toString().trim().length() == 0) {
						Toast.makeText(getApplicationContext(),
								"Please enter the Message", Toast.LENGTH_LONG)
								.show();
					} else {
						new sendSMSMessages().execute();
					}
				} else {
					Toast.makeText(getApplicationContext(),
							"Please Register", Toast.LENGTH_LONG).show();
				}
			}
		});
		String s = getContactName(number, getApplicationContext()).split("%24%")[0];
		callButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// The default "null" makes a missing preference count as unregistered.
				if (prefProviderWrapper.getPreferenceStringValue(
						"reg_status", "null").equals("Registered")) {
					try {
						if (HomeSIP.service != null) {
							// iscall_Start is static and blocks further calls until onResume
							// clears it (or the call fails to start), so repeated taps place only
							// one call.
							if (!iscall_Start) {
								iscall_Start = true;
								HomeSIP.service.makeCallWithOptions(number, 1,
										null);
							}
						} else {
							Toast.makeText(
									getApplicationContext(),
									"Please Register", Toast.LENGTH_SHORT)
									.show();
						}
					} catch (RemoteException e) {
						// A failed remote call clears the flag so the user can try again.
						iscall_Start = false;
						e.printStackTrace();
					}
				} else {
					Toast.makeText(getApplicationContext(),
							"Please Register", Toast.LENGTH_LONG).show();
				}
			}
		});

		try {

			IntentFilter intentfilter = new IntentFilter();
			// Both balance actions are delivered to serviceReceiver; a failure to register is
			// silently ignored.
			intentfilter.addAction("com.telvalin.mosipplus.APP_balance_update");
			intentfilter.addAction("com.telvalin.mosipplus.APP_balance_update_zero");
			registerReceiver(serviceReceiver, intentfilter);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Looks up a display name for a number through the contacts provider and returns the input
	 * unchanged when no contact matches. The filter URI is resolved by reflection. The PhoneLookup
	 * table and its "display_name" column are used when that class exists, otherwise the legacy
	 * Phones filter and its "name" column. Only the first matching row is read.
	 */
	public String getContactName(String remoteParty,Context mContext)
	{
		String displayname=remoteParty;
	    Uri mBaseUri = android.provider.Contacts.Phones.CONTENT_FILTER_URL;
	    String[] projection =  {"name"};
	    // Prefer the ContactsContract lookup when it is available
	    try {
	        // CONTENT_FILTER_URI is a static field, so the argument passed to get is ignored.
	        mBaseUri = (Uri) Class.forName("android.provider.ContactsContract$PhoneLookup").getField("CONTENT_FILTER_URI").get(mBaseUri);
	        projection = new String[] { "display_name" };
	    } catch (Exception e) {}

	    Uri uri = Uri.withAppendedPath(mBaseUri, Uri.encode(displayname));
	    Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, null);
	    displayname=remoteParty;
	    if (cursor.moveToFirst()){
	    	displayname=cursor.getString(0);
	    }
	    cursor.close();
	return displayname;
	}

	@Override
	public void onResume() {
		Log.d(THIS_FILE, "Resume compose message act");
		super.onResume();
		// Returning to the screen, for example after a call, re-enables the call button.
		iscall_Start = false;
		// setupFrom compares by reference, and this concatenation builds a new string each time,
		// so the header is refreshed on every resume.
		setupFrom("sip:" + number, "sip:" + number);

		// A contact photo, if one exists, is cropped to a 100-pixel circle for the header image.
		Bitmap image = getIMAGEPhoto(number);
		if (image != null) {
			Bitmap roundedbitmap = getRoundedShape(image, 100);
			profileimg.setImageBitmap(roundedbitmap);
		}
		notifications.setViewingMessageFrom(remoteFrom);
	}

	/**
	 * Finds the contact _id matching the number through PhoneLookup, then opens that contact's
	 * photo stream; returns null when there is no match or no photo.
	 */
	public Bitmap getIMAGEPhoto(String phoneNumber) {
		Bitmap bitmap = null;
		Uri phoneUri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		ContentResolver cr = getApplicationContext().getContentResolver();
		Cursor contact = cr.query(phoneUri,
				new String[] { "_id" }, null, null, null);

		if (contact.moveToFirst()) {
			long userId = contact.getLong(contact
					.getColumnIndex("_id"));
			Uri photoUri = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI, userId);
			if (photoUri != null) {
				InputStream input = ContactsContract.Contacts
						.openContactPhotoInputStream(cr, photoUri);
				if (input != null) {
					bitmap = BitmapFactory.decodeStream(input);
					try {
						input.close();
					} catch (IOException e) {
					}
				}
			}
		}
		contact.close();
		return bitmap;
	}

	/**
	 * Scales the whole source bitmap into a width-by-width square and clips it to a circle. For
	 * width 100, the circle is centred at (49.5, 49.5) with radius 50, so the corners outside it
	 * stay transparent in the ARGB_8888 result.
	 */
	public static Bitmap getRoundedShape(Bitmap scaleBitmapImage,
			int width) {
		int targetWidth = width;
		int targetHeight = width;
		Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(targetBitmap);
		Path path = new Path();
		path.addCircle((float) (targetWidth - 1) / 2,
				(float) (targetHeight - 1) / 2,
				(Math.min(((float) targetWidth), ((float) targetHeight)) / 2),
				Path.Direction.CCW);

		// The clip must be set before drawing; drawing first would leave the square image
		// unmasked.
		canvas.clipPath(path);
		Bitmap sourceBitmap = scaleBitmapImage;
		canvas.drawBitmap(sourceBitmap, new Rect(0, 0, sourceBitmap.getWidth(),
				sourceBitmap.getHeight()), new Rect(0, 0, targetWidth,
				targetHeight), null);
		return targetBitmap;
	}

	// Stop treating this conversation as the one being viewed
	@Override
	public void onPause() {
		super.onPause();
		notifications.setViewingMessageFrom(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the balance receiver; an exception, such as one raised when registration in
		// onCreate had failed, is printed and ignored.
		try {
			if (serviceReceiver != null) {
				unregisterReceiver(serviceReceiver);
			}
		} catch (Exception e) {

			System.out.println("App destroyed Catch");
		}

	}

	/**
	 * Update entry for "from" header
	 * 
	 * @param from The contact username to display in textviews
	 */
	private void setupFrom(String from, String fullFrom) {
		if (from != null && remoteFrom != from) {
			remoteFrom = from;
			// The short label shows the number without its "sip:" scheme.
			fromText.setText(remoteFrom.replace("sip:", ""));
			// Get call info from remote party id
			CallerInfo callerInfo = CallerInfo
					.getCallerInfoFromSipUri(getApplicationContext(), fullFrom);
			// If contact exists set its name
			if (callerInfo != null && callerInfo.contactExists) {
				// The resolved contact name has a fixed suffix stripped; if the lookup throws, the
				// raw caller name is shown instead.
				try {

					fullFromText.setText(getContactName(
							callerInfo.name.replace("sip:", ""),
							getApplicationContext()).replace(", MoSIP", ""));
				} catch (Exception e) {
					fullFromText.setText(callerInfo.name.replace("sip:", ""));
				}
			} else {
				// With no known contact, the simple form of the SIP URI is looked up instead, with
				// the same fallback on error.
				try {

					fullFromText.setText(getContactName(
							SipUri.getDisplayedSimpleContact(fullFrom)
									.replace("sip:", ""),
							getApplicationContext()).replace(", MoSIP", ""));
				} catch (Exception e) {
					fullFromText.setText(SipUri.getDisplayedSimpleContact(fullFrom)
							.replace("sip:", ""));
				}
			}
			notifications.setViewingMessageFrom(remoteFrom);
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		// Every long-pressed item gets the same single entry, identified by MENU_COPY.
		menu.add(Menu.NONE, MENU_COPY, Menu.NONE, "Copy Message");

	}

	/**
	 * Reloads all stored messages for num and rebuilds both adapters. Each row is read by
	 * position: index 1 is the number, 2 the time in milliseconds as a string, 3 the text and 4
	 * the type. The number fills both the name and number keys. One section header date is
	 * collected per row.
	 */
	private void updateMessageHistory(String num) {
		smsDb.open();

		messageList.clear();
		ArrayList<ArrayList<Object>> rows = smsDb.getAllRowsAsArraysAllNums(num);
		ArrayList<String> secHeader = new ArrayList<String>();

		for (int position = 0; position < rows.size(); position++) {
			ArrayList<Object> row = rows.get(position);

			HashMap<String, String> map = new HashMap<String, String>();

			String name = row.get(1).toString();
			String date = row.get(2).toString();
			String msg = row.get(3).toString();
			String type = row.get(4).toString();

			long date_l = Long.parseLong(date);

			// hh is the 12-hour clock, so the row time shows without AM or PM.
			date = getDate(date_l, "hh:mm:ss");

			map.put(TAG_nameView, name);
			map.put(TAG_msgView, msg);
			map.put(TAG_numberView, row.get(1).toString());
			map.put(TAG_typeView, type);
			map.put(TAG_dateView, "" + date);

			messageList.add(map);

			Calendar calendar = Calendar.getInstance();

			calendar.setTimeInMillis(date_l);

			try {
				// The header label is the day, the full month name and the year, in the default
				// locale.
				SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy");

				secHeader.add(formatter.format(calendar.getTime()));

			} catch (Exception e) {
				System.out.println(e);
			}

		}

		smsDb.close();

		// The headers become the inner adapter's items, so its count equals the number of headers,
		// while each row's content comes from messageList at the same position.
		StandardArrayAdapter arrayAdapter = new StandardArrayAdapter(secHeader);
		sectionAdapter = new IMSectionListAdapter(getApplicationContext(),
				getLayoutInflater(), arrayAdapter);

		setListAdapter(sectionAdapter);
	}

	/**
	 * Formats an epoch-millisecond value with the given pattern, using the default time zone and
	 * locale.
	 */
	public static String getDate(long milliSeconds, String dateFormat) {
		// Create a DateFormatter object for displaying date in specified
		// format.
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

		// Create a calendar object that will convert the date and time value in
		// milliseconds to date.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSeconds);
		return formatter.format(calendar.getTime());
	}

	/**
	 * Supplies row views for the section list. items only sets the count and getItem, while
	 * getView draws the message at the same index of messageList.
	 */
	private class StandardArrayAdapter extends BaseAdapter implements Filterable {

		private final ArrayList<String> items;

		public StandardArrayAdapter(ArrayList<String> args) {
			items = args;

		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// convertView is reused when given; new rows are inflated without a parent.
			View view = convertView;
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.messagehistorylist_item, null);
			}

			HashMap<String, String> map = messageList.get(position);
			final TextView type = (TextView) view
					.findViewById(R.id.textView_remote_type);

			type.setText(map.get(TAG_typeView).toString());

			final TextView number = (TextView) view
					.findViewById(R.id.textView_remote_number);
			number.setText(map.get(TAG_numberView).toString());

			ImageView im_incoming = (ImageView) view.findViewById(R.id.msg_image_incoming);
			ImageView im_outgoing = (ImageView) view.findViewById(R.id.msg_image_outgoing);

			LinearLayout ll_type = (LinearLayout) view.findViewById(R.id.ll_type);

			final TextView textView_msg = (TextView) view
					.findViewById(R.id.textView_msg);
			textView_msg.setText(map.get(TAG_msgView).toString());

			TextView textView_date = (TextView) view.findViewById(R.id.textView_date);
			textView_date.setText(map.get(TAG_dateView).toString());

			LinearLayout ll_type_top = (LinearLayout) view
					.findViewById(R.id.ll_type_top);

			LinearLayout ll_type_date = (LinearLayout) view
					.findViewById(R.id.ll_type_date);

			// The extra padding on the far side of the bubble is a fifteenth of the screen width,
			// for example 72 px on a 1080 px screen.
			int padding = screenWidth / 15;
			number.getText().toString();

			// Type "1" is an incoming message, "6" an outgoing one
			if (type.getText().toString().equals("1")) {
				// An incoming message gets the wide padding on its left, and its row and date
				// align left on the incoming background.
				textView_msg.setPadding(padding, 5, 5, 5);

				ll_type_date.setGravity(Gravity.LEFT);
				ll_type.setBackgroundResource(R.drawable.item_bg);
				ll_type_top.setGravity(Gravity.LEFT);
			} else if (type.getText().toString().equals("6")) {
				// An outgoing message mirrors this: the outgoing background, right alignment and
				// the wide padding on the right.
				ll_type.setBackgroundResource(R.drawable.item_bg_outgoing);
				ll_type_date.setGravity(Gravity.RIGHT);
				ll_type_top.setGravity(Gravity.RIGHT);
				textView_msg.setPadding(5, 5, padding, 5);
			}

			return view;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Filter getFilter() {
			return null;
		}
	};

	/**
	 * Outcome text of the last send. sendMessage writes it on the worker thread and onPostExecute
	 * reads it; success is detected by comparing against the exact success message.
	 */
	String result = "";

	 /**
	  * Builds the request URL from the DataParsing.smsApi template, issues an HTTP GET and
	  * interprets the JSON reply. An "error" key makes result that error text. Otherwise a
	  * responsecode of "0" stores the message locally and reports success, and any other code
	  * reports failure. Any exception ends in "Invalid Request".
	  */
	 private void sendMessage() {
		String smsapi = DataParsing.smsApi;

		SipProfile account = SipProfile.getProfileFromDbId(getApplicationContext(),
				1, DBProvider.ACCOUNT_FULL_PROJECTION);
		try {
			// Fill the placeholders of the SMS API template; with no account 1 the username is
			// null and the send ends as "Invalid Request".
			smsapi = smsapi.replace("zz", "&");
			smsapi = smsapi.replace("u1s1er", account.username);
			smsapi = smsapi.replace("d1n2u3m", number);
			// Only the body is URL-encoded; the username and number are inserted as they are.
			smsapi = smsapi.replace("smstext", URLEncoder.encode(bodyInput.getText().toString()));

			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(smsapi);
			// Making HTTP Request
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			// Reading data from entity
			InputStream is = entity.getContent();

			// The reply is decoded as ISO-8859-1 and joined line by line before JSON parsing.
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

			if (jObj.has("error")) {
				result = jObj.getString("error");
				return;
			}
			result = jObj.getString("responsecode");
			if (result.equals("0")) {
				// call_ended is set here and again in onPostExecute after a successful send.
				prefProviderWrapper.setPreferenceBooleanValue("call_ended",
						true);
				addRow();
				result = "Your Message Sent Successfully";
			} else {
				result = "Failed To send Message";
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
	 * Stores the sent text as type "6", which getView draws as an outgoing bubble. The current
	 * time is stored in milliseconds as a string so updateMessageHistory can parse it back. It
	 * must read bodyInput before onPostExecute clears the field. Errors are swallowed, so a failed
	 * insert still leaves the send reported as successful.
	 */
	private void addRow() {
		try {
			smsDb.open();

			ContentValues values = new ContentValues();

			values.put("table_row_number", number);
			values.put("table_row_time", "" + System.currentTimeMillis());
			values.put("table_row_message", bodyInput.getText().toString());
			values.put("table_row_type", "6");
			values.put("table_row_user_id", "");
			smsDb.addRow("database_table_im", values);

			smsDb.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Shows a dialog that cannot be cancelled and has one OK button, which only closes it.
	 */
	private void alert(String title, String result) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title
		alertDialogBuilder.setTitle(title);

		// set dialog message
		alertDialogBuilder.setMessage(result).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();

	}

	/**
	 * Sets the balance label from DataParsing.balance, or blanks it on the zero-balance action;
	 * any other action is ignored.
	 */
	private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.telvalin.mosipplus.APP_balance_update")) {
				try {
					bal.setText("" + DataParsing.balance);
				} catch (Exception e) {
					System.out.println("Application is Updated error");
				}
			} else if (action
					.equals("com.telvalin.mosipplus.APP_balance_update_zero")) {
				try {
					bal.setText("");
				} catch (Exception e) {
					System.out.println("Application is Updated error");
				}
			}
		}
	};
	/**
	 * Runs one send with a progress dialog. onPreExecute shows the dialog on the UI thread.
	 * doInBackground sends and, on success, refreshes the balance. onPostExecute reloads the list
	 * and shows the outcome.
	 */
	private class sendSMSMessages extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			// The user can cancel the dialog, but cancelling it does not stop the send.
			progressDialog = ProgressDialog.show(SMSHistory.this, null,
					"Sending Message Please wait...", true, true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			sendMessage();
			try {
				if (result.equals("Your Message Sent Successfully")) {
					SipProfile account = SipProfile.getProfileFromDbId(getApplicationContext(),
							1, DBProvider.ACCOUNT_FULL_PROJECTION);
					if (account != null) {
						// The balance link comes from the saved "balance" preference, and the
						// refresh happens only when account 1 exists.
						String link = prefProviderWrapper
								.getPreferenceStringValue("balance", "");
						DataParsing.setBalance(link,
								Splash.userSettings_httpLink,
								account.display_name, account.username,
								account.data, getApplicationContext());
					}
				}
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void res) {
			try {
				if (result.equals("Your Message Sent Successfully")) {
					prefProviderWrapper.setPreferenceBooleanValue("call_ended",
							true);
					// The reload runs on the UI thread, after addRow stored the new message in the
					// background.
					updateMessageHistory(number);
					bodyInput.setText("");

				}
				// The progress dialog is closed and the outcome shown for success and failure
				// alike.
				progressDialog.cancel();
				alert("U2CALL", result);
			} catch (Exception e) {
			}
			super.onPostExecute(res);
		}

	}

	private void invokedialog(final String number) {

		final Dialog dialog = new Dialog(SMSHistory.this);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.dialog);

		TextView tv_title = (TextView) dialog.findViewById(R.id.tv_alert_title);
		Button yes = (Button) dialog.findViewById(R.id.btn_alert_ok);
		Button no = (Button) dialog.findViewById(R.id.btn_alert_cancel);

		yes.setText("MoSIP");
		no.setText("Phone");
		tv_title.setText("Would you like to add contact as?");

		yes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(getApplicationContext(), Contact_add.class);
				in.putExtra("number", number);
				in.putExtra("type", "MoSIP_SMS");
				startActivity(in);
				dialog.dismiss();
			}
		});
		no.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(getApplicationContext(), Contact_add.class);
				in.putExtra("number", number);
				in.putExtra("type", "_SMS");
				startActivity(in);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

}
