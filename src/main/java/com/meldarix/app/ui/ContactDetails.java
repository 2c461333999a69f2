/*
 * Shows one device contact's phone numbers with call, chat and SMS buttons, and toggles whether
 * the contact is starred. onCreate reads the name and id from the extras or saved state;
 * checkForMultipleNumbers then queries that id's phone rows, strips punctuation from each number,
 * rebuilds the list adapter and loads the photo and star state. If no adapter results, it searches
 * the roster table for aliases that start with the name, rewrites each alias through
 * getContactNameNew and retries with an id cut from the new alias. Calls go through makeCall,
 * which needs a stored "Registered" status, a running HomeSIP.service and a cleared iscall_Start
 * flag, which onResume resets.
 */
package com.meldarix.app.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.meldarix.app.R;
import com.meldarix.app.api.SipProfile;
import com.meldarix.app.db.ContactVoipDatabase;
import com.meldarix.app.db.DBProvider;
import com.meldarix.app.ui.contacts.MainWindowContacts;
import com.meldarix.app.ui.messages.SMSHistory;
import com.meldarix.app.utils.PreferencesProviderWrapper;
import com.telvalin.xmpp.client.chat.ChatWindow;
import com.telvalin.xmpp.client.data.RosterProvider;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ContactDetails extends Activity{

	Bundle bndl_contact_extras;
	TextView tv_contactname;
	ImageView image_contact,iv_favorite;
	Bitmap mPhoto = null;
	/**
	 * phoneNo, lookupID, contactName and contact_starred end up holding the values of the last
	 * phone row read by checkForMultipleNumbers.
	 */
	String string_contact_name,hasPhone,phoneNo,lookupID,contactName,string_contact_id,contact_starred="0";
	ArrayList<HashMap<String, String>> contactList = new ArrayList<HashMap<String, String>>();
	ListView lv_contactdetails;
	private static final String TAG_typeView = "typeView";
	private static final String TAG_numberView = "numberView";
	private static final String TAG_imvisible = "imagevisible";
	public static boolean iscontact_details=false;
	/**
	 * Static, so shared across instances; allocated and filled in row order only when the contact
	 * has more than one phone row.
	 */
	private static String [] subContacts;
	private static String [] subLookup;
	private static ContactVoipDatabase data_contacts;
	public static boolean iscall_Start=false;
	/**
	 * Numbers held in ContactVoipDatabase; a row shows its chat button when its number appears in
	 * this list.
	 */
	private ArrayList<String> dbphnos;
	PreferencesProviderWrapper mPreference;
	/**
	 * Profile with database id 1; the host part of its reg_uri forms the chat address.
	 */
	SipProfile account = null;
	
     protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contact_details);
		iscontact_details = true;
		
		data_contacts= new ContactVoipDatabase(this);
		account = SipProfile.getProfileFromDbId(this, 1, DBProvider.ACCOUNT_FULL_PROJECTION);
		
		dbphnos=data_contacts.getDBPhoneRecords();
		mPreference=new PreferencesProviderWrapper(getApplicationContext());
	
		if (savedInstanceState == null) {
			bndl_contact_extras = getIntent().getExtras();
			if(bndl_contact_extras == null) {
				string_contact_name= null;
			} 
			else{
				string_contact_name = bndl_contact_extras.getString("contact_name");
				string_contact_id = bndl_contact_extras.getString("contact_id");
			}
		} 
		else {
			string_contact_name= (String) savedInstanceState.getSerializable("contact_name");
			string_contact_id= (String) savedInstanceState.getSerializable("contact_id");
		}
	    image_contact=(ImageView)findViewById(R.id.contact_photo);
	    tv_contactname=(TextView)findViewById(R.id.contact_name);
	    iv_favorite=(ImageView)findViewById(R.id.cb_favourite);
	    lv_contactdetails=(ListView)findViewById(R.id.list_contactdetails);
	    
	    tv_contactname.setText(string_contact_name);
	    
	    lv_contactdetails.setVerticalFadingEdgeEnabled(true);

	    contactList.clear();
	    
		// Without an id no phone query runs, the adapter stays null and the roster lookup below
		// takes over.
		if(string_contact_id!=null)
		{
			checkForMultipleNumbers(string_contact_id);
		}
		// The adapter is null only when no phone row produced a non-empty number after stripping
		// punctuation.
		if (lv_contactdetails.getAdapter() == null) {
			Toast.makeText(getApplicationContext(), "Contact is Refreshed", Toast.LENGTH_LONG).show();
			try {
			SQLiteDatabase db = RosterProvider.mOpenHelper.getWritableDatabase();
			// In LIKE, "%" matches any run of characters, so this matches aliases that begin with
			// the contact name and contain "24" later on.
			Cursor c =  db.rawQuery("SELECT jid,status_mode FROM roster where alias LIKE ? ", new String[] {string_contact_name + "%24%"});
			if (c != null) {
	        	while (c.moveToNext()) {
	        		String jid = c.getString(0);
	        		// The part of the jid before "@", trimmed, is looked up as a number to get the
	        		// new alias.
	        		String contact_name = MainWindowContacts.getContactNameNew(jid.trim().split("@")[0], getApplicationContext());
	        		ContentValues values = new ContentValues();
            		values.put("jid", jid);
            		values.put("alias", contact_name );
            		mPreference.setPreferenceBooleanValue("load_u2call_contact", true);
            		getContentResolver().update(RosterProvider.CONTENT_URI, values, "jid = ?", new String[] {jid});
            		try {
            			// The header takes the text before "%24%" and the id becomes the text
            			// after "%25%"; an alias without that marker throws here, and the
            			// exception is swallowed so the name and id stay as they were.
            			tv_contactname.setText(contact_name.split("%24%")[0]);
            			// The assignment inside the call also replaces string_contact_id, which
            			// the star toggle and onSaveInstanceState later use.
            			checkForMultipleNumbers(string_contact_id = contact_name.split("%25%")[1]);
            		} 
            		catch (Exception ex) {
            		}
            	}
	        c.close();
			}
			}
			catch(Exception ex) {
				System.out.println("namename error : "+ex.getLocalizedMessage());
			}
		}

    iv_favorite.setOnClickListener(new View.OnClickListener() {
    	
		public void onClick(View arg0) {
			
			// contact_starred holds the STARRED value of the last phone row read, "0" while none
			// was read. The values "0" and "1" toggle both the provider and the icon.
			if(contact_starred.equals("0"))
			{
				ContentValues values = new ContentValues();
				String selection = ContactsContract.Contacts._ID + "= ?";
				String[] fv = {string_contact_id};
	        	values.put(ContactsContract.Contacts.STARRED, 1);
	        	getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, selection, fv);
	        	iv_favorite.setBackgroundResource(android.R.drawable.star_big_on);
	        	contact_starred = "1";
		
			}
			else if(contact_starred.equals("1"))
			{
				ContentValues values = new ContentValues();
				String selection = ContactsContract.Contacts._ID + "= ?";
				String[] fv = {string_contact_id};
	        	values.put(ContactsContract.Contacts.STARRED, 0);
	        	getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, selection, fv);
	        	iv_favorite.setBackgroundResource(android.R.drawable.star_big_off);
	        	contact_starred = "0";
			}
		}
	});
}
     
	@Override
	protected void onResume() {
	super.onResume();
	// Clearing the flag here lets a call start again after returning from a call screen.
	iscall_Start=false;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the id as it stands now, which may be the one taken from a roster alias.
		outState.putSerializable("contact_name", string_contact_name);
		outState.putSerializable("contact_id", string_contact_id);
	}
	
	  @Override
	public void onBackPressed() 
	{
	  super.onBackPressed();
	  this.finish();
	 }
	  
	/**
	 * For a 1 to 25 character number, with the service running and no call started, it stores the
	 * number in the "number" preference, switches HomeSIP to tab 2 and closes this screen. The
	 * Dialerpage fields are set whatever those checks decide, even for an empty number.
	 */
	private final AdapterView.OnItemClickListener mOnItemListViewClickListener =
		new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				String number=((TextView)view.findViewById(R.id.contact_detail_number)).getText().toString();
				if(HomeSIP.service!=null)
				{
					if( number.length()!= 0)
					{
						if(number.length()<=25)
						{
							if(!iscall_Start)
							{
								PreferencesProviderWrapper mPreference = new PreferencesProviderWrapper(getApplicationContext());
								mPreference.setPreferenceStringValue("number",number);
								HomeSIP.getInstance().getTabHost().setCurrentTab(2);
								ContactDetails.this.finish();
							}
						}
						else
							Toast.makeText(getApplicationContext(),"Selected number is too Long", Toast.LENGTH_SHORT).show();
					}
				}
				Dialerpage.iscontactselect=true;
				Dialerpage.phonenumber= number;
				
			}
		};

	/**
	 * Each phone row for contactId becomes a map with a type label, the stripped number and a flag
	 * for whether the VoIP database holds that number. A new adapter is set after each row over
	 * the growing list, so the last one set shows every row. Also loads the photo and the star
	 * icon.
	 */
	protected void checkForMultipleNumbers(String contactId) {
		Cursor phone = ContactDetails.this.getApplicationContext().getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ?", new String[]{contactId}, null);
		int iter = 0;
		// The arrays exist only for more than one row, and are written only inside the same
		// condition below, which keeps the index writes in bounds.
		if(phone.getCount()>1)
		{
			subContacts= new String[phone.getCount()];
			subLookup= new String[phone.getCount()];
		}
		
		while (phone.moveToNext()) 
		{
			int i=phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			int j=phone.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
			phoneNo = phone.getString(i);
			lookupID  = phone.getString(j);
			int k=phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			contactName= phone.getString(k);
			int l= phone.getColumnIndex(ContactsContract.Contacts.STARRED);
			contact_starred=phone.getString(l);
			int m=phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
			String type= phone.getString(m);
			// Removes separators and symbols, e.g. "+1 (555) 123-4567" becomes "15551234567".
			phoneNo = phoneNo.replace("-", "").replace(" ", "").replace("+", "").replace("#","").replace(":","").replace(";","").replace(",","");
			phoneNo = phoneNo.replace(".", "").replace("/","").replace("''","").replace("@","").replace("%","").replace("(","");
			phoneNo = phoneNo.replace(")", "").replace("=", "").replace("*", "").replace("$", "").replace("!","").replace("{","").replace("}","");
			
			if(phoneNo.length()!=0)
			{
				HashMap<String, String> map = new HashMap<String, String>();
				try{
						// The codes follow the ContactsContract Phone TYPE constants; a null type
						// throws here, and the catch labels it "Other".
						if(type.equals("2"))
						map.put(TAG_typeView,"Mobile");
						else if (type.equals("1"))
						map.put(TAG_typeView,"Home");
						else if (type.equals("3"))
						map.put(TAG_typeView,"Work");
						else if (type.equals("4"))
						map.put(TAG_typeView,"Work Fax");
						else if (type.equals("5"))
						map.put(TAG_typeView,"Home Fax");
						else if (type.equals("6"))
						map.put(TAG_typeView,"Pager");
						else if (type.equals("7"))
						map.put(TAG_typeView,"Other");
						else if (type.equals("8"))
						map.put(TAG_typeView,"Callback");
						else if (type.equals("0"))
						map.put(TAG_typeView,"Custom");
						else
						map.put(TAG_typeView,"Other");
				}
				catch(Exception ex){
					map.put(TAG_typeView,"Other");
				}
				map.put(TAG_numberView,phoneNo);
				// Searches the list's printed form, so "5551234" counts as present when a stored
				// entry such as "15551234567" contains it.
				if(dbphnos.toString().contains(phoneNo))
					map.put(TAG_imvisible,"true");
				else
					map.put(TAG_imvisible,"false");
				contactList.add(map);
				ListAdapter  adapter = new SimpleAdapter(this, contactList,
						R.layout.contact_details_item,
						new String[] { TAG_typeView,TAG_numberView  },
						new int[] { R.id.contact_detail_type,R.id.contact_detail_number}){
	                public View getView(int position, View convertView, ViewGroup parent) {                   
	                View view = super.getView(position, convertView, parent);
	                Button iv_chatview = (Button) view.findViewById(R.id.iv_contact_detail_chat);
	                Button iv_smsview = (Button) view.findViewById(R.id.iv_contact_detail_sms);
	                // The row map for this position is captured so the chat, SMS and call
	                // listeners act on that row's number.
	                final HashMap<String, String> h = contactList.get(position);
	                if(h.get(TAG_imvisible).toString().equals("true")){
                    	// View.INVISIBLE keeps the button's space in the row.
                    	iv_chatview.setVisibility(View.VISIBLE);
                    	iv_chatview.setOnClickListener(new View.OnClickListener(){
    						@Override
    						public void onClick(View v) {
    							
    							// Takes the text between the first and second ":" of reg_uri, e.g.
    							// number "5551234" with "sip:host:5060" gives "5551234@host".
    							String user = h.get(TAG_numberView).toString() + "@" + account.reg_uri.split(":")[1];
    							String userName = h.get(TAG_numberView).toString();
    							 Intent chatIntent = new Intent(ContactDetails.this, ChatWindow.class);
    								Uri userNameUri = Uri.parse(user);
    								chatIntent.setData(userNameUri);
    								chatIntent.putExtra(ChatWindow.INTENT_EXTRA_USERNAME, userName);
    							startActivity(chatIntent);
    						}});
	                }
                    else 
                    	iv_chatview.setVisibility(View.INVISIBLE);
                    iv_smsview.setOnClickListener(new View.OnClickListener()
                    {
   						public void onClick(View arg0) {
   							Intent i = new Intent(getApplicationContext(), SMSHistory.class);
   							i.putExtra("number", h.get(TAG_numberView));
   							startActivity(i);
   						}});
					// The call button shows on every row; the click checks the stored registration
					// status before dialling.
					Button iview=(Button) view.findViewById(R.id.iv_contact_detail_call);
					iview.setVisibility(View.VISIBLE);
					iview.setOnClickListener(new View.OnClickListener(){
			
						public void onClick(View v) {
							if(mPreference.getPreferenceStringValue("reg_status","null").equals("Registered"))
							{
								// Passes whether the number is in the VoIP database, so makeCall
								// may swap in the stored full number.
								makeCall(h.get(TAG_numberView).toString(), h.get(TAG_imvisible).toString().equals("true"));
							}
							else
							{
							Toast.makeText(getApplicationContext(),"Please Register", Toast.LENGTH_SHORT).show();
							}
				
						}});
					return view;}};
				lv_contactdetails.setAdapter(adapter);
				
				if(phone.getCount()>1)
				{
						subContacts[iter]=phoneNo;
						subLookup[iter]=lookupID;
						iter+=1;
				}
		   }
		}

		try {
			// A non-numeric id makes parseInt throw; the catch then skips both the photo and the
			// star icon.
			final Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Integer.parseInt(contactId));
            InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(ContactDetails.this.getApplicationContext().getContentResolver(), contactPhotoUri);
            if (photoDataStream != null) {
        		mPhoto = BitmapFactory.decodeStream(photoDataStream);
        		photoDataStream.close();
        		image_contact.setImageBitmap(mPhoto);
        		}
            // Only the starred state is set here; an unstarred contact keeps the layout's default
            // icon.
            if(contact_starred.equals("1"))
            	iv_favorite.setBackgroundResource(android.R.drawable.star_big_on);
            }
        	catch (Exception ee) 
        	{
        		ee.printStackTrace();
        	}
		phone.close();

    }
	
	/**
	 * For a flagged number of 10 or more characters, swaps in the first stored number that
	 * contains it, e.g. "5551234567" becomes "15551234567" if stored. Then requires 1 to 25
	 * characters and a cleared iscall_Start before dialling, and swallows any exception.
	 */
	private void makeCall(String number,boolean isu2calls) {
try {
			
			if (HomeSIP.service != null ) {
				try{
				if(number.length()>=10)
				{
					if(isu2calls)
					{
						// Prefer the stored full number that contains this one
						ContactVoipDatabase data_contacts = new ContactVoipDatabase(getApplicationContext());
						ArrayList<String> dbphonenos = data_contacts.getDBPhoneRecords();
						for (int i=0;i<dbphonenos.size();++i)
						{
							if(dbphonenos.get(i).contains(number))
							{
								number = dbphonenos.get(i);
								break;
							}
					}}}}
				catch(Exception e) 
				{
				}
				if(number.length()!=0)
				{
					if(number.length()<=25)
					{
						if(!iscall_Start)
						{
							// Set before the remote call, so a failing call still blocks further
							// calls until onResume clears the flag.
							iscall_Start=true;
							try {
								HomeSIP.service.makeCallWithOptions(number, 1, null);
							} catch (RemoteException e) {
							e.printStackTrace();
							}
						}
					}
					else
					Toast.makeText(getApplicationContext(),"Selected number is too Long", Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		
	}

}
