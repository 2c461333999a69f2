/*
 * ListActivity showing two customer-service rows: an email entry and a line giving the service
 * number. onCreate fills moreList with one map per row, holding the label and a drawable resource
 * id, and onResume binds those two keys to each row's text and image views through
 * MoreListAdapter. Tapping the first row opens an email composer whose subject carries the SIP
 * user name of the account with database id 1 and whose recipient comes from the "email"
 * preference. Tapping the second row does nothing. Back presses are passed to the parent activity.
 */
package com.meldarix.app.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldarix.app.R;
import com.meldarix.app.api.SipProfile;
import com.meldarix.app.db.DBProvider;
import com.meldarix.app.utils.PreferencesProviderWrapper;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomerService extends ListActivity {

	static final String TAG_nameView = "nameView";
	static final String TAG_typeView = "typeView";
	
	static final String TAG_dataView = "dataView";
	ArrayList<HashMap<String, String>> moreList = new ArrayList<HashMap<String, String>>();
	
	ListView lv ;
	PreferencesProviderWrapper prefProviderWrapper;
	SipProfile account;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		((TextView)findViewById(R.id.contactsheader)).setText("Customer Services");
		((TextView)findViewById(R.id.contactsheader_new)).setVisibility(View.VISIBLE);
		prefProviderWrapper = new PreferencesProviderWrapper(getApplicationContext());
		
		
		// Loaded once here; the email click reads its user name later.
		account = SipProfile.getProfileFromDbId(this, 1, DBProvider.ACCOUNT_FULL_PROJECTION);
		
		moreList.clear();
		lv = getListView();
		
		HashMap<String, String> row = new HashMap<String, String>();
		row.put(TAG_nameView, "Email customer services");
		// The map holds only strings, so the drawable id is stored as its decimal text for the
		// adapter to read back.
		row.put(TAG_typeView, Integer.toString(R.drawable.ic_launcher_phone));
		moreList.add(row);
		
		row = new HashMap<String, String>();
		row.put(TAG_nameView, "For customer service call 121");
		row.put(TAG_typeView, Integer.toString(R.drawable.ic_launcher_phone));
		moreList.add(row);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(
				AdapterView<?> parent, View view, int position, long id) 
			{
				switch (position) {
				case 0:
					// Opens a mail composer addressed to the support address.
					String user = account.getSipUserName();
					String email = prefProviderWrapper.getPreferenceStringValue("email","");
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, "U2Call Android Feedback from : "+user);
					sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
					// The message/rfc822 type limits the handlers offered to apps that accept
					// email messages.
					sendIntent.setType("message/rfc822");
					sendIntent.putExtra(Intent.EXTRA_TEXT,"");
					startActivityForResult(sendIntent, 1 );
					break;
										
				default:
					break;
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		// The adapter is rebuilt from moreList on every resume.
		ListAdapter listadapter = new MoreListAdapter(
				getApplicationContext(),
				moreList, 
				R.layout.more_lay,
				new String[] { TAG_nameView,TAG_typeView }, 
				new int[] { R.id.txt_moree,R.id.more_image });
		setListAdapter(listadapter);
		super.onResume();
	}
	
	public void onBackPressed() {
		
          {
          super.getParent().onBackPressed();
          } 
    }
}
