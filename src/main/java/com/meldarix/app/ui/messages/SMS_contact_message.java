/*
 * Lets the user pick a contact that has a phone number, or type a number, and starts SMSHistory
 * with that number in the "number" extra. load() reads contacts sorted by display name into
 * contactList (name and contact id) and a parallel name list. That list feeds StandardArrayAdapter
 * inside a SectionListAdapter, and populateSideview builds a letter strip that scrolls the list
 * when touched. Typing runs MyFilter, which swaps in adapters over the matching names. Tapping a
 * row looks up that contact's phone numbers and either sends the only one or asks the user to
 * choose.
 */
package com.meldarix.app.ui.messages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

import com.meldarix.app.R;
import com.meldarix.app.ui.contacts.SectionListAdapter;
import com.meldarix.app.ui.contacts.SectionListView;
import com.meldarix.app.utils.PreferencesProviderWrapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint({ "ResourceAsColor", "NewApi" })
public class SMS_contact_message extends Activity {

	ImageButton btn_dialer, btn_contact,btn_voicemail;
	ImageButton btn_settings, btn_history;

	// Unfiltered names currently listed; MyFilter reads it as its source, and populateSideview
	// builds its letters from it.
	private ArrayList<String> names;
	// Static, so it is shared by every instance of this activity; load() replaces it on each call.
	public static ArrayList<String> loadedNames;
	EditText et_enter_num;
	Button btn_ok, btn_addcontact;
	FrameLayout fl_listView;

	private StandardArrayAdapter arrayAdapter;

	PreferencesProviderWrapper mPrefernce;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_contact_msg);
		listView = (SectionListView) findViewById(R.id.section_list_view);
		sideIndex = (LinearLayout) findViewById(R.id.list_index);
		sideIndex.setOnTouchListener(new Indextouch());
		mPrefernce = new PreferencesProviderWrapper(getApplicationContext());

		fl_listView = (FrameLayout) findViewById(R.id.listView);

		// Fills contactList and loadedNames in the same order, so index i of the name list
		// matches index i of contactList, which getView relies on when no filter text is typed.
		load();
		// With no contacts loaded, no adapter is set and the letter strip is not built.
		if (loadedNames.size() > 0) {
			names = new ArrayList<String>(loadedNames);
			arrayAdapter = new StandardArrayAdapter(names);
			sectionAdapter = new SectionListAdapter(getApplicationContext(),
					getLayoutInflater(), arrayAdapter);
			if (sectionAdapter.getCount() > 0) {
				listView.setAdapter(sectionAdapter);
				fl_listView.setVisibility(View.VISIBLE);
			} else {
				fl_listView.setVisibility(View.GONE);
			}
			// Needs names to be set, which is why it runs only inside this branch.
			populateSideview();
		}

		listView.setOnItemClickListener(mOnItemListViewClickListener);
		et_enter_num = (EditText) findViewById(R.id.et_entered_num);
		btn_ok = (Button) findViewById(R.id.btn_select_num);

		et_enter_num.addTextChangedListener(filterTextWatcher);

		
		
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Whitespace-only input counts as empty and shows the toast instead of opening
				// SMSHistory.
				String num = et_enter_num.getText().toString().trim();

				if (num.length() > 0) {
					Intent i = new Intent(getApplicationContext(),
							SMSHistory.class);
					i.putExtra("number", num);
					startActivity(i);
					// Closes the picker so that going back from SMSHistory skips it.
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
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// A true "isContact" flag skips one reload and is reset to false, so only the next resume
		// reloads.
		if (!mPrefernce.getPreferenceBooleanValue("isContact", false)) {
			load();
			// Clearing the text fires the watcher added in onCreate, whose empty-constraint filter
			// makes the letter strip visible again.
			et_enter_num.setText("");
			et_enter_num.addTextChangedListener(filterTextWatcher);
			if (loadedNames.size() > 0) {
				names = new ArrayList<String>(loadedNames);
				arrayAdapter = new StandardArrayAdapter(names);
				sectionAdapter = new SectionListAdapter(getApplicationContext(),
						getLayoutInflater(), arrayAdapter);
				if (sectionAdapter.getCount() > 0) {
					listView.setAdapter(sectionAdapter);
					fl_listView.setVisibility(View.VISIBLE);
				} else {
					fl_listView.setVisibility(View.GONE);
				}
				populateSideview();
			}
		} else
			mPrefernce.setPreferenceBooleanValue("isContact", false);
	}

	// Scratch fields overwritten by both load() and checkForMultipleNumbers; they only hold the
	// last row either one read.
	String contactId, contactName, hasPhone, lookupID, phoneNo;

	// id is a contact _ID taken from the row's hidden id view. After the loop, phoneNo holds
	// the number from the last row returned.
	protected void checkForMultipleNumbers(String id, View view) {
		Cursor phone = getApplicationContext().getContentResolver().query(
				Phone.CONTENT_URI,
				null,
				Phone.CONTACT_ID + " = ?",
				new String[] { id }, null);

		int index = 0;
		// The choice arrays are sized to the row count and only made when there is more than one
		// number.
		if (phone.getCount() > 1) {
			subContacts = new String[phone.getCount()];
			subLookup = new String[phone.getCount()];
		}

		while (phone.moveToNext()) {

			this.phoneNo = phone.getString(phone
					.getColumnIndex(Phone.NUMBER));
			this.lookupID = phone.getString(phone
					.getColumnIndex(Phone.LOOKUP_KEY));
			this.contactName = phone.getString(phone
					.getColumnIndex(Phone.DISPLAY_NAME));
			phone.getString(phone.getColumnIndex(Phone.TYPE));

			if (phone.getCount() > 1) {
				subContacts[index] = phoneNo;
				subLookup[index] = lookupID;
				index++;
			}
		}

		// Several numbers: the dialog lists them, and a pick opens SMSHistory, or shows a toast
		// when it is over 25 characters; either way the dialog is dismissed and the activity
		// finishes.
		if (phone.getCount() > 1) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select one Contact");

			builder.setSingleChoiceItems(subContacts, -1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							phoneNo = subContacts[item].toString();
							if (phoneNo.length() <= 25) {
								Intent i = new Intent(getApplicationContext(),
										SMSHistory.class);
								i.putExtra("number", phoneNo);
								startActivity(i);
								finish();
							} else {
								Toast
										.makeText(
												getApplicationContext(),
												"Selected number is too Long",
												Toast.LENGTH_SHORT).show();
							}
							alert.dismiss();
							finish();
						}
					});

			alert = builder.create();

			alert.show();
		} else {
			// Same 25-character limit: a 26-character number shows the toast and the picker stays
			// open.
			if (phoneNo.length() <= 25) {
				Intent i = new Intent(getApplicationContext(), SMSHistory.class);
				i.putExtra("number", phoneNo);
				startActivity(i);
				finish();
			} else {
				Toast.makeText(getApplicationContext(),
						"Selected number is too Long", Toast.LENGTH_SHORT)
						.show();
			}
		}

		// Safe to close while the dialog is open because the dialog reads subContacts, not the
		// cursor.
		phone.close();
	}

	// Kept as a field so the dialog's own click callback can dismiss it.
	private AlertDialog alert = null;
	// Static arrays read by the dialog callback when the user clicks, so they hold the last
	// contact looked up.
	private static String[] subContacts, subLookup;

	private final AdapterView.OnItemClickListener mOnItemListViewClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			try {
				// Reads the title and hidden id that getView wrote into the row; any exception,
				// such as a missing view, is swallowed and the tap does nothing.
				TextView header = (TextView) view.findViewById(R.id.row_title);
				String str_title = header.getText().toString().trim();
				TextView id_tv = (TextView) view.findViewById(R.id.row_id);
				String str_id = id_tv.getText().toString().trim();
				checkForMultipleNumbers(str_id, view);
			} catch (Exception e) {
			}
		}
	};

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The strip's height is only known after layout; until then it is 0 and displayListItem
		// finds no item.
		sideIndexHeight = sideIndex.getHeight();
		super.onWindowFocusChanged(hasFocus);
	}

	private final Filter textFilter = new MyFilter();

	private TextWatcher filterTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
			// One MyFilter for the screen, so a new keystroke cancels a pending filtering and the
			// results publish in order; its publishResults replaces the activity's adapters.
			textFilter.filter(s.toString());
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

	};

	// Parses the contact id as an int and opens that contact's photo; returns null when there is
	// no photo or on any exception, such as a non-numeric id.
	public Bitmap getIMAGEPhoto(String contactID) {
		try {

			Uri person = ContentUris.withAppendedId(
					Contacts.CONTENT_URI, Integer.parseInt(contactID));

			InputStream input = Contacts.openContactPhotoInputStream(
					getApplicationContext().getContentResolver(), person);

			if (input != null) {

				Bitmap bitmap = BitmapFactory.decodeStream(input);
				input.close();
				return bitmap;
			}

		}
		catch (Exception exception) {
			exception.printStackTrace();
		}
		return null;

	}

	// Row adapter over a list of names. It maps each name back to a contact through the activity's
	// contactList.
	private class StandardArrayAdapter extends BaseAdapter implements
			Filterable {
		private final ArrayList<String> items;

		public StandardArrayAdapter(ArrayList<String> args) {
			items = args;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.contactlist_item, null);
			}
			TextView header = (TextView) v.findViewById(R.id.row_title);
			TextView id = (TextView) v.findViewById(R.id.row_id);

			ImageView iv = (ImageView) v.findViewById(R.id.contact_image);

			// With no filter text, items is the full list in load() order, so position indexes
			// contactList directly.
			if (et_enter_num.getText().length() == 0) {
				if (header != null)
					header.setText(contactList.get(position).get(TAG_nameView));
				if (id != null) {
					id.setText(contactList.get(position).get(TAG_numberView));

					// Image

					if (iv != null) {
						try {
							if (getIMAGEPhoto(id.getText().toString()) != null) {
								// The photo is queried once for the null check and again for this
								// bitmap, then cropped to a 300-pixel circle.
								Bitmap roundedimage = getRoundedShape(
										getIMAGEPhoto(id.getText().toString()),
										300);
								iv.setImageBitmap(roundedimage);
							} else {
								iv.setImageBitmap(null);
							}
						} catch (Exception e) {

						}
					}
				}
			} else {
				// Filtered mode scans every contact for a name equal to this row's; with duplicate
				// names the last match sets the row.
				for (int i = 0; i < contactList.size(); i++) {
					HashMap<String, String> hs = contactList.get(i);
					if (items != null && items.size() > 0)
						if (items.get(position).equals(hs.get(TAG_nameView))) {
							header.setText(hs.get(TAG_nameView));
							id.setText(hs.get(TAG_numberView));

							if (iv != null) {
								try {
									if (getIMAGEPhoto(id.getText()
											.toString()) != null) {
										Bitmap roundedimage = getRoundedShape(
												getIMAGEPhoto(id.getText()
														.toString()), 300);
										iv.setImageBitmap(roundedimage);
									} else {
										iv.setImageBitmap(null);
									}
								} catch (Exception e) {

								}
							}
						}
				}
			}
			return v;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Filter getFilter() {
			// Gives a new MyFilter on each call, separate from the activity's textFilter.
			return new MyFilter();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so the list passes no real id to click listeners.
			return 0;
		}

	}

	// Draws the source stretched to a width-by-width square, clipped to a circle; the aspect ratio
	// is not kept. For width 300 the centre is at 149.5 and the radius is 150.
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
				sourceBitmap.getHeight()),
				new Rect(0, 0, targetWidth, targetHeight), null);
		return targetBitmap;
	}

	public class MyFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			final FilterResults result = new FilterResults();
			if (constraint != null && constraint.toString().length() > 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LinearLayout side = (LinearLayout) findViewById(R.id.list_index);
						// The strip is hidden while filtering because its positions refer to the
						// unfiltered list.
						side.setVisibility(View.INVISIBLE);
					}
				});

				final ArrayList<String> filt = new ArrayList<String>();
				ArrayList<String> Items;
				synchronized (this) {
					Items = names;
				}
				for (int i = 0; i < Items.size(); i++) {
					final String item = Items.get(i);
					// Case-insensitive substring match: "an" keeps both "Anna" and "Dan".
					if (item.toLowerCase().contains(
							constraint.toString().toLowerCase())) {
						filt.add(item);
					}
				}

				result.count = filt.size();
				result.values = filt;
			} else {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LinearLayout side = (LinearLayout) findViewById(R.id.list_index);
						side.setVisibility(View.VISIBLE);
					}
				});

				// add all list items
				synchronized (this) {
					result.count = names.size();
					result.values = names;
				}
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			ArrayList<String> filtered = (ArrayList<String>) results.values;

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

	private class Indextouch implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Down and move events highlight the strip and jump the list; any other action, such
			// as up or cancel, clears the highlight.
			if (event.getAction() == MotionEvent.ACTION_MOVE
					|| event.getAction() == MotionEvent.ACTION_DOWN) {
				sideIndex.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.rounded_rectangle_shape));
				float sideIndexX = event.getX();
				float sideIndexY = event.getY();
				if (sideIndexX > 0 && sideIndexY > 0)
					displayListItem(sideIndexY);
			} else {
				sideIndex.setBackgroundColor(Color.TRANSPARENT);
			}
			// Returning true consumes the gesture, so later move events keep arriving.
			return true;
		}
	}

	private void displayListItem(float sideIndexY) {
		// Letters share the height evenly (weight 1 each). At height 520 with 26 letters each
		// takes 20 px, so y=65 gives item 3, the fourth letter.
		double pixelPerIndexItem = (double) sideIndexHeight / sideIndexSize;

		int itemPosition = (int) (sideIndexY / pixelPerIndexItem);
		// A height of 0 makes the division infinite and the cast gives Integer.MAX_VALUE, so no
		// jump happens.
		if (itemPosition < sideIndexList.size()) {
			Object[] indexItem = sideIndexList.get(itemPosition);

			// indexItem[1] is a list position that already includes the offset added in
			// populateSideview.
			listView.setSelectionFromTop((Integer) indexItem[1], 0);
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

			// Groups on the uppercased first character. A letter is added each time it differs
			// from the previous name's, so the strip follows the sorted order from load().
			String letter_temp = names.get(i).substring(0, 1).toUpperCase();
			if (!letter_temp.equals(letter)) {

				letter = letter_temp;
				temp[0] = letter;
				// index counts the letters already seen. For Adam, Alice, Bob, A maps to 0 and B
				// maps to 2+1=3.
				temp[1] = i + index;
				index++;

				sideIndexList.add(temp);

				TextView letter_txt = new TextView(this);
				letter_txt.setTextColor(getResources().getColor(
						R.color.text_color));
				letter_txt.setText(letter);
				letter_txt.setSingleLine(true);
				letter_txt.setHorizontallyScrolling(false);
				letter_txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
						.getDimension(R.dimen.message_item_text_padding_top));
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
						1f);
				params.gravity = Gravity.CENTER_HORIZONTAL;
				letter_txt.setLayoutParams(params);
				letter_txt.setPadding(10, 0, 10, 0);
				sideIndex.addView(letter_txt);
			}
		}
		sideIndexSize = sideIndexList.size();
	}

	/****** List View Declaration ******/
	private SectionListView listView;
	private SectionListAdapter sectionAdapter;

	LinearLayout sideIndex;
	private int sideIndexHeight;
	private int sideIndexSize;
	// Each entry is {letter, list position}, in strip order.
	private ArrayList<Object[]> sideIndexList = new ArrayList<Object[]>();

	// Each map holds the display name under TAG_nameView and the contact _ID, not a phone number,
	// under TAG_numberView.
	ArrayList<HashMap<String, String>> contactList = new ArrayList<HashMap<String, String>>();

	private static final String TAG_nameView = "nameView";
	private static final String TAG_numberView = "numberView";

	@SuppressLint("NewApi")
	public void load() {
		contactList.clear();
		// A new static list is made on every call, so earlier copies in names are not
		// affected.
		loadedNames = new ArrayList<String>();
		Cursor phones = null;
		try {
			String sortOrder = Contacts.DISPLAY_NAME
					+ " COLLATE LOCALIZED ASC";
			phones = getContentResolver().query(Contacts.CONTENT_URI,
					null, null, null, sortOrder);
			while (phones.moveToNext()) {

				this.contactId = phones.getString(phones
						.getColumnIndex(Contacts._ID));
				this.contactName = phones.getString(phones
						.getColumnIndex(Contacts.DISPLAY_NAME));
				String hasPhone = phones.getString(phones
						.getColumnIndex(Contacts.HAS_PHONE_NUMBER));

				// Keeps only contacts flagged as having a phone number and a non-null name.
				if (Integer.parseInt(hasPhone) > 0) {

					if (contactName != null) {

						HashMap<String, String> map = new HashMap<String, String>();
						map.put(TAG_nameView, contactName);
						map.put(TAG_numberView, contactId);

						contactList.add(map);
						loadedNames.add(contactName);
					}
				}

			}
		} catch (Exception e) {
		} finally {
			if (phones != null) {
				phones.close();
			}
		}

	}
}
