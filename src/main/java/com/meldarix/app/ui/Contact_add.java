/*
 * Activity that reuses the login layout as a form for adding one phone contact: it relabels the
 * name and number fields, hides the email field and checkbox, and gives the number field a phone
 * keypad. Pressing Save trims both inputs and refuses empty ones with a toast. Otherwise it hands
 * them to saveContact, which writes a raw contact plus its name and mobile-number rows in one
 * provider batch. The static is_contact_added flag records a successful save for other screens to
 * read, and both Save and Cancel close the activity.
 */
package com.meldarix.app.ui;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.meldarix.app.R;

import java.util.ArrayList;

public class Contact_add extends Activity{
	Button submit, cancel;
	EditText et_name, et_email, et_number;
	private CheckBox mshowPassword;
	TextView txt_header,txt_name, txt_email, txt_number;
	/**
	 * Set only after a successful batch; Favorites clears it in onResume.
	 */
	public static boolean is_contact_added = false;

	private InputMethodManager mInputMethodManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The login layout's ids are used as they stand; the lines below retitle and hide its
		// views so it reads as an add-contact form.
		setContentView(R.layout.login);
		mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		txt_header = (TextView) findViewById(R.id.login);
		txt_number = (TextView) findViewById(R.id.screen_identity_text_password);
		txt_email = (TextView) findViewById(R.id.screen_identity_text_brandpin);
		et_email = (EditText) findViewById(R.id.brandpin);
		et_name = (EditText) findViewById(R.id.screen_identity_editText_impi);
		et_number = (EditText) findViewById(R.id.screen_identity_editText_password);
		mshowPassword = (CheckBox) findViewById(R.id.screen_identity_checkBox_showPassword);
		submit = (Button) findViewById(R.id.screen_identity_btnsubmit);
		cancel = (Button) findViewById(R.id.screen_identity_btncancel);
		txt_name = (TextView) findViewById(R.id.screen_identity_text_impi);
		
	    
		txt_header.setText("Add Contact");
		txt_header.setVisibility(View.VISIBLE);
		txt_name.setText("Name");
		txt_number.setText("Number");
		submit.setText("Save");

		// INVISIBLE keeps the email label's space in the layout, while GONE removes the email
		// field entirely.
		txt_email.setVisibility(View.INVISIBLE);
		et_email.setVisibility(View.GONE);
		mshowPassword.setVisibility(View.GONE);

		// Gives the number field the phone keypad, which also has + * and #.
		et_number.setInputType(InputType.TYPE_CLASS_PHONE);

		if (mInputMethodManager!= null)
			mInputMethodManager.hideSoftInputFromWindow(
					et_name.getWindowToken(), 0);
		
		// Saves the contact when both name and number are filled in.
		submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) 
			{
				if (mInputMethodManager!= null)
					mInputMethodManager.hideSoftInputFromWindow(
							et_number.getWindowToken(), 0);
				
				String DisplayName = et_name.getText().toString().trim();
				String MobileNumber = et_number.getText().toString().trim();
				
				// Inputs are trimmed first, so a name made only of spaces counts as empty and the
				// form stays open with a toast.
				if(DisplayName.length() == 0 || MobileNumber.length() == 0)
				{
					Toast.makeText(getApplicationContext(), "Please enter Name & Number", Toast.LENGTH_LONG).show();
				}
				else
				{
					saveContact(DisplayName,MobileNumber);
					// saveContact catches its own exceptions, so the screen closes here even after
					// a failed save; on success saveContact has already called finish itself.
					finish();
				}
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) 
			{
				finish();
			}
		});
	}
	
	/**
	 * Builds three insert operations and applies them as one batch to the contacts provider. The
	 * name and phone rows carry no raw contact id of their own; each back-references the result of
	 * the first operation, so they attach to the raw contact created in the same batch.
	 */
	protected void saveContact(String DisplayName, String MobileNumber) 
	{ 
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(); 
		// The list is still empty, so this index is 0, the position of the raw-contact insert
		// added next.
		int rawContactInsertIndex = ops.size(); 
		
		 // Null account type and name leave the new raw contact without a sync account.
		 ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI) 
				 .withValue(RawContacts.ACCOUNT_TYPE, null) 
				 .withValue(RawContacts.ACCOUNT_NAME, 
				 null).build()); 

		// From the Save button both strings are non-null and non-empty, so the name and phone rows
		// are both added on that path.
		if (DisplayName != null) { 
		 ops.add(ContentProviderOperation 
				 .newInsert(ContactsContract.Data.CONTENT_URI) 
				 .withValueBackReference( 
				 ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 
				 rawContactInsertIndex) 
				 .withValue( 
				 ContactsContract.Data.MIMETYPE, 
				 ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE) 
				 .withValue( 
				 ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, 
				 DisplayName).build()); 
		 } 
		
		if (MobileNumber != null) { 
		 ops.add(ContentProviderOperation 
				 .newInsert(ContactsContract.Data.CONTENT_URI) 
				 .withValueBackReference( 
				 ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 
				 rawContactInsertIndex) 
				 .withValue( 
				 ContactsContract.Data.MIMETYPE, 
				 ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) 
				 .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, 
				 MobileNumber) 
				 .withValue( 
				 ContactsContract.CommonDataKinds.Phone.TYPE, 
				 ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) 
				 .build()); 
		 } 
		
		try { 
			// applyBatch declares RemoteException and OperationApplicationException; either one,
			// or any runtime exception, lands in the catch below.
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops); 
			is_contact_added = true;
			Toast.makeText(getApplicationContext(),"Contact added Successfully", Toast.LENGTH_SHORT).show(); 
			finish();
		        } 
		catch (Exception e) 
		{
			// Any failure is only logged and shown as a toast; is_contact_added stays false.
			e.printStackTrace(); 
			Toast.makeText(getApplicationContext(),"Exception: " + e.getMessage(), Toast.LENGTH_SHORT).show(); 
		} 
	}
	
	
}
