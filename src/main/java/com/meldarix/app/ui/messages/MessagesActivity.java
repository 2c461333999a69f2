/*
 * Lists message conversations from either the IM store or the SMS store, and two tab buttons
 * switch between them. The choice is kept in the "load_msg" and "load_sms" preferences so that
 * onResume can restore it. Each reload clears the shared messageList and fills it from the store's
 * grouped rows. Each row gets a contact name from getContactName, which returns the name and a
 * "yes" or "no" flag joined by a separator. Each row view gets a circular contact photo. Tapping a
 * row opens its history screen, and a long press offers to delete one conversation or all of them.
 * A broadcast receiver, registered in onCreate and unregistered in onDestroy, reloads the IM list
 * whenever the update action arrives.
 */
package com.meldarix.app.ui.messages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.meldarix.app.R;
import com.meldarix.app.db.IMDatabase;
import com.meldarix.app.db.SmsDBManager;
import com.meldarix.app.ui.HomeSIP;
import com.meldarix.app.utils.PreferencesProviderWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class MessagesActivity extends Activity {

	/**
	 * Map keys that bind row values to the item layout; the number and type keys feed hidden views
	 * that the click handlers read back.
	 */
	private static final String TAG_nameView = "nameView";
	private static final String TAG_msgView = "msgView";
	private static final String TAG_numberView = "numberView";
	private static final String TAG_typeView = "typeView";
	private static final String TAG_callView = "callView";
	private static final String TAG_countView = "countView";
	/**
	 * Request code whose result triggers an IM reload in onActivityResult.
	 */
	private static final int SAVE_CALL = 1;
	
	ListView lv_msgs;
	ImageView image_home;
	private ImageView image_add;
	Button add_btn;
	private Button btn_msg_im, btn_msg_sms;
	ArrayList<String> al;
	private PreferencesProviderWrapper mPrefs;
	/**
	 * Shared by both loaders: each one clears it before refilling, so the IM and SMS lists never
	 * mix.
	 */
	ArrayList<HashMap<String, String>> messageList = new ArrayList<HashMap<String, String>>();
	IMDatabase imDb;
	private SmsDBManager smsDb;
	/**
	 * True while the IM tab is showing. The receiver, the add button, row taps and long presses
	 * all branch on it.
	 */
	private boolean im_selected = true;
	AlertDialog alert;

	/** The receiver for the service */
	private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Reloads the IM list only while the IM tab is showing; the SMS tab keeps its list.
			if (intent.getAction().equals("com.telvalin.mosippro.APP_Message_update") && im_selected) {
				try {
					updateMessages();
				} catch (Exception e) {
					System.out.println("Application is Updated error");
				}
			}
		}
	};

	protected void onResume() {

		// Preferences are re-read on every resume, so a tab chosen elsewhere, such as by the add
		// button, takes effect when the user returns.
		mPrefs = new PreferencesProviderWrapper(getApplicationContext());

		// Both keys default to true, so a fresh install opens the IM tab. If both have been stored
		// as false, nothing loads now and only "load_msg" is reset, so the IM tab appears on the
		// next resume.
		if (mPrefs.getPreferenceBooleanValue("load_msg", true)) {

			im_selected = true;
			updateMessages();
			// The active tab's button is made unclickable so that tapping it again does not reload
			// the same list.
			btn_msg_im.setClickable(false);
			btn_msg_sms.setClickable(true);

			btn_msg_im.setBackgroundResource(R.drawable.customshape_right_straight_pressed);
			btn_msg_im.setTextColor(getResources().getColor(
					android.R.color.white));

			btn_msg_sms.setBackgroundResource(R.drawable.customshape_left_straight_normal);
			btn_msg_sms.setTextColor(getResources().getColor(R.color.text_color2));

		} else if (mPrefs.getPreferenceBooleanValue("load_sms", true)) {

			im_selected = false;
			btn_msg_sms.setClickable(false);
			btn_msg_im.setClickable(true);

			btn_msg_sms.setBackgroundResource(R.drawable.customshape_left_straight_pressed);
			btn_msg_sms.setTextColor(getResources().getColor(
					android.R.color.white));

			btn_msg_im.setBackgroundResource(R.drawable.customshape_right_straight_normal);
			btn_msg_im.setTextColor(getResources().getColor(R.color.text_color2));

			updateMessagesSMS();

		} else {
			mPrefs.setPreferenceBooleanValue("load_msg", true);
		}
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messageslist);

		try {
			// When the intent carries extras, this only switches the host's tab (3 for
			// "OPEN_TAB_MSG", 1 otherwise) and finishes. A null action or missing extras throws,
			// and the exception is caught. Because finish() does not return early, the setup below
			// runs either way.
			String action = getIntent().getAction();
			String message = getIntent().getExtras().getString("message");
			if (action.equals("OPEN_TAB_MSG")) {
				HomeSIP.getInstance().getTabHost().setCurrentTab(3);
				finish();
			} else {
				HomeSIP.getInstance().getTabHost().setCurrentTab(1);
				finish();
			}
		} catch (Exception e) {
			System.out.println("Action :: ERROR");
		}
		imDb = new IMDatabase(getApplicationContext());
		smsDb = new SmsDBManager(getApplicationContext());
		mPrefs = new PreferencesProviderWrapper(getApplicationContext());
		lv_msgs = (ListView) findViewById(R.id.list_messages);
		image_home = (ImageView) findViewById(R.id.image_home);
		image_add = (ImageView) findViewById(R.id.add_msg);
		btn_msg_im = (Button) findViewById(R.id.btn_im);
		btn_msg_sms = (Button) findViewById(R.id.btn_sms);

		lv_msgs = (ListView) findViewById(R.id.list_messages);
		image_home = (ImageView) findViewById(R.id.image_home);

		// Opens a contact picker for a new message and stores the current tab in "load_msg" so
		// that the list for the same store shows on return.
		image_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getApplicationContext(),
						Select_contact_message.class);

				if (im_selected) {
					intent.putExtra("action", "im");
					mPrefs.setPreferenceBooleanValue("load_msg",
							true);
				} else {
					intent.putExtra("action", "sms");
					mPrefs.setPreferenceBooleanValue("load_msg",
							false);
					// The SMS path swaps in a fresh intent for the SMS picker, so the extra put
					// above is not carried to it.
					intent = new Intent(getApplicationContext(),
							SMS_contact_message.class);
				}
				startActivity(intent);
			}
		});

		final IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("com.telvalin.mosippro.APP_Message_update");
		// Registration must pair with the unregister in onDestroy.
		this.registerReceiver(serviceReceiver, intentfilter);

		btn_msg_im.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The two preference keys are always written as a pair so that onResume sees
				// exactly one tab selected.
				mPrefs.setPreferenceBooleanValue("load_msg", true);
				mPrefs.setPreferenceBooleanValue("load_sms", false);
				im_selected = true;
				btn_msg_im.setClickable(false);
				btn_msg_sms.setClickable(true);
				updateMessages();

				btn_msg_im.setBackgroundResource(R.drawable.customshape_right_straight_pressed);
				btn_msg_im.setTextColor(getResources().getColor(
						android.R.color.white));

				btn_msg_sms
						.setBackgroundResource(R.drawable.customshape_left_straight_normal);
				btn_msg_sms.setTextColor(getResources().getColor(
						R.color.text_color2));

			}
		});
		btn_msg_sms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btn_msg_sms.setClickable(false);
				btn_msg_im.setClickable(true);
				im_selected = false;
				mPrefs.setPreferenceBooleanValue("load_sms", true);
				mPrefs.setPreferenceBooleanValue("load_msg", false);
				updateMessagesSMS();

				btn_msg_sms.setBackgroundResource(R.drawable.customshape_left_straight_pressed);
				btn_msg_sms.setTextColor(getResources().getColor(
						android.R.color.white));

				btn_msg_im
						.setBackgroundResource(R.drawable.customshape_right_straight_normal);
				btn_msg_im.setTextColor(getResources().getColor(
						R.color.text_color2));

			}
		});

		// The number and type are read from the hidden views bound from TAG_numberView and
		// TAG_typeView. The number is the raw stored value and not the display name, so the
		// history screen can query by it.
		lv_msgs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int i, long id) {

				TextView tv_number = (TextView) v
						.findViewById(R.id.textView_remote_number);
				TextView tv_type = (TextView) v
						.findViewById(R.id.textView_remote_type);

				if (im_selected) {
					Intent intent = new Intent(getApplicationContext(),
							MessageHistory.class);
					intent.putExtra("number", tv_number.getText().toString()
							.trim());
					intent.putExtra("number_type", tv_type.getText().toString()
							.trim());
					startActivity(intent);
				} else {

					Intent intent = new Intent(getApplicationContext(),
							SMSHistory.class);
					intent.putExtra("number", tv_number.getText().toString()
							.trim());
					intent.putExtra("number_type", tv_type.getText().toString()
							.trim());
					startActivity(intent);

				}
			}
		});

		// long press offers deleting this conversation or all of them
		lv_msgs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			// Always passes "yes" as the name type, so the dialog is built from the items array.
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {
				TextView tv_number = (TextView) v
						.findViewById(R.id.textView_remote_number);
				if (im_selected) {
					invokeAlertDialog(tv_number.getText().toString().trim(),
							"yes", "im");
				} else {
					invokeAlertDialog(tv_number.getText().toString().trim(),
							"yes", "sms");
				}

				// Returning true consumes the long press, so the short-click handler does not also
				// open the history.
				return true;
			}
		});

	}

	/**
	 * Shows a title-less dialog with two choices. Position 0 deletes rows for name_number and
	 * position 1 deletes every row in the store chosen by msg_type. Each deletion opens the store,
	 * deletes, closes it, and then rebuilds the same tab's list before dismissing the dialog.
	 */
	private void invokeAlertDialog(final String name_number,
			final String name_type, final String msg_type) {

		final Dialog dialog = new Dialog(MessagesActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_list);
		TextView tv_title = (TextView) dialog
				.findViewById(R.id.tv_alert_title);
		ListView lv = (ListView) dialog.findViewById(R.id.alert_list);

		tv_title.setText("Make your Selection");

		String[] items = { "Delete this Message", "Delete All Messages" };
		String[] items_two = { "Delete this Message", "Delete All Messages" };
		String[] choices = null;
		// The choice list depends on name_type, which is "yes" or "no" as produced by
		// getContactName.
		if (name_type.equals("no")) {
			choices = items_two;
		} else if (name_type.equals("yes")) {
			choices = items;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
				R.layout.simple_list_item, R.id.text1, choices);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				if (position == 0) {
					if (msg_type.equals("im")) {
						imDb.open();
						imDb.deleteRow(name_number);
						imDb.close();
						updateMessages();
						dialog.dismiss();
					} else {
						smsDb.open();
						smsDb.deleteRow(name_number);
						smsDb.close();
						updateMessagesSMS();
						dialog.dismiss();
					}

				} else if (position == 1) {

					if (msg_type.equals("im")) {
						imDb.open();
						imDb.deleteAllRows();
						imDb.close();
						updateMessages();
						dialog.dismiss();
					} else {
						smsDb.open();
						smsDb.deleteAllRows();
						smsDb.close();
						updateMessagesSMS();
						dialog.dismiss();
					}
				} else if (position == 2) {
					dialog.dismiss();
				}

			}
		});

		dialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

		// A result for SAVE_CALL refreshes the IM list whatever the resultCode, and any failure
		// during the reload is swallowed.
		case SAVE_CALL: {
			try{
				updateMessages();
			}catch(Exception e){}
			
		}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void onDestroy() {
		super.onDestroy();
		// Unregistering a receiver that is not registered throws, so the call is guarded by the
		// catch.
		try {
			if (serviceReceiver != null) {
				unregisterReceiver(serviceReceiver);
			}
		} catch (Exception e) {
			System.out.println("App destroyed Catch");
		}
	}

	@Override
	public void onBackPressed() {
		// let the hosting parent activity handle back
		super.getParent().onBackPressed();

	}

	/**
	 * Rebuilds the IM list. It reads grouped rows whose index 1 is the remote number, 3 the latest
	 * message and 4 the message count. It resolves each number to a name and installs a new
	 * adapter that loads a photo for each row as it is bound. An empty store still installs an
	 * empty adapter after the toast.
	 */
	private void updateMessages() {

		imDb.open();
		messageList.clear();

		ArrayList<ArrayList<Object>> rows = imDb.getAllcallbygroup();

		if(rows.isEmpty()){
			Toast.makeText(getApplicationContext(), "No IM History ", 1000).show();
		}
		for (int i = 0; i < rows.size(); i++) {

			ArrayList<Object> row = rows.get(i);
			HashMap<String, String> map = new HashMap<String, String>();
			String name = row.get(1).toString();
			String date = row.get(2).toString();
			String msg = row.get(3).toString();
			String count = row.get(4).toString();

			String nameAndType = getContactName(name,
					getApplicationContext());
			 
			// getContactName always appends the separator and a flag, so index 1 exists. For
			// example "Ann%24%yes" gives the name "Ann" and the type "yes", and an unknown
			// "5551234%24%no" shows the number itself with the type "no".
			String[] nameParts = nameAndType.split("%24%");

			name = nameParts[0];
			String type = nameParts[1];

			map.put(TAG_nameView, name);
			map.put(TAG_msgView, msg);
			map.put(TAG_numberView, row.get(1).toString());
			map.put(TAG_typeView, type);
			map.put(TAG_countView, count);
			map.put(TAG_callView, "All");

			messageList.add(map);
		}

		imDb.close();

		// TAG_typeView appears twice in the from array, so the same "yes" or "no" string is bound
		// both to the hidden type text and to the image_calltype view.
		ListAdapter adapter = new SimpleAdapter(getApplicationContext(),
				messageList, R.layout.messageslist_item, new String[] {
						TAG_nameView, TAG_msgView, TAG_numberView,
						TAG_typeView, TAG_callView, TAG_typeView }, new int[] {
						R.id.textView_remote, R.id.textView_msg,
						R.id.textView_remote_number, R.id.textView_remote_type,
						R.id.textView_name_added, R.id.image_calltype }) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView number = (TextView) view
						.findViewById(R.id.textView_remote_number);
				ImageView imgview = (ImageView) view
						.findViewById(R.id.contactimgid);
				Bitmap image = null;
				if (number != null) {
					// The photo lookup queries the contacts provider each time a row is bound,
					// including when a row is scrolled back into view.
					image = getIMAGEPhoto(number.getText().toString());
				}
				if (image != null) {
					// The photo is cropped to a fixed 52-pixel circle. A contact without a photo
					// clears the image, so a recycled row does not keep the previous contact's
					// picture.
					Bitmap roundedbitmap = getRoundedShape(image, 52);
					imgview.setImageBitmap(roundedbitmap);
				} else {
					imgview.setImageDrawable(null);
				}

				return view;
			}
		};

		lv_msgs.setAdapter(adapter);

	}

	/**
	 * Same flow as updateMessages but for the SMS store. The name label also shows the count, so
	 * "Ann" with 3 messages becomes "Ann  (3)".
	 */
	private void updateMessagesSMS() {

		smsDb.open();
		messageList.clear();

		ArrayList<ArrayList<Object>> rows = smsDb.getAllcallbygroup();

		if(rows.isEmpty()){
			Toast.makeText(getApplicationContext(), "No SMS History ", 1000).show();
		}
		for (int i = 0; i < rows.size(); i++) {

			ArrayList<Object> row = rows.get(i);
			HashMap<String, String> map = new HashMap<String, String>();
			String name = row.get(1).toString();
			String date = row.get(2).toString();
			String msg = row.get(3).toString();
			String count = row.get(4).toString();
			// A stored date that is not a number leaves the raw string in place.
			try {
				date = MessageHistory.getDate(Long.parseLong(date),
						"dd/MM/yy   hh:mm:ss");
			} catch (Exception ex) {
			}
			name = getContactName(name, getApplicationContext());
			
			// Removes a fixed suffix from the looked-up name before splitting on the separator.
			name=name.replace(", MoSIP", "");
			 
			String[] nameParts = name.split("%24%");

			name = nameParts[0];
			String type = nameParts[1];
			map.put(TAG_nameView, name + "  (" + count + ")");
			map.put(TAG_msgView, msg);
			map.put(TAG_numberView, row.get(1).toString());
			map.put(TAG_typeView, type);
			map.put(TAG_countView, count);
			map.put(TAG_callView, "All");

			messageList.add(map);

		}

		smsDb.close();
		ListAdapter adapter = new SimpleAdapter(getApplicationContext(),
				messageList, R.layout.messageslist_item, new String[] {
						TAG_nameView, TAG_msgView, TAG_numberView,
						TAG_typeView, TAG_callView, TAG_typeView }, new int[] {
						R.id.textView_remote, R.id.textView_msg,
						R.id.textView_remote_number, R.id.textView_remote_type,
						R.id.textView_name_added, R.id.image_calltype }) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView number = (TextView) view
						.findViewById(R.id.textView_remote_number);
				ImageView imgview = (ImageView) view
						.findViewById(R.id.contactimgid);
				Bitmap image = null;
				if (number != null) {
					image = getIMAGEPhoto(number.getText().toString());
				}
				if (image != null) {
					Bitmap roundedbitmap = getRoundedShape(image, 52);
					imgview.setImageBitmap(roundedbitmap);
				} else {
					imgview.setImageDrawable(null);
				}

				return view;
			}
		};

		lv_msgs.setAdapter(adapter);

	}

	/**
	 * Same lookup as the adapter's helper, but through the application context. It returns null
	 * when no contact matches or the contact has no photo.
	 */
	public Bitmap getIMAGEPhoto(String phoneNumber) {
		Bitmap bitmap = null;
		Uri phoneUri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		ContentResolver cr = getApplicationContext().getContentResolver();
		Cursor contact = cr.query(phoneUri, new String[] { android.provider.ContactsContract.Contacts._ID }, null,
				null, null);
		// An empty cursor skips the photo read, and the cursor is closed on both paths.
		if (contact.moveToFirst()) {
			long userId = contact.getLong(contact.getColumnIndex(android.provider.ContactsContract.Contacts._ID));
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
	 * Method to convert bitmap to circular image.
	 */
	public static Bitmap getRoundedShape(Bitmap scaleBitmapImage,int width) {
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
	 * Resolves a phone number to a display name. It always returns the name and a flag joined by
	 * "%24%": "yes" when a contact matched, or the input number and "no" when none did. Both
	 * loaders split on that separator.
	 */
	public static String getContactName(String remoteParty, Context mContext) {

		// set default name to remote party value
		String displayname = remoteParty;

		// The legacy filter URL and NAME column are the fallback used when the lookup class below
		// cannot be loaded.
		Uri mBaseUri = Contacts.Phones.CONTENT_FILTER_URL;

		// Projection array
		String[] projection = new String[] {
				Contacts.People.NAME };
		try {
			// prefer the ContactsContract lookup when it is available
			Class<?> clazz = Class
					.forName("android.provider.ContactsContract$PhoneLookup");
			// CONTENT_FILTER_URI is a static field, so the argument given to get() is ignored. On
			// success, both the URI and the projection switch to the newer provider's display_name
			// column.
			Field field = clazz.getField("CONTENT_FILTER_URI");
			mBaseUri = (Uri) field.get(mBaseUri);
			projection = new String[] { "display_name" };
		} catch (Exception ex) {

		}

		// encoded number
		Uri uri = Uri.withAppendedPath(mBaseUri, Uri.encode(displayname));

		// query time
		Cursor cursor = mContext.getContentResolver().query(uri, projection,
				null, null, null);

		String contactName = null;

		// if query result is not empty
		if (cursor.moveToFirst()) {

			// Index 0 is valid because each projection holds exactly one column.
			contactName = cursor.getString(0); // element 0 is the name
			contactName=contactName+"%24%"+"yes";

		} else {

			contactName = displayname+"%24%"+"no";
		}

		// close the cursor
		cursor.close();

		return contactName;
	}
}
