/*
 * Shows the message conversation with one phone number, lets the user send a message or start a
 * call to it, and keeps the list current while the screen is open. onCreate settles the number
 * from the launching intent, from saved state, or from the last number stored in preferences. It
 * then normalizes the number, loads the history from IMDatabase and registers a receiver for
 * update broadcasts. updateMessageHistory fills messageList and a parallel list of date headers,
 * then wraps a StandardArrayAdapter in an IMSectionListAdapter; getView reads messageList by
 * position. The static isforground flag is set in onCreate and onResume and cleared in onPause,
 * and the receiver checks it before cancelling message notifications.
 */
package com.meldarix.app.ui.messages;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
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

import com.meldarix.app.R;
import com.meldarix.app.api.SipProfile;
import com.meldarix.app.db.DBProvider;
import com.meldarix.app.db.IMDatabase;
import com.meldarix.app.models.CallerInfo;
import com.meldarix.app.service.SipNotifications;
import com.meldarix.app.ui.HomeSIP;
import com.meldarix.app.ui.contacts.IMSectionListAdapter;
import com.meldarix.app.utils.PreferencesProviderWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class MessageHistory extends ListActivity {
	private static final String THIS_FILE = "ComposeMessage";

	private Button callButton;
	private ImageView profileimg;// Contact profile image

	private EditText bodyInput;
	private TextView fromText;
	private TextView fullFromText;
	private IMSectionListAdapter sectionAdapter;
	private PreferencesProviderWrapper prefsWrapper;
	private Button sendButton;
	/**
	 * Display width in pixels, read once in onCreate; getView uses a fifteenth of it as the side
	 * padding of each message bubble.
	 */
	int screenWidth;

	// Activity status
	private SipNotifications notifications;
	/**
	 * Static, so the receiver reads the last lifecycle state: true from onCreate or onResume until
	 * onPause.
	 */
	private static boolean isforground;

	// Parts
	private String remoteFrom;

	// Menu items
	public final static int MENU_COPY = Menu.FIRST;

	/**
	 * One map per stored message, keyed by the TAG_ constants. updateMessageHistory clears and
	 * refills it, and StandardArrayAdapter.getView reads it by position.
	 */
	ArrayList<HashMap<String, String>> messageList = new ArrayList<HashMap<String, String>>();
	public static boolean iscall_Start = false;
	/**
	 * These strings serve only as map keys shared between updateMessageHistory and getView; their
	 * values never reach the screen.
	 */
	private static final String TAG_dateView = "callView";
	private static final String TAG_msgView = "msgView";

	private static final String TAG_nameView = "nameView";
	private static final String TAG_numberView = "numberView";
	private static final String TAG_typeView = "typeView";
	String str_name, str_number;
	Bundle extras;

	String number = "";
	private static boolean isday, istoday;
	PreferencesProviderWrapper mprefs;

	ArrayList<String> sectionHeader = new ArrayList<String>();
	ArrayList<String> al;

	IMDatabase imdb;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.compose_message_activity);
		notifications = new SipNotifications(getApplicationContext());
		isforground = true;

		DisplayMetrics metrics = getApplicationContext().getResources()
				.getDisplayMetrics();
		screenWidth = metrics.widthPixels;

		fullFromText = (TextView) findViewById(R.id.subject);
		iv_home = (ImageView) findViewById(R.id.image_home);
		fromText = (TextView) findViewById(R.id.subjectLabel);
		bodyInput = (EditText) findViewById(R.id.embedded_text_editor);
		sendButton = (Button) findViewById(R.id.send_button);
		callButton = (Button) findViewById(R.id.call_msg_btn);
		imdb = new IMDatabase(getApplicationContext());
		mprefs = new PreferencesProviderWrapper(getApplicationContext());

		// Contact profile image
		profileimg = (ImageView) findViewById(R.id.image_home);
		istoday = false;
		prefsWrapper = new PreferencesProviderWrapper(getApplicationContext());
		// A fresh launch takes the number from the intent extra "number"; a recreated activity
		// reads it from the saved state key "STRING_NUMBER".
		if (savedInstanceState == null) {
			extras = getIntent().getExtras();
			if (extras == null) {
				str_number = null;

			} else {

				str_number = extras.getString("number");

			}
		} else {
			str_number = (String) savedInstanceState.getSerializable("STRING_NUMBER");
			
		}

		imdb = new IMDatabase(getApplicationContext());

		al = new ArrayList<String>();

		
		// A real number is remembered in the "IM_history_number" preference and then read back, so
		// a launch without one reopens the last conversation. If no number was ever stored, the
		// default literal "null" comes back.
		if (str_number == null || str_number.equals("null")) {
			
		} else {
			prefsWrapper.setPreferenceStringValue("IM_history_number", str_number);
		}

		str_number = prefsWrapper.getPreferenceStringValue(
				"IM_history_number", "null");
	
		// Looks up a contact name for the number before normalization. With no match the number
		// itself is kept, and setupFrom shows it when CallerInfo finds no contact.
		str_name = getContactName(str_number, getApplicationContext());

		try {

			// The number used for the history query, calls and matching broadcasts is the stored
			// one read above. Brackets, slashes, dots, semicolons, dashes, plus signs and "N" are
			// stripped, so "+1(555)123-4567" becomes "15551234567". With no number stored it is empty.
			number = str_number.equals("null") ? "" : str_number;

			number = number.replace("(", "");
			number = number.replace("/", "");
			number = number.replace(")", "");
			number = number.replace("N", "");
			number = number.replace(".", "");
			number = number.replace(";", "");
			number = number.replace("-", "");
			number = number.replace("+", "");

		} catch (Exception e) {

			number = "";
		}

		

		// Opening the conversation dismisses pending message notifications; failures are ignored
		// so the screen still opens.
		try {
			SipNotifications sip = new SipNotifications(getApplicationContext());
			sip.cancelMessages();
		} catch (Exception e) {

		}

		// Always-scroll transcript mode keeps the newest message in view whenever the adapter is
		// replaced after a send or a broadcast.
		ListView lv = getListView();
		lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		lv.setVerticalFadingEdgeEnabled(true);

		updateMessageHistory(number);

		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Sending requires the "reg_status" preference to equal exactly "Registered"; any
				// other value, including the missing default, only shows a toast.
				if (mprefs.getPreferenceStringValue("reg_status", "null").equals(
						"Registered")) {
					sendMessage();

				} else {
					Toast.makeText(getApplicationContext(),
							"Please Register", Toast.LENGTH_LONG).show();

				}

			}
		});

		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (mprefs.getPreferenceStringValue("reg_status", "null").equals(
						"Registered")) {
					try {
						if (HomeSIP.service != null) {
							// This static flag blocks repeated taps from placing a second call.
							// onResume resets it, so another call is possible only after the
							// screen comes back or after a call that failed to start.
							if (!iscall_Start) {
								iscall_Start = true;
								HomeSIP.service.makeCallWithOptions(number,
										1, null);

							}

						} else {
							Toast.makeText(getApplicationContext(),
									"Please Register", Toast.LENGTH_SHORT)
									.show();
						}
					} catch (RemoteException e) {
						iscall_Start = false;
						e.printStackTrace();
					}

				} else {
					Toast.makeText(getApplicationContext(),
							"Please Register", Toast.LENGTH_LONG).show();

				}

			}
		});
		// serviceReceiver handles both update actions the same way; the registration lasts until
		// onDestroy.
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("com.telvalin.mosippro.APP_Message_update");
		intentfilter.addAction("com.telvalin.mosippro.APP_MessageHistory_update");
		registerReceiver(serviceReceiver, intentfilter);

		// The same "sip:"-prefixed number is passed as both the short and the full address, e.g.
		// number "15551234567" gives "sip:15551234567".
		setupFrom("sip:" + number, "sip:" + number);

	}

	/**
	 * Resolves a display name for a number through the contacts provider, returning the input
	 * unchanged when no row matches.
	 */
	public static String getContactName(String remoteParty, Context mContext) {
		String displayname = remoteParty;
		Uri mBaseUri = Contacts.Phones.CONTENT_FILTER_URL;
	    String[] projection = new String[] {
	            Contacts.People.NAME
	    };
	    
	    // Prefers the ContactsContract phone lookup URI and its DISPLAY_NAME column, loaded
	    // through reflection. If that class or field cannot be loaded, the exception is swallowed
	    // and the older Contacts phone filter with People.NAME is queried instead.
	    try {
	        Class<?> c =  Class.forName("android.provider.ContactsContract$PhoneLookup");
	        mBaseUri = (Uri) c.getField("CONTENT_FILTER_URI").get(mBaseUri);
	        projection = new String[] {
	                android.provider.ContactsContract.PhoneLookup.DISPLAY_NAME
	        };

	    }
	    catch (Exception e) {
	    }
	    Uri uri = Uri.withAppendedPath(mBaseUri, 
                Uri.encode(displayname));
	    Cursor cursor = mContext.getContentResolver().query(
	            uri, 
	            projection, 
	            null, 
	            null, 
	            null);
	    // Only the first matching row is used; the projection has one column, so index 0 is the
	    // name.
	    if (cursor.moveToFirst()) {
	        displayname = cursor.getString(0);
	    } else {
	        displayname = remoteParty;
	    }
	    
	    cursor.close();

	    return displayname;
	}

	@Override
	public void onResume() {
		Log.d(THIS_FILE, "Resume compose message act");
		super.onResume();
		// Resetting the flag here allows a new call each time the screen returns, such as after a
		// call screen closes.
		iscall_Start = false;
		isforground = true;

		istoday = false;
		/* Applying Contact photo */
		Bitmap image = getIMAGEPhoto(number);
		// Applying Rounded Shape
		if (image != null) {
			// The contact photo is cropped to a 100-pixel circle; without a photo the layout's
			// image stays as it is.
			Bitmap roundedbitmap = getRoundedShape(image, 100);
			profileimg.setImageBitmap(roundedbitmap);
		}
		try {
			// Passes remoteFrom to the notifications as the conversation being viewed; onPause
			// passes null to clear it.
			notifications.setViewingMessageFrom(remoteFrom);
		} catch (Exception e) {

		}

	}

	@Override
	public void onPause() {
		super.onPause();
		isforground = false;

		try {
			notifications.setViewingMessageFrom(null);
		} catch (Exception e) {

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// The catch keeps teardown from crashing if unregisterReceiver throws for a receiver
			// that is not registered.
			if (serviceReceiver != null) {
				unregisterReceiver(serviceReceiver);
			}
		} catch (Exception e) {
			System.out.println("App destroyed Catch");
		}
	}

	/**
	 * Finds the first contact matching the number and decodes its photo; returns null when no
	 * contact matches or the contact has no photo stream.
	 */
	public Bitmap getIMAGEPhoto(String phoneNumber) {

		Bitmap bitmap = null;

		// define the columns I want the query to return
		String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone._ID, };

		// encode the phone number and build the filter URI
		Uri contactUri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));

		// query time
		ContentResolver cr = getApplicationContext().getContentResolver();
		Cursor contact = cr.query(contactUri, projection, null, null, null);

		// The _id of the lookup row is appended to the contacts URI as the contact id, and that
		// contact's photo stream is opened.
		if (contact.moveToFirst()) {

			// Get the contact's _ID
			long userId = contact.getLong(contact
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));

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

	ImageView iv_home;

	/**
	 * Draws the source scaled into a width-by-width square and clipped to a circle, stretching a
	 * source of any aspect ratio. For width 100 the center is (49.5, 49.5) and the radius 50.
	 * Corners outside the circle stay transparent because a new ARGB_8888 bitmap starts fully
	 * transparent.
	 */
	public static Bitmap getRoundedShape(Bitmap scaleBitmapImage, int width) {
		int targetWidth = width;
		int targetHeight = width;
		Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight,
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(targetBitmap);
		Path path = new Path();
		path.addCircle(((float) targetWidth - 1) / 2,
				((float) targetHeight - 1) / 2,
				(Math.min(((float) targetWidth), ((float) targetHeight)) / 2),
				Path.Direction.CCW);

		canvas.clipPath(path);
		Bitmap sourceBitmap = scaleBitmapImage;
		canvas.drawBitmap(sourceBitmap, new Rect(0, 0, sourceBitmap.getWidth(),
				sourceBitmap.getHeight()), new Rect(0, 0, targetWidth,
				targetHeight), null);
		return targetBitmap;
	}

	/**
	 * Updates the header and the viewing state only for a non-null address that differs from the
	 * current one. The short label shows the address without "sip:". The full label shows the
	 * matched contact's name, or str_name when CallerInfo finds no contact.
	 */
	private void setupFrom(String from, String fullFrom) {

		if (from != null && remoteFrom != from) {
			remoteFrom = from;
			String displayName = remoteFrom;
			displayName = displayName.replace("sip:", "");
			fromText.setText(displayName);
			CallerInfo callerInfo = CallerInfo.getCallerInfoFromSipUri(
					getApplicationContext(), fullFrom);
			if (callerInfo != null && callerInfo.contactExists) {
				displayName = callerInfo.name;
				displayName = displayName.replace("sip:", "");
				fullFromText.setText(displayName);

			} else {
				fullFromText.setText(str_name);
			}

			notifications.setViewingMessageFrom(remoteFrom);
		}
	}

	/**
	 * Sends the typed text through the bound service using the account with database id 1. It does
	 * nothing when the service is not bound, or when that account is missing or has id -1.
	 */
	private void sendMessage() {

		if (HomeSIP.service != null) {
			SipProfile acc = SipProfile.getProfileFromDbId(this,
					1L,
					DBProvider.ACCOUNT_FULL_PROJECTION);
			if (acc == null || acc.id == -1L) {
				return;
			}
			try {
				String textToSend = bodyInput.getText().toString();
				if (!TextUtils.isEmpty(textToSend)) {
					// A bare address gets the account's domain appended, and remoteFrom keeps the
					// result. For example, "sip:15551234567" becomes "sip:15551234567@" plus the
					// domain, so later sends and onResume use the full address.
					if (!remoteFrom.contains("@")) {
						remoteFrom += "@" + acc.getSipDomain();
					}

					HomeSIP.service.sendMessage(textToSend, remoteFrom,
							(int) acc.id);
					// The list is reloaded and the input cleared only after the service call
					// returns; on RemoteException the text stays in the box.
					updateMessageHistory(number);

					bodyInput.getText().clear();

				} else {
					Toast.makeText(getApplicationContext(),
							"Please enter the Message", Toast.LENGTH_LONG)
							.show();
				}

			} catch (RemoteException e) {
				System.out.println("Not able to send message :: "
						+ e.getLocalizedMessage());
				Log.e(THIS_FILE, "Not able to send message");
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		// Adds a single "Copy Message" entry under MENU_COPY for any long-pressed view.
		menu.add(Menu.NONE, MENU_COPY, Menu.NONE, "Copy Message");
	}

	private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Clear message notifications while this screen is in the foreground
			if (notifications != null) {
				// The cancel happens before the sender check, so updates from other conversations
				// also clear the notifications while this screen is in front.
				if (isforground) {
					notifications.cancelMessages();
				}
			}
			// Only refresh when the update concerns the conversation shown here
			if (action.equals("com.telvalin.mosippro.APP_Message_update")
					|| action.equals("com.telvalin.mosippro.APP_MessageHistory_update")) {
				try {
					// The sender extra must equal number once "sip:" is removed, e.g.
					// "sip:15551234567" matches number "15551234567". A missing extra throws a
					// NullPointerException, which the catch absorbs.
					if (intent.getStringExtra("sender").replace("sip:", "")
							.equals(number)) {
						updateMessageHistory(number);
					}
				} catch (Exception e) {
					System.out.println("Application is Updated error");
				}

			}

		}
	};

	/**
	 * Rebuilds the whole list for one number. It opens the database, turns each row into a
	 * messageList map and a date header, closes the database, then installs a new adapter that
	 * replaces the old rows.
	 */
	private void updateMessageHistory(String num) {
		imdb.open();
		messageList.clear();

		// Row columns by index: 1 is the remote number, used for both name and number; 2 is the
		// time in epoch milliseconds as decimal text; 3 is the body; 4 is the type that getView
		// compares.
		ArrayList<ArrayList<Object>> rows = imdb.getAllRowsAsArraysAllNums(num);
		ArrayList<String> secHeader = new ArrayList<String>();
		for (int position = 0; position < rows.size(); position++) {
			ArrayList<Object> row = rows.get(position);
			HashMap<String, String> map = new HashMap<String, String>();

			String name = row.get(1).toString();

			String date = row.get(2).toString();

			System.out.println("date::" + date);
			String msg = row.get(3).toString();

			String type = row.get(4).toString();

			long date_l = Long.parseLong(date);
			// The row shows only the clock time, e.g. a message at 14:05 local time shows "02:05
			// PM" in an English locale; the day goes into the header list instead.
			date = getDate(date_l, "hh:mm a");

			map.put(TAG_nameView, name);
			map.put(TAG_msgView, msg);
			map.put(TAG_numberView, row.get(1).toString());
			map.put(TAG_typeView, type);
			map.put(TAG_dateView, date + "");

			messageList.add(map);

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(date_l);

			try {

				// Each message adds one header made of the day, the full month name and the
				// four-digit year. secHeader thus gets one entry per row, in the same order as
				// messageList.
				SimpleDateFormat formatter = new SimpleDateFormat(
						"dd MMMM yyyy");
				secHeader.add(formatter.format(calendar.getTime()));

			} catch (Exception e) {
				System.out.println(e);
			}
		}
		
		imdb.close();

		// A new adapter is built on every refresh; IMSectionListAdapter receives the inflater and
		// the date-header adapter.
		StandardArrayAdapter arrayAdapter = new StandardArrayAdapter(secHeader);
		sectionAdapter = new IMSectionListAdapter(getApplicationContext(),
				getLayoutInflater(), arrayAdapter);
		setListAdapter(sectionAdapter);
	}

	/**
	 * Formats epoch milliseconds with the given SimpleDateFormat pattern, using the device's
	 * default time zone and locale.
	 */
	public static String getDate(long milliSeconds, String dateFormat) {
		// Create a DateFormatter object for displaying date in specified
		// format.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSeconds);

		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
		return formatter.format(calendar.getTime());
	}

	/**
	 * The header list passed in sets getCount and getItem, while each row's content is read from
	 * the outer messageList at the same position.
	 */
	private class StandardArrayAdapter extends BaseAdapter implements Filterable {
		private final ArrayList<String> items;

		
		public StandardArrayAdapter(ArrayList<String> args) {
			this.items = args;
		}

		

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Recycled row views are reused; only new ones are inflated.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater
						.inflate(R.layout.messagehistorylist_item, null);
			}

			HashMap<String, String> map = messageList.get(position);
			TextView type = (TextView) view
					.findViewById(R.id.textView_remote_type);
			type.setText(map.get(TAG_typeView).toString());
			TextView number = (TextView) view
					.findViewById(R.id.textView_remote_number);
			number.setText(map.get(TAG_numberView).toString());

			LinearLayout ll_type = (LinearLayout) view
					.findViewById(R.id.ll_type);
			TextView textView_msg = (TextView) view
					.findViewById(R.id.textView_msg);
			textView_msg.setText(map.get(TAG_msgView).toString());

			TextView textView_date = (TextView) view
					.findViewById(R.id.textView_date);
			textView_date.setText(map.get(TAG_dateView).toString());

			LinearLayout ll_type_top = (LinearLayout) view
					.findViewById(R.id.ll_type_top);

			LinearLayout ll_type_date = (LinearLayout) view
					.findViewById(R.id.ll_type_date);

			// Bubble side padding is a fifteenth of the screen width, e.g. a 1080 px wide screen
			// gives 72 px.
			int padding = screenWidth / 15;

			number.getText().toString();

			// Type "1" rows get the item_bg background, left alignment and the wide padding on the
			// left. Type "6" rows get item_bg_outgoing, right alignment and the wide padding on
			// the right.
			if (type.getText().toString().equals("1")) {
				textView_msg.setPadding(padding, 5, 5, 5);
				ll_type_date.setGravity(Gravity.LEFT);
				ll_type.setBackgroundResource(R.drawable.item_bg);
				ll_type_top.setGravity(Gravity.LEFT);

			} else if (type.getText().toString().equals("6")) {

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
			// Returns the date header string at that position, not the message map.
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
	}

}
