/*
 * Activity listing the visible starred contacts that have a phone number, with a search box that
 * filters the list as the user types. Each resume clears the search text, reloads the contacts
 * through load() into contactList and binds each row's name and contact id through a
 * SimpleAdapter. load() also refills the static name and id collections that other classes can
 * read. A long press stars or unstars every contact with the pressed row's display name, depending
 * on the mode flags. checkForMultipleNumbers resolves a contact id to one phone number, asking the
 * user to choose when there are several, and passes it to Dialerpage's static fields before
 * closing.
 */
package com.meldarix.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.meldarix.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;

public class Favorites extends Activity implements TextWatcher {
	private static int contacts_count = 0;
	EditText et_search_contact;
	ListView lv;
	public static ArrayList<String> contactNames;
	public static ArrayList<String> contactIds;
	/**
	 * Maps display name to contact id; when two contacts share a name, the one read later replaces
	 * the earlier id.
	 */
	public static Hashtable<String, String> contact_id_list;
	public static Hashtable<String, String> contact_starred_list;
	private static String[] subContacts;
	private static String[] subLookup;
	private InputMethodManager mInputMethodManager;
	
	/**
	 * The chooser dialog built in checkForMultipleNumbers; its item handler dismisses it through
	 * this field, while the long-press handlers use their own local dialogs.
	 */
	private AlertDialog alert = null;
		
	String contactId,hasPhone,contactName,lookupID,phoneNo;
	Button allcontacts,favcontacts,btn_addcontact;
	TextView tv_label;
	boolean boolallcontacts = false,boolfavcontacts = false;
	
	private static final String TAG_nameView = "nameView";
	private static final String TAG_numberView = "numberView";
	ArrayList<HashMap<String, String>> contactList = new ArrayList<HashMap<String, String>>();
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.aa_contact_list);
		mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		et_search_contact = (EditText) findViewById(R.id.et_contact_search);
		lv = (ListView) findViewById(R.id.list_contact);
		btn_addcontact = (Button) findViewById(R.id.btn_add_contact);
		btn_addcontact.setVisibility(View.GONE);
		allcontacts = (Button) findViewById(R.id.allcontacts);
		favcontacts = (Button) findViewById(R.id.favcontacts);
		tv_label = (TextView) findViewById(R.id.tv_label);
		tv_label.setText("Favorites");
		et_search_contact.addTextChangedListener(this);
		
		btn_addcontact.setOnClickListener(new View.OnClickListener() 
		{

			public void onClick(View arg0) 
			{
				if (mInputMethodManager!= null)
					mInputMethodManager.hideSoftInputFromWindow(
							et_search_contact.getWindowToken(), 0);
				
				startActivity(new Intent(Favorites.this, Contact_add.class));
			}
		});
		
		boolallcontacts = true;
		boolfavcontacts = false;
		
		lv.setOnItemClickListener(mOnItemListViewClickListener);
		lv.setOnItemLongClickListener(mOnItemLongClickListener);
		lv.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		lv.setTextFilterEnabled(true);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();	
		
		// Clearing the text fires onTextChanged with an empty string, which clears any list filter
		// before the adapter is replaced.
		et_search_contact.setText("");
		
		// The list reloads on every resume, so contacts starred elsewhere show; the flag set by
		// Contact_add is cleared.
		Contact_add.is_contact_added = false;
		boolallcontacts = true;
		boolfavcontacts = false;
		
		load();
		
		// TAG_numberView holds the contact id, not a phone number, so the second text view shows
		// the id.
		ListAdapter adapter = new SimpleAdapter(
				this,
				contactList, 
				R.layout.aa_simple_list_item,
				new String[] 
				{ TAG_nameView,TAG_numberView }, 
				new int[] 
				{ R.id.txt_contactname,R.id.txt_contactid });
			lv.setAdapter(adapter);
	}
	
	public void onBackPressed() {
		
        {
        super.getParent().onBackPressed();
        } 
  }
	
	@Override 
	public void afterTextChanged(Editable s) {}
	
	@Override 
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
	
	@Override 
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
		// An empty query removes the filter; otherwise the text goes to the SimpleAdapter's
		// filter, which narrows rows against the bound name and id strings.
		if (s.toString().length() == 0) {
			lv.clearTextFilter();
		} else {
			lv.setFilterText(s.toString());
		}
	}

	private final AdapterView.OnItemClickListener mOnItemListViewClickListener = new ListView.OnItemClickListener() 
	{
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) 
		{
			String contactName = ((TextView)view.findViewById(R.id.txt_contactname)).getText().toString().trim();
			String contactId = ((TextView)view.findViewById(R.id.txt_contactid)).getText().toString().trim();
		}
	};
	
	// Stars or unstars the long-pressed contact, matched by display name.
	private final AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() 
	{
		public boolean onItemLongClick(AdapterView<?> parent, final View view,
				final int position, long id) 
		{
			if (boolallcontacts)
			{
				CharSequence[] items = {"Add to Favorites"};
				AlertDialog.Builder builder = new AlertDialog.Builder(Favorites.this);
				builder.setTitle("Make your selection");
				builder.setItems(items, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int item) 
					{
						switch (item)
						{
							case 0:
								ContentValues values = new ContentValues();
								// With a filter active, position counts within the filtered rows,
								// and getItemAtPosition returns that row's map from the adapter.
								String[] selectionArgs = { ((HashMap<?, ?>) lv.getItemAtPosition(position)).get(TAG_nameView).toString() };
								values.put(ContactsContract.Contacts.STARRED, 1);
								// The update matches by display name, not id, so every contact
								// with exactly that name changes; two contacts sharing one name
								// are both starred by a single press.
								getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values,
										ContactsContract.Contacts.DISPLAY_NAME + "= ?", selectionArgs);
								break;
							default:
								break;
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			else if (boolfavcontacts)
			{
				CharSequence[] items = {"Remove from Favorites"};
				AlertDialog.Builder builder = new AlertDialog.Builder(Favorites.this);
				builder.setTitle("Make your selection");
				builder.setItems(items, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int item) 
					{
						switch (item)
						{
							case 0:
								ContentValues values = new ContentValues();
								String[] selectionArgs = { ((HashMap<?, ?>) lv.getItemAtPosition(position)).get(TAG_nameView).toString() };
								values.put(ContactsContract.Contacts.STARRED, 0);
								getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values,
										ContactsContract.Contacts.DISPLAY_NAME + "= ?", selectionArgs);
								break;
							default:
								break;
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			// Returning true consumes the long press so no click follows it.
			return true;
		}
	};
	
	/**
	 * Queries all phone rows of the contact. With more than one row it copies every number and
	 * lookup key into the static arrays and shows a single-choice dialog. Picking an entry sets
	 * Dialerpage.iscontactselect and Dialerpage.phonenumber and closes this activity. With a
	 * single row the number read in the loop is handed over at once. phoneNo, lookupID and
	 * contactName are fields, so each row overwrites them.
	 */
	protected void checkForMultipleNumbers(String contactId) 
	{
		Cursor phone = getApplicationContext().getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
				null,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID  + " = ?",  
				new String[] { contactId },
				null);
		int n = 0;
		// The arrays are sized only in the multiple-row case; n then fills them in cursor order
		// from 0 to count minus 1.
		if (phone.getCount() > 1)
		{
			subContacts = new String[phone.getCount()];
			subLookup = new String[phone.getCount()];
			}
		
		while (phone.moveToNext()) 
		{		      
			phoneNo = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			lookupID = phone.getString(phone.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));
			contactName = phone.getString(phone.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
			phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
		
			if (phone.getCount() > 1)
			{
				subContacts[n] = phoneNo;
				subLookup[n] = lookupID; 
				n = n + 1;
			}
		}
			
		if (phone.getCount() > 1)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select one Contact");
			builder.setSingleChoiceItems(subContacts, -1, new DialogInterface.OnClickListener() 
			{
			    public void onClick(DialogInterface dialog, int item) 
			    {
			       	// alert here is the field assigned below, which is set before any item can be
			       	// chosen.
			       	alert.dismiss();
			       	Dialerpage.iscontactselect = true;
			       	Dialerpage.phonenumber = subContacts[item].toString();
			       	finish();
			    }
		    });
			alert = builder.create();
			alert.show();
		}
		else
		{						
			Dialerpage.iscontactselect = true;
			Dialerpage.phonenumber = phoneNo.toString();
			
			finish();
		}
			
			// The dialog reads only subContacts, already filled from the cursor, so closing the
			// cursor here does not affect the choice.
			phone.close();
	}
	
	/**
	 * Rebuilds contactList and the static collections from the contacts provider. Visible contacts
	 * come sorted by localized display name. For each starred one with a phone number, it runs a
	 * second query over that contact's phone rows and adds one list entry per contact, not per
	 * number. Any exception is swallowed, leaving whatever rows were added before it.
	 */
	public void load() 
	{
	    Context context = getApplicationContext();
	    contactList.clear();
	    try 
	    {
	    	Cursor phones;
	        Uri uri = ContactsContract.Contacts.CONTENT_URI;
	        final String[] projection = {
	        		ContactsContract.Contacts._ID,
	        		ContactsContract.Contacts.DISPLAY_NAME,
	        		ContactsContract.Contacts.HAS_PHONE_NUMBER,
	        		ContactsContract.Contacts.STARRED};
	        // Keeps only contacts in groups marked visible.
	        final String selectionClause = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '1'";
	        final String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
	        
	        Cursor cursor = context.getContentResolver().query(uri,	projection, selectionClause, null, sortOrder);
	        contactNames = new ArrayList<String>();
	        contactIds = new ArrayList<String>();
			contact_id_list = new Hashtable<String,String>();
			contact_starred_list = new Hashtable<String,String>();
	        
	        while (cursor.moveToNext()) 
	        {
	            contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
	            contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	            hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
	            // lookupID here holds the STARRED column, which is tested against 1 below.
	            lookupID = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.STARRED));
	            
	            // Only starred contacts that have a phone number are listed.
	            if (Integer.parseInt(hasPhone) > 0 && Integer.parseInt(lookupID) == 1)
	            {
			        phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
			                null, 
			                ContactsContract.CommonDataKinds.Phone.CONTACT_ID  + " = ?", 
			                new String[]{String.valueOf(contactId)},
			                null);
			        // Only the last phone row's values survive the loop: contactName takes that
			        // row's display name and phoneNo its number.
			        while (phones.moveToNext()) 
			        {		      
				            phoneNo = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				            contactName = phones.getString(phones.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
				            phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
				    }
				    
				    // Contacts whose name comes back null are left out of every list.
				    if (contactName != null)
				    {
						contactNames.add(contactName);
						contactIds.add(contactId);
						contact_id_list.put(contactName, contactId);
						
						HashMap<String, String> map = new HashMap<String, String>();
						map.put(TAG_nameView, contactName);
						map.put(TAG_numberView,contactId);
						contactList.add(map);
				    }
				    
				    if (phones != null) 
				    {
				    	phones.close();
				    }
	            }
	        }
	            
			// Only contactNames is re-sorted, ignoring case; contactList and contactIds keep query
			// order, so their indexes no longer line up with contactNames.
			Collections.sort(contactNames, new Comparator<String>() 
			{
				@Override
				public int compare(String object1, String object2) 
				{
					    return object1.compareToIgnoreCase(object2);
				}
			});
				
	            if (cursor != null) 
	            {
	                cursor.close();
	            }            
	   } catch(Exception e){}
	}
	
	private boolean onClickSearch(View v) {
		
		if (mInputMethodManager!= null)
			mInputMethodManager.hideSoftInputFromWindow(
					et_search_contact.getWindowToken(), 0);
		
		startActivity(new Intent(this, Contact_add.class));
		return false;
	}
	
	/**
	 * Touch listener for a TextView that reacts only to presses on its right compound drawable and
	 * passes them to onDrawableTouch, which subclasses supply.
	 */
	public abstract class RightDrawableOnTouchListener implements View.OnTouchListener {
	    Drawable drawable;
	    /**
	     * Pixels of slack allowed around the drawable's touch area on each side.
	     */
	    private int fuzz = 10;
	    
	    public RightDrawableOnTouchListener(TextView view) {
	        super();
	        final Drawable[] drawables = view.getCompoundDrawables();
	        // getCompoundDrawables returns left, top, right and bottom in that order, so index 2
	        // is the right drawable; without one, onTouch never calls onDrawableTouch.
	        if (drawables != null && drawables.length == 4)
	            this.drawable = drawables[2];
	    }
	    
	    @Override
	    public boolean onTouch(final View v, final MotionEvent event) {
	        if (event.getAction() == MotionEvent.ACTION_DOWN && drawable != null) {
	            final int x = (int) event.getX();
	            final int y = (int) event.getY();
	            final Rect bounds = drawable.getBounds();
	            // x is relative to the view. Example: with width 300, drawable width 40 and right
	            // padding 10, x is accepted from 250 to 300.
	            if (x >= (v.getWidth() - bounds.width() - fuzz) && x <= (v.getWidth() - v.getPaddingRight() + fuzz)
	                    && y >= (v.getPaddingTop() - fuzz) && y <= (v.getHeight() - v.getPaddingBottom()) + fuzz) {
	                return onDrawableTouch(event);
	            }
	        }
	        // Returning false leaves touches outside the drawable to the view's normal handling.
	        return false;
	    }
	    
	    public abstract boolean onDrawableTouch(final MotionEvent event);
		
	}
}
