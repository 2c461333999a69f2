/*
 * Lets the user pick a contact to message, backed by a local contact database that can be
 * refreshed from the device address book and a remote service. On creation it either starts
 * GetContacts, which collects device numbers, posts them in one JSON request and stores the
 * numbers the service returns with their native names, or it reads the stored rows at once. Stored
 * rows become records, loadedNames and names, which feed a StandardArrayAdapter wrapped in a
 * SectionListAdapter, plus a letter side index built from names. Typing in the search box runs
 * MyFilter, whose results rebuild both adapters, and tapping a row opens a chat for that row's
 * number. records, loadedNames and names must keep the same order, because rows are looked up by
 * position.
 */
package com.meldarix.app.ui.messages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldarix.app.Iconstants.DataParsing;
import com.meldarix.app.R;
import com.meldarix.app.ServiceHandler;
import com.meldarix.app.api.SipProfile;
import com.meldarix.app.db.ContactVoipDatabase;
import com.meldarix.app.db.DBProvider;
import com.meldarix.app.ui.contacts.SectionListAdapter;
import com.meldarix.app.ui.contacts.SectionListView;
import com.meldarix.app.utils.PreferencesProviderWrapper;
import com.telvalin.xmpp.client.chat.ChatWindow;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "ResourceAsColor", "NewApi" })
public class Select_contact_message extends Activity {
	ImageButton btn_history, btn_dialer, btn_contact, btn_voicemail,
			btn_settings;
	private SectionListAdapter sectionAdapter;
	// Static so the dialog callback in checkForMultipleNumbers can read the numbers after the loop
	// fills them; subLookup is filled in parallel with it.
	private static String[] subContacts;
	private SectionListView listView;
	private ArrayList<String> names;
	// Each row holds the number at index 0 and the display name at index 1, as read by load() and
	// getView.
	private ArrayList<ArrayList<Object>> records;
	FrameLayout fl_listView;
	EditText et_enter_num;
	ArrayList<HashMap<String, String>> contactList = new ArrayList<HashMap<String, String>>();
	private StandardArrayAdapter arrayAdapter;
	String lookupID;
	PreferencesProviderWrapper mPrefernce;
	LinearLayout sideIndex;
	// Each entry is {letter, list position}, in the order the letters first appear in names;
	// displayListItem maps a touch on the index to one of these.
	private ArrayList<Object[]> sideIndexList = new ArrayList<Object[]>();
	// Stays 0 until the index has been laid out; init() and onWindowFocusChanged fill it in from
	// the measured view.
	private int sideIndexHeight;
	private int sideIndexSize;
	LayoutInflater layoutInflater;
	Button btn_ok;
	Button btn_addcontact;
	// Rebuilt by load() from records, and used by getView to map a filtered name back to its
	// record.
	public static ArrayList<String> loadedNames;
	private static final String TAG_nameView = "nameView";
	private static final String TAG_numberView = "numberView";
	private static ContactVoipDatabase data_contacts;
	private AlertDialog alert = null;
	SipProfile account;
	ArrayList<String> contactPhoneList = new ArrayList<String>();
	String phoneNo, contactName;
	private static String[] subLookup;
	String contactId;
	String hasPhone;
	private final AdapterView.OnItemClickListener mOnItemListViewClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			try {
				// The title text is read and then replaced by the row_id text, so the number, not
				// the name, becomes the chat username.
				String username = ((TextView) view
						.findViewById(R.id.row_title)).getText()
						.toString().trim();
				username = ((TextView) view.findViewById(R.id.row_id))
						.getText().toString().trim();				
				int length = username.length();
				// Numbers over 25 characters only raise a toast and leave the screen open.
				if (length <= 25) {
					// The domain is the text after the first colon of the account's reg_uri, so
					// "sip:host" and number 1234 give "1234@host".
					String sipAddress = username + "@"
							+ account.reg_uri.split(":")[1];

					Intent chatIntent = new Intent(
							Select_contact_message.this, ChatWindow.class);
					chatIntent.setData(Uri.parse(sipAddress));
					chatIntent.putExtra(ChatWindow.INTENT_EXTRA_USERNAME,
							username);
					startActivity(chatIntent);
					finish();
				} else {
					Toast.makeText(Select_contact_message.this
							.getApplicationContext(),
							"Selected number is too Long", Toast.LENGTH_SHORT)
							.show();
				}
			} catch (Exception e) {
			}

		}
	};
	// This single instance serves the watcher below, so every keystroke goes through the same
	// Filter object.
	private final Filter textFilter = new MyFilter();
	private TextWatcher filterTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
			// One filter for the screen, so a new keystroke cancels a pending filtering and the
			// results publish in order. The filter's results replace arrayAdapter and sectionAdapter.
			textFilter.filter(s.toString());
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_contact_msg);
		data_contacts = new ContactVoipDatabase(this);
		account = SipProfile.getProfileFromDbId(this, 1,
				DBProvider.ACCOUNT_FULL_PROJECTION);
		listView = (SectionListView) findViewById(R.id.section_list_view);

		sideIndex = (LinearLayout) findViewById(R.id.list_index);
		sideIndex.setOnTouchListener(new Indextouch());

		mPrefernce = new PreferencesProviderWrapper(getApplicationContext());
		layoutInflater = getLayoutInflater();
		SharedPreferences sp_Launch = getApplicationContext()
				.getSharedPreferences("isLaunch", MODE_PRIVATE);
		// The flag is cleared before the sync starts, so only the launch that finds it true
		// contacts the service; later launches show the stored rows at once.
		if (sp_Launch.getBoolean("is_Launch", false)) {
			sp_Launch.edit().putBoolean("is_Launch", false).commit();

			// The list is filled in onPostExecute once the sync finishes, not here.
			new GetContacts().execute();

		} else {
			records = data_contacts.getAllRowsAsArrays();
			fl_listView = (FrameLayout) findViewById(R.id.listView);
			load();
			// With no stored names, no adapter is set, names stays null and the side index stays
			// empty.
			if (loadedNames.size() > 0) {
				names = new ArrayList<String>(loadedNames);
				arrayAdapter = new StandardArrayAdapter(names);

				sectionAdapter = new SectionListAdapter(getApplicationContext(),
						layoutInflater, arrayAdapter);
				if (sectionAdapter.getCount() > 0) {
					listView.setAdapter(sectionAdapter);
					fl_listView.setVisibility(View.VISIBLE);
				} else {
					fl_listView.setVisibility(View.GONE);
				}
				populateSideview();
			}
		}
		// Set on both paths, so it applies whichever adapter is attached later.
		listView.setOnItemClickListener(mOnItemListViewClickListener);

		et_enter_num = (EditText) findViewById(R.id.et_entered_num);
		btn_ok = (Button) findViewById(R.id.btn_select_num);

		et_enter_num.addTextChangedListener(filterTextWatcher);
		et_enter_num.setHint("Search");

		// The button is hidden, but its handler is still wired up and works if the view is shown.
		btn_ok.setVisibility(View.GONE);
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String num = et_enter_num.getText().toString().trim();
				if (num.length() > 0) {
					// "load_msg" defaults to true, which opens a chat at the account's domain;
					// false opens SMSHistory with the raw number instead.
					boolean status = mPrefernce.getPreferenceBooleanValue(
							"load_msg", true);
					if (status) {

						String sipAddress = num + "@"
								+ account.reg_uri.split(":")[1];

						Intent chatIntent = new Intent(
								Select_contact_message.this, ChatWindow.class);
						chatIntent.setData(Uri.parse(sipAddress));
						chatIntent.putExtra(ChatWindow.INTENT_EXTRA_USERNAME,
								num);
						startActivity(chatIntent);
					} else {

						Intent i = new Intent(getApplicationContext(),
								SMSHistory.class);
						i.putExtra("number", num);
						startActivity(i);

					}
					// The screen closes after either destination is started.
					finish();
				} else {
					Toast.makeText(getApplicationContext(), "Enter number",
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		Select_contact_message.this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		ViewTreeObserver observer = sideIndex.getViewTreeObserver();
		// The index has no height before the first layout pass, so this waits for layout, records
		// the height and removes itself so it runs only once per resume.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				init();
				sideIndex.getViewTreeObserver()
						.removeGlobalOnLayoutListener(this);
			}
		});

	}

	protected void init() {

		sideIndexHeight = sideIndex.getHeight();

	}

	// Looks up every phone row for one contact id. With several numbers it offers a single-choice
	// dialog; with one it opens MessageHistory directly, and numbers longer than 25 characters
	// only raise a toast.
	protected void checkForMultipleNumbers(String id, View view) {
		Cursor phone = this.getApplicationContext().getContentResolver()
				.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID
								+ " = ?", new String[] { id }, null);

		int i = 0;

		// The arrays are only allocated when there are several rows, and the loop writes into them
		// only in that case.
		if (phone.getCount() > 1) {
			subContacts = new String[phone.getCount()];
			subLookup = new String[phone.getCount()];
		}		
		while (phone.moveToNext()) {
			phoneNo = phone
					.getString(phone
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			lookupID = phone
					.getString(phone
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY));
			contactName = phone
					.getString(phone
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			phone.getString(phone
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
			if (phone.getCount() > 1) {
				subContacts[i] = phoneNo;
				subLookup[i] = lookupID;
				i++;
			} 
		}

		if (phone.getCount() > 1) {

			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select one Contact");
			builder.setSingleChoiceItems(subContacts, -1,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int item) {
							// item is the index of the tapped choice, which matches the order the
							// cursor rows were read in.
							phoneNo = subContacts[item].toString();
							int length = phoneNo.length();
							if (length <= 25) {
								Intent i = new Intent(getApplicationContext(),
										MessageHistory.class);
								i.putExtra("number", phoneNo);
								startActivity(i);
								finish();

							} else {
								Toast.makeText(Select_contact_message.this
										.getApplicationContext(),
										"Selected number is too Long",
										Toast.LENGTH_SHORT).show();
							}
							// The dialog is dismissed and the screen closed even when the too-long
							// toast was shown.
							alert.dismiss();
							finish();
						}

					});

			alert = builder.create();
			alert.show();
		} else {
			// With exactly one row, phoneNo holds that row's number; with no rows it keeps
			// whatever value the field already had.
			if (phoneNo.length() <= 25) {

				Intent messageIntent = new Intent(getApplicationContext(),
						MessageHistory.class);
				messageIntent.putExtra("number", phoneNo);
				startActivity(messageIntent);
				finish();

			} else {
				Toast.makeText(this.getApplicationContext(), "Selected number is too Long",
						Toast.LENGTH_SHORT).show();
			}
		}
		phone.close();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Re-measured on every focus change so displayListItem uses the current height of the
		// index.
		sideIndexHeight = sideIndex.getHeight();

		super.onWindowFocusChanged(hasFocus);
	}

	// Returns a width by width bitmap with the whole source scaled into the square and clipped to
	// a circle; for width 100 the circle is centred at (49.5, 49.5) with radius 50, so the corners
	// stay transparent.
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

	private void displayListItem(float posy) {
		// compute number of pixels for every side index item
		double pixelPerIndexItem = (double) sideIndexHeight / sideIndexSize;

		// compute the item index for given event position belongs to
		int itemPosition = (int) (posy / pixelPerIndexItem);
		// Example: a height of 520 with 26 letters gives 20 px per letter, so a touch at y=130
		// picks entry 6 and scrolls to the list position stored there. Touches below the last
		// entry are ignored.
		if (itemPosition < sideIndexList.size()) {
			Object[] indexItem = sideIndexList.get(itemPosition);
			int listPosition = (Integer) indexItem[1];

			listView.setSelectionFromTop(listPosition, 0);
		}
	}

	@SuppressLint("DefaultLocale")
	private void populateSideview() {
		String letter = "";
		int index = 0;
		sideIndex.removeAllViews();
		sideIndexList.clear();
		for (int i = 0; i < names.size(); i++) {
			Object[] temp = new Object[2];
			String letter_temp = names.get(i).substring(0, 1)
					.toUpperCase();

			if (!letter_temp.equals(letter)) {
				letter = letter_temp;
				temp[0] = letter;
				// The position adds one for every letter already seen, which accounts for one
				// extra list row per earlier letter; names Ann, Bob, Bill, Carl give A at 0, B at
				// 2 and C at 5.
				temp[1] = i + index;
				index++;
				sideIndexList.add(temp);

				TextView letter_txt = new TextView(this);
				letter_txt.setTextColor(Select_contact_message.this
						.getResources().getColor(R.color.text_color));
				letter_txt.setText(letter);
				letter_txt.setSingleLine(true);
				letter_txt.setHorizontallyScrolling(false);
				float size = Select_contact_message.this.getResources()
						.getDimension(R.dimen.message_item_text_padding_top);
				letter_txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, 1);

				params.gravity = Gravity.CENTER_HORIZONTAL;
				letter_txt.setLayoutParams(params);
				// The layout weight of 1 spreads the letters evenly down the index, which is what
				// the even split in displayListItem expects.
				letter_txt.setPadding(10, 0, 10, 0);

				sideIndex.addView(letter_txt);
			}
		}
		sideIndexSize = sideIndexList.size();
	}

	@SuppressLint("NewApi")
	public void load() {
		contactList.clear();
		loadedNames = new ArrayList<String>();
		// Names are taken from column 1 in records order; if a row throws, the names added before
		// it are kept and the rest are skipped.
		try {
			for (ArrayList<Object> data : records) {
				loadedNames.add(data.get(1).toString());
			}
		} catch (Exception e) {
		}

	}

	// Holds the list it is given without copying it, so the unfiltered adapter shares names
	// itself.
	private class StandardArrayAdapter extends BaseAdapter implements Filterable {
		private final ArrayList<String> items;

		public StandardArrayAdapter(ArrayList<String> args) {
			items = args;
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
		public long getItemId(int arg) {
			// Every row reports id 0, so row ids cannot tell items apart.
			return 0;
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			View view = v;
			// A new row is inflated only when no view is offered for reuse; reused rows get their
			// texts overwritten below.
			if (view == null) {
				final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.contactlist_item2, null);
			}

			TextView tv = (TextView) view.findViewById(R.id.row_title);
			TextView number = (TextView) view.findViewById(R.id.row_id);

			ImageView contact_image = (ImageView) view
					.findViewById(R.id.contact_image);

			// With no search text, position indexes records directly. This relies on names
			// being built from records in the same order by load().
			if (et_enter_num.getText().length() == 0) {
				if (tv != null) {
					ArrayList<Object> data = records.get(position);
					tv.setText(data.get(1).toString());
				}
				if (number != null) {
					number.setVisibility(View.VISIBLE);
					ArrayList<Object> data = records.get(position);
					number.setText(data.get(0).toString());
				}
			} else {
				// While filtering, the row is found by matching names against loadedNames. With
				// duplicate names, the last matching record wins.
				for (int i = 0; i < loadedNames.size(); i++) {
					if (items != null && items.size() > 0) {
						if (items.get(position).equals(loadedNames.get(i))) {
							ArrayList<Object> data = records.get(i);
							tv.setText(data.get(1).toString());
							number.setText(data.get(0).toString());
						}
					}
				}
			}
			return view;
		}

		// Filters the contact names by the search text
		public Filter getFilter() {
			return new MyFilter();
		}

	}

	// performFiltering runs off the UI thread, so it changes the side index only through
	// runOnUiThread and leaves the adapters to publishResults.
	public class MyFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults result = new FilterResults();

			if (constraint != null && constraint.toString().length() > 0) {

				// The index is hidden while a search is active because its stored positions no
				// longer match the filtered rows.
				Select_contact_message.this.runOnUiThread(new Runnable() {

					public void run() {
						final LinearLayout indexer = (LinearLayout) findViewById(R.id.list_index);
						indexer.setVisibility(View.INVISIBLE);
					}
				});

				ArrayList<String> filt = new ArrayList<String>();
				ArrayList<String> Items = new ArrayList<String>();
				synchronized (this) {
					Items = names;
				}
				// The match is a case-insensitive substring test, so "an" keeps both "Ann" and
				// "Dan".
				for (int i = 0; i < Items.size(); i++) {
					String item = Items.get(i);
					if ((item.toLowerCase().contains(constraint.toString()
							.toLowerCase()))) {
						filt.add(item);
					}
				}
				result.count = filt.size();
				result.values = filt;

			} else {
				// add all items
				Select_contact_message.this.runOnUiThread(new Runnable() {

					public void run() {
						final LinearLayout indexer = (LinearLayout) findViewById(R.id.list_index);
						indexer.setVisibility(View.VISIBLE);
					}
				});

				synchronized (this) {
					result.count = names.size();
					// An empty search returns names itself, restoring the full list and showing
					// the index again.
					result.values = names;
				}

			}

			return result;
		}

		// This method executes on the UI thread
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// get the filtered list back from performFiltering
			ArrayList<String> filtered = (ArrayList<String>) results.values;
			// Skips the update when no list was produced, for example while names is still null.
			if (filtered != null) {
				arrayAdapter = new StandardArrayAdapter(filtered);
				sectionAdapter = new SectionListAdapter(
						getApplicationContext(), getLayoutInflater(),
						arrayAdapter);
				if (sectionAdapter.getCount() > 0) {
					listView.setAdapter(sectionAdapter);
					fl_listView.setVisibility(View.VISIBLE);
				} else {
					fl_listView.setVisibility(View.GONE);
				}
			}
		}

	}

	// Syncs the device address book with the remote service before the list is shown, with a modal
	// progress dialog up for the whole run.
	public class GetContacts extends AsyncTask<Void, Void, Void> {

		ProgressDialog pDialogcontacts;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				// Showing progress dialog
				pDialogcontacts = new ProgressDialog(Select_contact_message.this);
				pDialogcontacts.setMessage("Loading Please wait...");
				// The dialog cannot be dismissed by the user; onPostExecute cancels it.
				pDialogcontacts.setCancelable(false);
				pDialogcontacts.show();
			} catch (Exception e) {
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			System.currentTimeMillis();
			ServiceHandler sh = new ServiceHandler();
			contactPhoneList.clear();

			// Numbers already in the local database, used below to skip numbers the service has
			// already been asked about.
			ArrayList<String> dbphnos = data_contacts.getDBPhoneRecords();
			data_contacts.getNativeDBPhoneRecords();
			Cursor cursor = null;
			try {
				cursor = Select_contact_message.this
						.getApplicationContext()
						.getContentResolver()
						.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								new String[] {
										ContactsContract.CommonDataKinds.Phone.NUMBER,
								}, null, null, null);
				while (cursor.moveToNext()) {
					phoneNo = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					// Punctuation and spaces are stripped, so "+1 (555) 123-4567" becomes
					// "15551234567"; only the apostrophe pair is removed, not a single apostrophe.
					phoneNo = phoneNo.replace("-", "").replace(" ", "")
							.replace("+", "").replace("#", "")
							.replace(":", "").replace(";", "")
							.replace(",", "").replace(".", "")
							.replace("/", "").replace("''", "")
							.replace("@", "").replace("%", "")
							.replace("(", "").replace(")", "")
							.replace("=", "").replace("*", "")
							.replace("$", "").replace("!", "")
							.replace("{", "").replace("}", "");
					// After stripping, numbers need at least 6 characters and must pass
					// isValidPhNo, which rejects letters. Only the database list is checked, so a
					// number found on two contacts is added twice.
					if (phoneNo != null && phoneNo.length() >= 6) {
						boolean status = isValidPhNo(phoneNo);
						if (status && !dbphnos.contains(phoneNo)) {
							contactPhoneList.add(phoneNo);
						} 
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			try {
				int size = contactPhoneList.size();
				// With batches fixed at 1 and count equal to size, the loop sends one request
				// listing every number; three numbers give DATA ["111111","222222","333333"].
				if (size != 0) {
					int count = size;
					int batches = 1;
					int remainder = (size % count);
					int batchTotal = (batches * count);
					int offset = 0;
					String api_url = DataParsing.api_url;
					if (contactPhoneList != null) {
						for (int batch = 0; batch < batches; batch++) {
							String url = DataParsing.api_url;
							StringBuilder phnos = new StringBuilder();
							for (int j = 0; j < count; j++) {
								phnos.append("\"");
								phnos.append(contactPhoneList.get(batch + j
										+ offset));
								phnos.append("\"");
								phnos.append(',');
							}
							// Drops the comma left after the last quoted number.
							String values = phnos
									.substring(0, phnos.length() - 1);

							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
									1);
							// The request carries the login user, the SHA-1 hex of the service
							// password and the SUBSCRIBER/CONTACTSTATUS action, with the quoted
							// numbers as the DATA array.
							nameValuePairs
									.add(new BasicNameValuePair(
											"request",
											"{\"LOGINUSER\":\""
													+ DataParsing.api_usr
													+ "\",\"LOGINSECRET\":\""
													+ encrypt_SHA1(DataParsing.api_pwd)
													+ "\",\"SECTION\":\"SUBSCRIBER\",\"ACTION\":\"CONTACTSTATUS\",\"DATA\":["
													+ values + "]}"));
							showResponse(sh, url, nameValuePairs);
							offset += count;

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
			pDialogcontacts.cancel();
			// Reloads from the database so rows added by showResponse appear, then builds the
			// adapters and index as onCreate does for stored rows.
			records = data_contacts.getAllRowsAsArrays();
			fl_listView = (FrameLayout) findViewById(R.id.listView);
			load();
			if (loadedNames.size() > 0) {
				names = new ArrayList<String>(loadedNames);
				arrayAdapter = new StandardArrayAdapter(names);

				sectionAdapter = new SectionListAdapter(getApplicationContext(),
						layoutInflater, arrayAdapter);
				if (sectionAdapter.getCount() > 0) {
					listView.setAdapter(sectionAdapter);
					fl_listView.setVisibility(View.VISIBLE);
				} else {
					fl_listView.setVisibility(View.GONE);
				}
				populateSideview();
			}

		}

	}

	// Accepts digits, '+', '*', '#', '-' and space, and rejects anything else; an empty string
	// returns true.
	private static boolean isValidPhNo(String destaddr) {
		int i;
		int ph_length = destaddr.length();
		boolean status = true;

		for (i = 0; i < ph_length; i++) {
			if (((destaddr.charAt(i) < '0') || (destaddr.charAt(i) > '9'))
					&& (destaddr.charAt(i) != '+')
					&& (destaddr.charAt(i) != '*')
					&& (destaddr.charAt(i) != '#')
					&& (destaddr.charAt(i) != '-')
					&& (destaddr.charAt(i) != ' ')) {
				status = false;
				break;
			}
		}
		if (!status) {
			return false;
		} else {
			return true;
		}

	}


	// Hashes the ISO-8859-1 bytes of msg and returns 40 lowercase hex characters, or null if
	// hashing fails. msg.length() matches the byte count because that charset encodes each
	// character as one byte.
	public static String encrypt_SHA1(String msg) {
		String digest = null;

		try {
			MessageDigest md = java.security.MessageDigest
					.getInstance("SHA-1");
			md.update(msg.getBytes("iso-8859-1"), 0, msg.length());
			byte[] sha1sha = md.digest();
			digest = convertToHex(sha1sha);

		} catch (Exception E) {
		}
		return digest;
	}

	public static String convertToHex(byte[] data) {
		StringBuffer buf = new StringBuffer();
		for (byte b : data) {
			// The high nibble is written first, then the loop runs a second time for the low
			// nibble, so byte 0xAF becomes "af".
			int halfbyte = (b >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte)
						: (char) ('a' + (halfbyte - 10)));
				halfbyte = b & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}

	// Posts the request and reads the reply's "DATA" array; each element is taken as a number,
	// named from the device contacts, and added as a database row with a null third value.
	private void showResponse(ServiceHandler sh, String url,
			List<NameValuePair> nameValuePairs) {

		try {
			System.currentTimeMillis();
			String jsonStr = sh.makeServiceCall(url, ServiceHandler.POST,
					nameValuePairs);
			System.currentTimeMillis();
			if (jsonStr != null && jsonStr.length() > 0) {
				JSONObject jObject = new JSONObject(jsonStr);
				JSONArray jarray = jObject.getJSONArray("DATA");
				String number = "";
				for (int j = 0; j < jarray.length(); j++) {
					number = jarray.get(j).toString();
					String phonename = getNativeContactName(number,
							getApplicationContext());
					// The database is created here if the static field is still null, so rows can
					// be added even before onCreate has set it.
					if (data_contacts == null) {
						data_contacts = new ContactVoipDatabase(
								getApplicationContext());
						data_contacts.addRow(number, phonename, null);
					} else {
						data_contacts.addRow(number, phonename, null);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}
	}

	// Finds the device contact name for a number and falls back to the number itself when nothing
	// matches.
	public String getNativeContactName(String displayname, Context mContext) {

		Uri mBaseUri = Contacts.Phones.CONTENT_FILTER_URL;
		String[] projection = { Contacts.People.NAME };
		try {
			// Reads the static PhoneLookup filter URI through reflection, so the argument to get()
			// is ignored; on failure the legacy Contacts URI and People.NAME projection stay in
			// use.
			Object value = Class.forName("android.provider.ContactsContract$PhoneLookup")
					.getField("CONTENT_FILTER_URI").get(mBaseUri);
			mBaseUri = (Uri) value;
			projection = new String[] { "display_name" };
		} catch (Exception e) {
		}
		Uri uri = Uri.withAppendedPath(mBaseUri, Uri.encode(displayname));
		Cursor cursor = mContext.getContentResolver().query(uri, projection,
				null, null, null);

		String contactName = displayname;
		if (cursor.moveToFirst()) {
			contactName = cursor.getString(0);
		}
		cursor.close();
		return contactName;

	}

	private class Indextouch implements View.OnTouchListener {

		/**
		 * Returning true keeps the whole gesture on the index, so moves after the first touch keep
		 * scrolling the list; any other action clears the highlight.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			if ((event.getAction() == MotionEvent.ACTION_MOVE)
					|| (event.getAction() == MotionEvent.ACTION_DOWN)) {

				sideIndex.setBackgroundDrawable(Select_contact_message.this
						.getResources().getDrawable(
								R.drawable.rounded_rectangle_shape));
				float sideIndexX = event.getX();
				float sideIndexY = event.getY();

				// Touches at x or y of 0 or less, for example dragged above the top of the index,
				// do not scroll the list.
				if (sideIndexX > 0 && sideIndexY > 0) {
					displayListItem(sideIndexY);
				}
			} else {
				sideIndex.setBackgroundColor(Color.TRANSPARENT);
			}
			return true;
		}
	}
}
