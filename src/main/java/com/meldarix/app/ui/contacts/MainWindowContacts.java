/*
 * Shows two switchable contact lists with letter side indexes and a search box that filters
 * whichever list is active. The first holds roster entries for numbers stored in
 * ContactVoipDatabase; the second holds device contacts that have a phone number. onCreate
 * registers a device-contacts observer and a roster observer, prepares the XMPP service intent,
 * connection and callback, and builds the views. onResume binds the service and reloads the list
 * chosen by the load_u2call_contact and load_phone_contact preferences. GetContacts posts
 * normalized device numbers to the API and stores the numbers it returns; ListviewUpdate then
 * marks matching phone rows, requests roster additions and rebuilds the roster list.
 */
package com.meldarix.app.ui.contacts;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.SingleLineTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nullwire.trace.ExceptionHandler;
import com.meldarix.app.Iconstants.DataParsing;
import com.meldarix.app.R;
import com.meldarix.app.ServiceHandler;
import com.meldarix.app.api.SipProfile;
import com.meldarix.app.db.ContactVoipDatabase;
import com.meldarix.app.db.DBProvider;
import com.meldarix.app.ui.ContactDetails;
import com.meldarix.app.ui.HomeSIP;
import com.meldarix.app.utils.PreferencesProviderWrapper;
import com.telvalin.xmpp.client.IXMPPRosterCallback;
import com.telvalin.xmpp.client.XMPPApplication;
import com.telvalin.xmpp.client.XMPPRosterServiceAdapter;
import com.telvalin.xmpp.client.chat.ChatWindow;
import com.telvalin.xmpp.client.data.ChatProvider;
import com.telvalin.xmpp.client.data.RosterProvider;
import com.telvalin.xmpp.client.data.XMPPConfiguration;
import com.telvalin.xmpp.client.preferences.AccountPrefs;
import com.telvalin.xmpp.client.service.IXMPPRosterService;
import com.telvalin.xmpp.client.service.XMPPService;
import com.telvalin.xmpp.client.util.ConnectionState;
import com.telvalin.xmpp.client.util.StatusMode;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contacts screen with two lists: the u2call roster contacts and the phone
 * contacts.
 */

public class MainWindowContacts extends Activity {
	private static final String TAG = "XMPP.MainWindow";

	/**
	 * Static flag read by GetContacts. It is true only when the refresh button starts the task,
	 * which makes onPreExecute show the progress dialog and makes doInBackground skip recording
	 * native numbers. doInBackground sets it back to false on either path.
	 */
	private static boolean isrefresh;
	/**
	 * Null until onServiceConnected wraps the bound binder. isConnected and isConnecting treat
	 * null as not connected, while the dialog callbacks and toggleConnection call it directly.
	 */
	private XMPPRosterServiceAdapter serviceAdapter;
	/**
	 * Built by createUICallback in onCreate, before any bind, so onServiceConnected always
	 * registers a non-null callback. onPause unregisters it before unbinding.
	 */
	private IXMPPRosterCallback.Stub rosterCallback;
	private ServiceConnection xmppServiceConnection;
	/**
	 * Created during field initialization on the thread that constructs the activity, so runnables
	 * posted here by the roster callback and RosterObserver run on the UI thread.
	 */
	private Handler mainHandler = new Handler();
	private TextView mConnectingText;
	/**
	 * Created and shown only for a refresh, in GetContacts.onPreExecute.
	 * ListviewUpdate.onPostExecute dismisses it and uses its showing state to decide whether to
	 * toast completion.
	 */
	public ProgressDialog pDialogcontacts;
	/**
	 * Correlated subquery that counts every roster row in the same group as the outer row. The
	 * outer query must be aliased main_result.
	 */
	private static final String countMembers = "SELECT COUNT()"
			+ " FROM roster inner_query"
			+ " WHERE inner_query.roster_group = main_result.roster_group";

	/**
	 * SQL condition matching rows whose status_mode is not the offline ordinal, so the StatusMode
	 * order must stay in step with the stored values.
	 */
	private static final String OFFLINE_EXCLUSION = "status_mode"
			+ " != "
			+ StatusMode.offline.ordinal();
	/**
	 * Same count as countMembers, restricted to rows that pass OFFLINE_EXCLUSION.
	 */
	private static final String countAvailableMembers = "SELECT COUNT()"
			+ " FROM roster inner_query"
			+ " WHERE inner_query.roster_group = main_result.roster_group"
			+ " AND inner_query." + OFFLINE_EXCLUSION;
	private static final String[] GROUPS_QUERY = new String[] { "_id",
			"roster_group" };
	/**
	 * The members column joins the two counts as available/total. A group with seven rows, three
	 * of them not offline, yields 3/7.
	 */
	private static final String[] GROUPS_QUERY_COUNTED = new String[] {
			"_id", "roster_group",
			"(" + countAvailableMembers + ")" + " || '/'" + " || ("
					+ countMembers + ") AS " + "members" };
	/**
	 * Paired by index with GROUPS_TO: roster_group goes to groupname and members goes to members.
	 * Both arrays must keep the same length and order.
	 */
	private static final String[] GROUPS_FROM = new String[] { "roster_group",
			"members" };
	private static final int[] GROUPS_TO = new int[] { R.id.groupname,
			R.id.members };
	/**
	 * Column set for getRosterContacts, which reads only jid and alias from it.
	 */
	private static final String[] ROSTER_QUERY = new String[] {
			"_id", "jid", "alias",
			"status_mode", "status_message" };

	/**
	 * Handles taps on phone-contact rows by reading the name and id from the row's own views. It
	 * therefore works the same on filtered lists, where position does not index contactList.
	 */
	private final AdapterView.OnItemClickListener mOnItemListViewClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			try {

				String str_name = ((TextView) view
						.findViewById(R.id.row_title)).getText().toString()
						.trim();
				String str_id = ((TextView) view.findViewById(R.id.row_id))
						.getText().toString().trim();
				// Clearing both flags makes the next onResume skip reloading either list; it only
				// sets load_phone_contact back to true. The lists keep their current content when
				// the user returns from ContactDetails.
				mPrefernce.setPreferenceBooleanValue("load_u2call_contact",
						false);
				mPrefernce
						.setPreferenceBooleanValue("load_phone_contact", false);

				Intent contact_details = new Intent(MainWindowContacts.this,
						ContactDetails.class);
				contact_details.putExtra("contact_name", str_name);
				contact_details.putExtra("contact_id", str_id);
				startActivity(contact_details);
			} catch (Exception e) {
			}

		}
	};

	/**
	 * Handles taps on roster rows. contact_id holds the id that load_u2call parsed from the alias,
	 * or 0 when the alias carries none.
	 */
	private final AdapterView.OnItemClickListener mOnItemListViewClickListener_u2call = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			try {

				String str_name = ((TextView) view
						.findViewById(R.id.roster_screenname_contact))
						.getText().toString().trim();
				String str_id = ((TextView) view
						.findViewById(R.id.contact_id)).getText().toString()
						.trim();

				// Same flag reset as the phone-list listener, so the roster list is not rebuilt on
				// return either.
				mPrefernce.setPreferenceBooleanValue("load_u2call_contact",
						false);
				mPrefernce
						.setPreferenceBooleanValue("load_phone_contact", false);

				Intent contact_details = new Intent(MainWindowContacts.this,
						ContactDetails.class);
				contact_details.putExtra("contact_name", str_name);
				contact_details.putExtra("contact_id", str_id);
				startActivity(contact_details);
			} catch (Exception e) {
			}

		}
	};

	/**
	 * Returns true when every character is a digit or one of + * # - and space. It returns false
	 * at the first other character, and an empty string counts as valid. For example 12-34 passes,
	 * while 12a4 fails at the a.
	 */
	private static boolean isValidPhNo(String destaddr) {
		boolean valid = true;

		for (int i = 0, ph_length = destaddr.length(); i < ph_length; i++) {
			// 48 to 57 is the ASCII range of the digits 0 to 9.
			if (destaddr.charAt(i) < 48 || destaddr.charAt(i) > 57) {

				if (destaddr.charAt(i) == '+' || destaddr.charAt(i) == '*'
						|| destaddr.charAt(i) == '#'
						|| destaddr.charAt(i) == '-'
						|| destaddr.charAt(i) == ' ') {
					valid = true;
				} else {
					valid = false;
					break;
				}
			} else {
				valid = true;
			}
		}
		return valid;
	}

	/**
	 * Theme name captured in onCreate. onResume compares it with the current config to detect a
	 * theme change and restart.
	 */
	private String mTheme;
	// Reloads the u2call list when the roster changes
	private ContentObserver mRosterObserver = new RosterObserver();

	/**
	 * Group expansion states that storeExpandedState writes to preferences under expanded_ plus
	 * the group name.
	 */
	private HashMap<String, Boolean> mGroupsExpanded = new HashMap<String, Boolean>();
	/**
	 * Created in onResume, or lazily by load_u2call, and read by the button handlers, the filters
	 * and RosterObserver. mPrefernce is a second wrapper over the application context, created
	 * earlier in setupContenView.
	 */
	private PreferencesProviderWrapper mPrefs;
	private XMPPConfiguration mConfig;
	PreferencesProviderWrapper mPrefernce;
	ListAdapter U2call_adapter;
	private Intent xmppServiceIntent;
	/**
	 * Copy of PHONE_ARY held by the phone adapter, MyFilter and populateSideview. A later load()
	 * that reassigns PHONE_ARY does not change the list an adapter is showing.
	 */
	private ArrayList<String> PHONE_CONTACTS;
	/**
	 * Display names rebuilt by load(), in the same order as contactList.
	 */
	public ArrayList<String> PHONE_ARY;
	/**
	 * Display names rebuilt by load_u2call(), in the same order as contactList_u2call.
	 */
	public ArrayList<String> U2CALL_ARY;
	private SectionListView listView;
	private SectionListViewU2call listView_u2call;
	private SectionListAdapter sectionAdapter;
	private SectionListAdapter_U2call sectionAdapterU2call;
	ArrayList<HashMap<String, String>> messageList = new ArrayList<HashMap<String, String>>();
	private StandardArrayAdapter_U2call arrayAdapter_u2call;
	private StandardArrayAdapter arrayAdapter;
	private Button btn_u2call_contacts, btn_phone_contacts;
	LinearLayout sideIndex, sideIndex_U2Call;
	private ProgressBar pbar;
	/**
	 * Static so the adapters and filters can read the current query. Non-empty text switches
	 * getView from direct indexing to lookup by name.
	 */
	public static EditText search;
	ImageView add_contact;
	/**
	 * Each entry is {letter, list position} for one side-index letter. populateSideview builds it
	 * and displayListItem reads it; sideIndexList_U2call plays the same role for the roster list.
	 */
	private ArrayList<Object[]> sideIndexList = new ArrayList<Object[]>();
	private ArrayList<Object[]> sideIndexList_U2call = new ArrayList<Object[]>();
	/**
	 * Shared by both side indexes. sideIndexHeight is the pixel height assumed for the index, and
	 * sideIndexSize is the letter count from whichever populate method ran last.
	 */
	private int sideIndexHeight, sideIndexSize;
	SipProfile account;
	String phoneNo, contactName, contactId;
	/**
	 * Static database helper created in setupContenView; showResponse recreates it when it is
	 * null.
	 */
	private static ContactVoipDatabase data_contacts;
	ArrayList<String> phids = new ArrayList<String>();
	/**
	 * Stored numbers assigned by UpdateDBContacts. UpdateDBContactsAfterRefresh clears it before
	 * reassigning it, so it must already hold a list by then.
	 */
	public static ArrayList<String> dbphnos;
	/**
	 * Phone rows, as maps of nameView to display name, numberView to contact _ID, and imagevisible
	 * to true or false.
	 */
	private ArrayList<HashMap<String, String>> contactList = new ArrayList<HashMap<String, String>>();
	/**
	 * Roster rows, as maps of numberView to display name, contactIdView to the contact id taken
	 * from the alias, and smsView to the status_mode value as a string.
	 */
	private ArrayList<HashMap<String, String>> contactList_u2call = new ArrayList<HashMap<String, String>>();
	private static final String TAG_contactIdView = "contactIdView";
	private static final String TAG_nameView = "nameView";
	private static final String TAG_numberView = "numberView";
	/**
	 * Same key string as TAG_numberView. It is only used in contactList_u2call maps, so the two
	 * keys never meet in one map.
	 */
	private static final String TAG_u2callnumberView = "numberView";
	private static final String TAG_imvisible = "imagevisible";
	private static final String TAG_statusTypeView = "smsView";
	ArrayList<String> db_Phone_num;
	FrameLayout fl_listView, fl_phone_contacts, fl_u2call_contacts,
			frameLayout_u2call;
	String lookupID, hasPhone;
	/**
	 * Request code for the system insert-contact screen, handled in onActivityResult.
	 */
	private static final int SAVE_CALL = 1;
	private ArrayList<String> U2CALL_CONTACTS;
	ArrayList<String> contactPhoneList = new ArrayList<String>();
	MyContentObserver contentObserver;

	/**
	 * mConfig and the theme must be set before super.onCreate so the layout inflated in
	 * setupContenView uses that theme. registerXMPPService and createUICallback run here so the
	 * bind in onResume has an intent, a connection and a callback ready. setupContenView creates
	 * mPrefernce, which onResume reads.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, getString(R.string.build_version));

		mConfig = XMPPApplication.getConfig(this);
		mTheme = mConfig.theme;
		setTheme(mConfig.getTheme());
		super.onCreate(savedInstanceState);

		registerCrashReporter();

		// Loads the account with database id 1 into account.
		account = SipProfile.getProfileFromDbId(this, 1L,
				DBProvider.ACCOUNT_FULL_PROJECTION);

		showFirstStartUpDialogIfPrefsEmpty();

		// Observes ContactsContract contacts and all descendant URIs through the application
		// context. onDestroy unregisters it through the same resolver.
		contentObserver = new MyContentObserver();
		getApplicationContext()
				.getContentResolver()
				.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
						contentObserver);

		// Roster changes go to RosterObserver, which delivers them on mainHandler.
		getContentResolver().registerContentObserver(RosterProvider.CONTENT_URI, true,
						mRosterObserver);
		registerXMPPService();
		createUICallback();

		setupContenView();
		registerListAdapter();
	}

	/**
	 * Unregisters both observers, so they stop starting tasks or reloads after the activity is
	 * gone.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(mRosterObserver);
		if (contentObserver != null) {
			getApplicationContext().getContentResolver().unregisterContentObserver(contentObserver);
		}
	}

	/**
	 * Only SAVE_CALL is handled. When reg_status is Registered, GetContacts runs without a
	 * progress dialog to pick up the new contact; other request codes only reach the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("codecode : " + resultCode + "    " + requestCode);
		switch (requestCode) {
		case SAVE_CALL:
			try {
				String regstatus = mPrefernce.getPreferenceStringValue(
						"reg_status", "null");
				if (regstatus.equals("Registered")) {
					isrefresh = false;
					new GetContacts().execute();
				}
			} catch (Exception localException) {
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Shows the offline icon while not authenticated, while connecting, or when the configured
	 * status mode does not parse. Otherwise it shows the icon of the configured mode.
	 */
	public int getStatusActionIcon() {
		boolean showOffline = !isConnected() || isConnecting()
				|| getStatusMode() == null;
		return showOffline ? StatusMode.offline.getDrawableId()
				: getStatusMode().getDrawableId();
	}

	/**
	 * Looks up every view, creates mPrefernce and the database helper, and wires each click
	 * listener. It must run before onResume, which reads these fields.
	 */
	void setupContenView() {
		setContentView(R.layout.contactsmain);

		mConnectingText = (TextView) findViewById(R.id.error_view);
		add_contact = (ImageView) findViewById(R.id.img_add_contact);
		search = (EditText) findViewById(R.id.search_query);
		fl_phone_contacts = (FrameLayout) findViewById(R.id.fl_phone_contacts);
		fl_u2call_contacts = (FrameLayout) findViewById(R.id.fl_u2call_contacts);
		listView = (SectionListView) findViewById(R.id.section_list_view);
		listView_u2call = (SectionListViewU2call) findViewById(R.id.section_list_view_u2call);
		sideIndex = (LinearLayout) findViewById(R.id.list_index);
		sideIndex_U2Call = (LinearLayout) findViewById(R.id.list_index_u2call);
		pbar = (ProgressBar) findViewById(R.id.progress_bar);
		phids.clear();
		fl_listView = (FrameLayout) findViewById(R.id.listView);
		frameLayout_u2call = (FrameLayout) findViewById(R.id.frameLayout_u2call);
		mPrefernce = new PreferencesProviderWrapper(getApplicationContext());
		data_contacts = new ContactVoipDatabase(MainWindowContacts.this);
		// Holds the stored numbers as read at startup; the loaders read fresh copies from the
		// database instead.
		db_Phone_num = data_contacts.getDBPhoneRecords();

		add_contact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the system insert-contact screen with an empty phone extra. The result
				// comes back to onActivityResult as SAVE_CALL.
				Intent in = new Intent(Intent.ACTION_INSERT);
				in.setType("vnd.android.cursor.dir/contact");
				in.putExtra(ContactsContract.Intents.Insert.PHONE, "");
				startActivityForResult(in, MainWindowContacts.SAVE_CALL);
			}
		});

		ImageButton contactrefresbtn = (ImageButton) findViewById(R.id.contactrefreshid);
		contactrefresbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The refresh runs only when reg_status is Registered; otherwise a toast asks the
				// user to register.
				String regstatus = mPrefernce.getPreferenceStringValue(
						"reg_status", "null");
				if (regstatus.equals("Registered")) {
					// Marks this run as a refresh, so GetContacts shows a progress dialog and
					// skips recording native numbers.
					isrefresh = true;
					new GetContacts().execute();

				} else {
					Toast.makeText(getApplicationContext(), "Please Register",
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		btn_u2call_contacts = (Button) findViewById(R.id.btn_im);
		btn_phone_contacts = (Button) findViewById(R.id.btn_sms);

		listView.setOnItemClickListener(mOnItemListViewClickListener);
		listView_u2call
				.setOnItemClickListener(mOnItemListViewClickListener_u2call);

		// Switches to the roster list. It stores the mode flags through mPrefs, which onResume has
		// created by the time a button can be tapped. It disables this button so it cannot reload
		// itself, then rebuilds the list and the side index.
		btn_u2call_contacts.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPrefs.setPreferenceBooleanValue("load_u2call_contact", true);
				mPrefs.setPreferenceBooleanValue("load_phone_contact", false);
				btn_u2call_contacts.setClickable(false);
				btn_phone_contacts.setClickable(true);
				frameLayout_u2call.setVisibility(View.VISIBLE);
				listView_u2call.setVisibility(View.VISIBLE);
				fl_phone_contacts.setVisibility(View.GONE);
				fl_u2call_contacts.setVisibility(View.VISIBLE);

				// load_u2call reassigns U2CALL_ARY, so the list is non-null for the size check
				// below.
				load_u2call();
				sideIndex_U2Call.setOnTouchListener(new Indextouch_U2Call());
				if (U2CALL_ARY.size() > 0) {

					// The adapter works on this copy. RosterObserver later refills the copy in
					// place, so the same adapter sees new rows.
					U2CALL_CONTACTS = new ArrayList<String>(U2CALL_ARY);
					arrayAdapter_u2call = new StandardArrayAdapter_U2call(
							U2CALL_CONTACTS);
					sectionAdapterU2call = new SectionListAdapter_U2call(
							MainWindowContacts.this.getApplicationContext(),
							MainWindowContacts.this.getLayoutInflater(),
							arrayAdapter_u2call);

					// An empty section adapter keeps the list visible but removes the side index
					// letters.
					if (sectionAdapterU2call.getCount() > 0) {
						listView_u2call.setAdapter(sectionAdapterU2call);
						listView_u2call.setVisibility(View.VISIBLE);
					} else {

						listView_u2call.setVisibility(View.VISIBLE);
						sideIndex_U2Call.setVisibility(View.GONE);
						sideIndex_U2Call.removeAllViews();
					}

					populateSideview_U2Call();
					sideIndex_U2Call.setOnTouchListener(new Indextouch_U2Call());
				} else {
					listView_u2call.setVisibility(View.GONE);
					sideIndex_U2Call.setVisibility(View.GONE);
					sideIndex_U2Call.removeAllViews();
				}

				// Clearing the search text also triggers filterTextWatcher, which rebuilds the
				// adapter for the active mode.
				search.setText("");

				// The pressed background and white text mark the active tab; the other tab gets
				// the normal look.
				btn_phone_contacts
						.setBackgroundResource(R.drawable.customshape_right_straight_normal);
				btn_phone_contacts.setTextColor(getResources().getColor(
						R.color.text_color2));
				btn_u2call_contacts
						.setBackgroundResource(R.drawable.customshape_left_straight_pressed);
				btn_u2call_contacts.setTextColor(getResources().getColor(
						R.color.white));

			}
		});

		// Switches to the phone list the same way. The flags are written first so
		// filterTextWatcher and the filters see phone mode; then load() runs and the adapters are
		// built over a copy of PHONE_ARY.
		btn_phone_contacts.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btn_phone_contacts.setClickable(false);
				btn_u2call_contacts.setClickable(true);
				mPrefs.setPreferenceBooleanValue("load_phone_contact", true);
				mPrefs.setPreferenceBooleanValue("load_u2call_contact", false);

				listView_u2call.setVisibility(View.GONE);

				fl_phone_contacts.setVisibility(View.VISIBLE);
				fl_u2call_contacts.setVisibility(View.GONE);

				load();

				sideIndex.setOnTouchListener(new Indextouch());
				search.addTextChangedListener(filterTextWatcher);
				if (PHONE_ARY.size() > 0) {
					PHONE_CONTACTS = new ArrayList<String>(PHONE_ARY);
					arrayAdapter = new StandardArrayAdapter(PHONE_CONTACTS);
					sectionAdapter = new SectionListAdapter(
							MainWindowContacts.this.getApplicationContext(),
							MainWindowContacts.this.getLayoutInflater(),
							arrayAdapter);
					// With no rows, the list frame and side index are hidden instead of showing an
					// empty list.
					if (sectionAdapter.getCount() > 0) {
						listView.setAdapter(sectionAdapter);
						listView.setVisibility(View.VISIBLE);
						fl_listView.setVisibility(View.VISIBLE);
					} else {

						listView.setVisibility(View.GONE);
						fl_listView.setVisibility(View.GONE);
						sideIndex.setVisibility(View.GONE);
						sideIndex.removeAllViews();
					}
					// The roster frame stays visible after the roster path, so it is hidden here
					// explicitly.
					frameLayout_u2call.setVisibility(View.GONE);
					populateSideview();
					sideIndex.setOnTouchListener(new Indextouch());
				} else {
					listView.setVisibility(View.GONE);
					fl_listView.setVisibility(View.GONE);
					sideIndex.setVisibility(View.GONE);
					sideIndex.removeAllViews();
				}

				search.setText("");

				btn_phone_contacts
						.setBackgroundResource(R.drawable.customshape_right_straight_pressed);
				btn_phone_contacts.setTextColor(getResources().getColor(
						android.R.color.white));
				btn_u2call_contacts
						.setBackgroundResource(R.drawable.customshape_left_straight_normal);
				btn_u2call_contacts.setTextColor(getResources().getColor(
						R.color.text_color2));
			}
		});
	}

	/**
	 * Refilters on each edit, from both onTextChanged and afterTextChanged, unless isContact is
	 * set. It builds a throwaway adapter over the active list only to get a filter. The filter
	 * reads the search box itself, and its publishResults installs fresh adapters on the list. The
	 * mode test defaults to the roster list when the flag is unset.
	 */
	private TextWatcher filterTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
			if (!mPrefernce.getPreferenceBooleanValue("isContact",
							false)) {
				if (mPrefs.getPreferenceBooleanValue("load_u2call_contact",
						true)) {
					// This adapter is never attached; MyFilter_U2Call.publishResults creates the
					// one that is shown.
					StandardArrayAdapter_U2call u2callAdapter = new StandardArrayAdapter_U2call(
							U2CALL_CONTACTS);
					u2callAdapter.getFilter().filter(s.toString());
					u2callAdapter.notifyDataSetChanged();
				} else {
					StandardArrayAdapter phoneAdapter = new StandardArrayAdapter(
							PHONE_CONTACTS);
					phoneAdapter.getFilter().filter(s.toString());
					phoneAdapter.notifyDataSetChanged();
				}
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// Does the same work as afterTextChanged, so one edit filters twice with the same text.
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (!mPrefernce.getPreferenceBooleanValue("isContact",
							false)) {
				if (mPrefs.getPreferenceBooleanValue("load_u2call_contact",
						true)) {
					StandardArrayAdapter_U2call u2callAdapter = new StandardArrayAdapter_U2call(
							U2CALL_CONTACTS);
					u2callAdapter.getFilter().filter(s.toString());
					u2callAdapter.notifyDataSetChanged();
				} else {
					StandardArrayAdapter phoneAdapter = new StandardArrayAdapter(
							PHONE_CONTACTS);

					phoneAdapter.getFilter().filter(s.toString());
					phoneAdapter.notifyDataSetChanged();
				}

			}
		}
	};

	/**
	 * Keeps the latest intent so that handleSendIntent in onResume and handleJabberIntent after
	 * binding see it.
	 */
	@Override
	protected void onNewIntent(Intent i) {
		setIntent(i);
	}

	/**
	 * Unregisters the roster callback before unbinding, because the binder is unusable afterwards.
	 * The null check covers a pause that comes before the service connected.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (null != serviceAdapter) {
			serviceAdapter.unregisterUICallback(rosterCallback);
		}
		XMPPApplication.getApp(this).mMTM.unbindDisplayActivity(this);
		unbindXMPPService();
		storeExpandedState();
	}

	/**
	 * Reloads the active list each time the activity comes back. Order matters here: the service
	 * is bound before the mode test, mPrefs is recreated before it is read, and isContact is reset
	 * so the search watcher filters again.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// A theme change since onCreate restarts through HomeSIP with CLEAR_TOP and finishes this
		// activity. The rest of this method still runs in this pass.
		if (!mConfig.theme.equals(mTheme)) {
			Intent restartIntent = new Intent(this, HomeSIP.class);
			restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(restartIntent);
			finish();
		}

		displayOwnStatus();
		// Binding is asynchronous. onServiceConnected later registers rosterCallback and handles a
		// pending jabber intent.
		bindXMPPService();

		XMPPApplication.getApp(this).mMTM.bindDisplayActivity(this);
		handleSendIntent();

		mPrefs = new PreferencesProviderWrapper(getApplicationContext());
		mPrefernce.setPreferenceBooleanValue("isContact", false);

		// The roster list is the default when the preference has never been written.
		if (mPrefs.getPreferenceBooleanValue("load_u2call_contact", true)) {

			frameLayout_u2call.setVisibility(View.VISIBLE);
			listView_u2call.setVisibility(View.VISIBLE);
			fl_phone_contacts.setVisibility(View.GONE);
			fl_listView.setVisibility(View.GONE);
			fl_u2call_contacts.setVisibility(View.VISIBLE);

			// load_u2call must run before the size check, because it reassigns U2CALL_ARY.
			load_u2call();
			sideIndex_U2Call.setOnTouchListener(new Indextouch_U2Call());
			search.addTextChangedListener(filterTextWatcher);

			if (U2CALL_ARY.size() > 0) {

				U2CALL_CONTACTS = new ArrayList<String>(U2CALL_ARY);
				arrayAdapter_u2call = new StandardArrayAdapter_U2call(
						U2CALL_CONTACTS);
				sectionAdapterU2call = new SectionListAdapter_U2call(
						MainWindowContacts.this.getApplicationContext(),
						MainWindowContacts.this.getLayoutInflater(),
						arrayAdapter_u2call);

				if (sectionAdapterU2call.getCount() > 0) {
					listView_u2call.setAdapter(sectionAdapterU2call);
					listView_u2call.setVisibility(View.VISIBLE);
					sideIndex_U2Call.setVisibility(View.VISIBLE);

				} else {
					listView_u2call.setVisibility(View.GONE);
					sideIndex_U2Call.setVisibility(View.GONE);
					sideIndex_U2Call.removeAllViews();

				}

				populateSideview_U2Call();
				sideIndex_U2Call.setOnTouchListener(new Indextouch_U2Call());

			} else {
				listView_u2call.setVisibility(View.GONE);
				sideIndex_U2Call.setVisibility(View.GONE);
				sideIndex_U2Call.removeAllViews();

			}

			search.setText("");

			btn_u2call_contacts.setClickable(false);
			btn_phone_contacts.setClickable(true);
			btn_phone_contacts
					.setBackgroundResource(R.drawable.customshape_right_straight_normal);
			btn_phone_contacts.setTextColor(getResources().getColor(
					R.color.text_color2));
			btn_u2call_contacts
					.setBackgroundResource(R.drawable.customshape_left_straight_pressed);
			btn_u2call_contacts.setTextColor(getResources().getColor(
					R.color.white));
		} else if (mPrefs.getPreferenceBooleanValue("load_phone_contact", true)) {

			btn_phone_contacts.setClickable(false);
			btn_u2call_contacts.setClickable(true);

			btn_u2call_contacts
					.setBackgroundResource(R.drawable.customshape_left_straight_normal);
			btn_u2call_contacts.setTextColor(getResources().getColor(
					R.color.text_color2));
			btn_phone_contacts
					.setBackgroundResource(R.drawable.customshape_right_straight_pressed);
			btn_phone_contacts.setTextColor(getResources().getColor(
					android.R.color.white));

			listView_u2call.setVisibility(View.GONE);
			frameLayout_u2call.setVisibility(View.GONE);
			fl_phone_contacts.setVisibility(View.VISIBLE);
			fl_u2call_contacts.setVisibility(View.GONE);

			load();

			sideIndex.setOnTouchListener(new Indextouch());
			search.addTextChangedListener(filterTextWatcher);

			// GetContacts runs on every resume in phone mode while reg_status is Registered. Its
			// ListviewUpdate then refreshes the marks and the roster list.
			if (!mPrefernce
					.getPreferenceBooleanValue("isContact", false)) {
				String regstatus = mPrefernce.getPreferenceStringValue(
						"reg_status", "null");
				if (regstatus.equals("Registered")) {
					isrefresh = false;
					new GetContacts().execute();
				}
			}

			// load() above reassigned PHONE_ARY, so the list is non-null even when the contacts
			// query failed.
			if (PHONE_ARY.size() > 0) {
				PHONE_CONTACTS = new ArrayList<String>(PHONE_ARY);
				arrayAdapter = new StandardArrayAdapter(PHONE_CONTACTS);
				sectionAdapter = new SectionListAdapter(
						MainWindowContacts.this.getApplicationContext(),
						MainWindowContacts.this.getLayoutInflater(),
						arrayAdapter);
				if (sectionAdapter.getCount() > 0) {
					listView.setAdapter(sectionAdapter);
					listView.setVisibility(View.VISIBLE);
					fl_listView.setVisibility(View.VISIBLE);
					sideIndex.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.GONE);
					fl_listView.setVisibility(View.GONE);
					sideIndex.setVisibility(View.GONE);
					sideIndex.removeAllViews();

				}

				populateSideview();
				sideIndex.setOnTouchListener(new Indextouch());
			} else {
				listView.setVisibility(View.GONE);
				fl_listView.setVisibility(View.GONE);
				sideIndex.setVisibility(View.GONE);
				sideIndex.removeAllViews();

			}

			search.setText("");

		} else {

			mPrefs.setPreferenceBooleanValue("load_phone_contact", true);

		}
	}

	@Override
	public void onBackPressed() {
		// Delegates to the hosting parent activity when this activity is embedded in one;
		// launched on its own, back closes it.
		if (getParent() != null) {
			getParent().onBackPressed();
		} else {
			super.onBackPressed();
		}

	}

	/**
	 * For ACTION_SEND, the screen only shows a toast and a title asking the user to pick a
	 * contact.
	 */
	public void handleSendIntent() {
		Intent intent = getIntent();
		String action = intent.getAction();

		if (action != null && action.equals(Intent.ACTION_SEND)) {

			showToastNotification(R.string.chooseContact);
			setTitle(R.string.chooseContact);
		}
	}

	/**
	 * Runs from onServiceConnected. For ACTION_SENDTO with a data URI whose host is jabber, the
	 * first path segment is taken as the JID and matched against the roster, ignoring case. A
	 * match opens that chat and finishes. Without a match, addToRosterDialog only checks
	 * authentication, and the activity finishes when that check fails.
	 */
	public void handleJabberIntent() {

		Intent intent = getIntent();
		String action = intent.getAction();
		Uri uri = intent.getData();

		if ((action != null) && (action.equals(Intent.ACTION_SENDTO))
				&& (uri != null) && uri.getHost().equals("jabber")) {

			String jid = uri.getPathSegments().get(0);
			Log.d(TAG, "handleJabberIntent: " + jid);

			List<String[]> contacts = getRosterContacts();

			boolean found = false;
			for (String[] c : contacts) {
				if (jid.equalsIgnoreCase(c[0])) {
					found = true;
					startChatActivity(c[0], c[1], null);
					finish();
					break;
				}
			}

			if (!found) {
				if (!addToRosterDialog(jid)) {
					finish();
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged");
	}

	/**
	 * Connected means a service adapter exists and reports that it is authenticated.
	 */
	private boolean isConnected() {
		return serviceAdapter != null && serviceAdapter.isAuthenticated();
	}

	private boolean isConnecting() {
		return serviceAdapter != null
				&& serviceAdapter.getConnectionState() == ConnectionState.CONNECTING;
	}

	public void updateRoster() {
	}

	/**
	 * Marks as read every unread message from the given JID that was received rather than sent
	 * (from_me = 0).
	 */
	void doMarkAllAsRead(String JID) {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		getContentResolver().update(ChatProvider.CONTENT_URI, values,
				"jid = ? AND from_me = 0 AND read = 0",
				new String[] { JID });
	}

	/**
	 * Deletes every chat row for the JID, both sent and received.
	 */
	void removeChatHistory(String JID) {
		getContentResolver().delete(ChatProvider.CONTENT_URI,
				"jid" + " = ?",
				new String[] { JID });
	}

	/**
	 * Asks before deleting; only the positive button calls removeChatHistory.
	 */
	void removeChatHistoryDialog(final String JID, String userName) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.deleteChatHistory_title)
				.setMessage(
						"Are you sure, you want to delete Chat")
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								removeChatHistory(JID);
							}
						})
				.setNegativeButton(android.R.string.no, null).create().show();
	}

	/**
	 * Confirms before removing the JID from the roster through serviceAdapter, which must be bound
	 * when the user confirms.
	 */
	void removeRosterItemDialog(final String JID, String userName) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.deleteRosterItem_title)
				.setMessage(getString(R.string.deleteRosterItem_text, userName,
						JID))
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								serviceAdapter.removeRosterItem(JID);
							}
						}).setNegativeButton(android.R.string.no, null).create()
				.show();
	}

	/**
	 * Returns false and shows a toast when the service is not bound or not authenticated, and true
	 * otherwise. It shows no dialog itself.
	 */
	boolean addToRosterDialog(final String jid) {
		boolean result = true;
		if (serviceAdapter == null || !serviceAdapter.isAuthenticated()) {
			result = false;
			showToastNotification(R.string.Global_authenticate_first);
		}
		return result;
	}

	/**
	 * Answers a subscription request. Yes sends subscribed and then runs the authentication check
	 * of addToRosterDialog; no sends unsubscribed.
	 */
	void rosterAddRequestedDialog(final String jid, String message) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.subscriptionRequest_title)
				.setMessage(
						getString(R.string.subscriptionRequest_text, jid,
								message))
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								serviceAdapter.sendPresenceRequest(jid,
										"subscribed");
								addToRosterDialog(jid);
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								serviceAdapter.sendPresenceRequest(jid,
										"unsubscribed");
							}
						}).create().show();
	}

	/**
	 * Callback for editTextDialog, called with the entered text.
	 */
	abstract class EditOk {
		abstract public void ok(String result);
	}

	/**
	 * Builds a single-line text dialog prefilled with text. OK passes the value to ok only when it
	 * is non-empty, so clearing the field and pressing OK does nothing.
	 */
	void editTextDialog(int titleId, CharSequence message, String text,
			final EditOk ok) {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.edittext_dialog,
				(ViewGroup) findViewById(R.id.layout_root));
		TextView messageView = (TextView) layout.findViewById(R.id.text);
		messageView.setText(message);

		final EditText input = (EditText) layout.findViewById(R.id.editText);
		input.setTransformationMethod(SingleLineTransformationMethod
				.getInstance());
		input.setText(text);

		new AlertDialog.Builder(this).setTitle(titleId).setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String value = input.getText().toString();
						if (value.length() != 0) {
							ok.ok(value);
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).create()
				.show();
	}

	/**
	 * Prefills the current name; a non-empty new name goes to renameRosterItem.
	 */
	void renameRosterItemDialog(final String JID, String userName) {
		editTextDialog(R.string.RenameEntry_title,
				getString(R.string.RenameEntry_summ, userName, JID), userName,
				new EditOk() {
					public void ok(String result) {
						serviceAdapter.renameRosterItem(JID, result);
					}
				});
	}

	/**
	 * Renames a group through the service, using the old name as the key.
	 */
	void renameRosterGroupDialog(final String groupName) {
		editTextDialog(R.string.RenameGroup_title,
				getString(R.string.RenameGroup_summ, groupName), groupName,
				new EditOk() {
					public void ok(String result) {
						serviceAdapter.renameRosterGroup(groupName, result);
					}
				});
	}

	/**
	 * The user string becomes the intent's data URI; the message extra is added only when it is
	 * non-null.
	 */
	private void startChatActivity(String user, String userName, String message) {
		Intent chatIntent = new Intent(this, ChatWindow.class);
		Uri userNameUri = Uri.parse(user);
		chatIntent.setData(userNameUri);
		chatIntent.putExtra(ChatWindow.INTENT_EXTRA_USERNAME, userName);
		if (message != null) {
			chatIntent.putExtra(ChatWindow.INTENT_EXTRA_MESSAGE, message);
		}
		startActivity(chatIntent);
	}
	
	/**
	 * Updates the icon and title only when the menu has the item, so ids not in the menu are
	 * ignored.
	 */
	void setMenuItem(Menu menu, int itemId, int iconId, String title) {
		MenuItem item = menu.findItem(itemId);
		if (item != null)
		{
			item.setIcon(iconId);
			item.setTitle(title);
		}
	}

	/**
	 * Parses the configured status mode name. getStatusActionIcon treats a null result as offline.
	 */
	public StatusMode getStatusMode() {
		return StatusMode.fromString(mConfig.statusMode);
	}

	public void setAndSaveStatus(StatusMode statusMode, String message) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefedit = prefs.edit();

		if (statusMode != StatusMode.offline)
			prefedit.putString("status_mode", statusMode.name());

		if (!message.equals(mConfig.statusMessage)) {
			/* save status messages into history */
			List<String> smh = new ArrayList<String>(
					Arrays.asList(mConfig.statusMessageHistory));
			if (!smh.contains(message))
				smh.add(message);
			String smh_joined = TextUtils.join("\u001e", smh);
			prefedit.putString("status_message_history", smh_joined);
		}
		prefedit.putString("status_message", message);
		prefedit.commit();
		displayOwnStatus();
		boolean needToDisconnect = statusMode == StatusMode.offline
				&& isConnected();
		boolean needToConnect = false;

		// An exception while reading the connection state leaves needToConnect false.
		try {

			if (serviceAdapter != null) {
				needToConnect = statusMode != StatusMode.offline
						&& serviceAdapter.getConnectionState() == ConnectionState.OFFLINE;
			} else if (statusMode != StatusMode.offline) {
				needToConnect = true;
			}
		} catch (Exception e) {
		}

		if (needToConnect || needToDisconnect) {
			toggleConnection();
		} else if (isConnected()) {
			serviceAdapter.setStatusFromConfig();
		}

	}


	private void displayOwnStatus() {
	}

	/**
	 * Stores the showOffline preference; onServiceConnected always passes true.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setOfflinceContactsVisibility(boolean showOffline) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("showOffline", showOffline);
		editor.commit();
	}

	/**
	 * Drives the connection banner. OFFLINE shows a fixed offline text, the other non-online
	 * states show the service's own description, and ONLINE hides the banner; states not listed
	 * leave it unchanged.
	 */
	private void updateConnectionState(ConnectionState cs) {
		Log.d(TAG, "updateConnectionState: " + cs);
		displayOwnStatus();

		switch (cs) {
		case OFFLINE:
		case CONNECTING:
		case DISCONNECTING:
		case DISCONNECTED:
		case RECONNECT_NETWORK:
		case RECONNECT_DELAYED:
			// Every state other than OFFLINE reads serviceAdapter here. Both callers run only
			// after binding has set it.
			if (cs == ConnectionState.OFFLINE)
				mConnectingText.setText(R.string.conn_offline);
			else
				mConnectingText.setText(serviceAdapter
						.getConnectionStateString());
			mConnectingText.setVisibility(View.VISIBLE);
			break;

		case ONLINE:
			mConnectingText.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Puts create_account on the shared service intent before starting it. The extra stays on that
	 * intent for later starts and stops.
	 */
	public void startConnection(boolean create_account) {
		xmppServiceIntent.putExtra("create_account", create_account);
		startService(xmppServiceIntent);
	}

	/**
	 * Without a configured JID, opens account preferences instead. Otherwise it flips the
	 * connection: connected or connecting disconnects and stops the service, and any other state
	 * starts it. connstartup is saved as the new state.
	 */
	private void toggleConnection() {
		if (!mConfig.jid_configured) {
			startActivity(new Intent(this, AccountPrefs.class));
		} else {
			boolean oldState = isConnected() || isConnecting();
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			prefs.edit().putBoolean("connstartup", !oldState).commit();
			if (oldState) {
				serviceAdapter.disconnect();
				stopService(xmppServiceIntent);
			} else {
				startConnection(false);
			}

		}
	}

	/**
	 * Only builds the service intent and connection. bindXMPPService in onResume does the binding,
	 * and onServiceConnected then runs the setup below.
	 */
	private void registerXMPPService() {
		Log.i(TAG, "called startXMPPService()");
		xmppServiceIntent = new Intent(this, XMPPService.class);
		xmppServiceIntent
				.setAction("com.telvalin.xmpp.client.XMPPSERVICE");

		xmppServiceConnection = new ServiceConnection() {

			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			public void onServiceConnected(ComponentName className,
					IBinder boundService) {
				Log.i(TAG, "called onServiceConnected()");

				// The adapter is replaced on each connection. The callback is registered before
				// the state is read, so later state changes reach the UI.
				serviceAdapter = new XMPPRosterServiceAdapter(
						IXMPPRosterService.Stub.asInterface(boundService));
				serviceAdapter.registerUICallback(rosterCallback);
				Log.i(TAG,
						"getConnectionState(): "
								+ serviceAdapter.getConnectionState());
				ConnectionState cs = serviceAdapter.getConnectionState();
				updateConnectionState(cs);

				setOfflinceContactsVisibility(true);
				updateRoster();

				// When the config asks for a reconnect and the link is online, it disconnects and
				// reconnects. Otherwise, when presence must be resent and the link is
				// authenticated, the configured status is reapplied.
				if (mConfig.reconnect_required
						&& cs == ConnectionState.ONLINE) {
					serviceAdapter.disconnect();
					serviceAdapter.connect();
				} else if (mConfig.presence_required && isConnected()) {
					serviceAdapter.setStatusFromConfig();
				}

				// Done here because matching the JID against the roster and the authentication
				// check both need the bound service.
				handleJabberIntent();
			}

			public void onServiceDisconnected(ComponentName className) {
				Log.i(TAG, "called onServiceDisconnected()");
			}
		};
	}

	/**
	 * unbindService throws IllegalArgumentException when the connection is not bound, for example
	 * after a bind that never happened. The error is only logged.
	 */
	private void unbindXMPPService() {
		try {
			unbindService(xmppServiceConnection);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Service wasn't bound!");
		}
	}

	/**
	 * BIND_AUTO_CREATE starts the service for this binding if it is not already running.
	 */
	private void bindXMPPService() {
		bindService(xmppServiceIntent, xmppServiceConnection,
				Context.BIND_AUTO_CREATE);
	}

	private void registerListAdapter() {
	}

	/**
	 * The callback runs on a binder thread, so the state change is posted to mainHandler.
	 */
	private void createUICallback() {
		rosterCallback = new IXMPPRosterCallback.Stub() {

			public void connectionStateChanged(final int connectionstate)
					throws RemoteException {
				// the updateConnectionState() method needs to be invoked by the
				// UI thread, because it modifies UI elements.

				mainHandler.post(new Runnable() {

					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					public void run() {

						// The int is the ordinal of ConnectionState, so both sides must use the
						// same enum order.
						ConnectionState cs = ConnectionState.values()[connectionstate];
						updateConnectionState(cs);
					}
				});
			}
		};
	}

	/**
	 * Writes each tracked group as a boolean under expanded_ plus its name, in one commit.
	 */
	public void storeExpandedState() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefedit = prefs.edit();
		Iterator<Map.Entry<String, Boolean>> it = mGroupsExpanded.entrySet()
				.iterator();
		while (it.hasNext()) {

			Map.Entry<String, Boolean> item = it.next();
			prefedit.putBoolean("expanded_" + item.getKey(), item.getValue());
		}
		prefedit.commit();
	}

	/**
	 * A JID shorter than three characters counts as unconfigured. The defaults from both
	 * preference layouts are then applied without overwriting existing values, and connstartup is
	 * set to false. No dialog is shown here.
	 */
	private void showFirstStartUpDialogIfPrefsEmpty() {
		Log.i(TAG, "showFirstStartUpDialogIfPrefsEmpty, JID: "
				+ mConfig.jabberID);
		if (mConfig.jabberID.length() < 3) {
			PreferenceManager.setDefaultValues(this, R.layout.mainprefs, false);
			PreferenceManager.setDefaultValues(this, R.layout.accountprefs,
					false);

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			prefs.edit().putBoolean("connstartup", false).commit();
		}
	}

	public static Intent createIntent(Context context) {
		Intent i = new Intent(context, MainWindowContacts.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return i;
	}

	protected void showToastNotification(int message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Registers the crash handler only when reportCrash is set in the config.
	 */
	private void registerCrashReporter() {
		if (mConfig.reportCrash) {
			ExceptionHandler.register(this,
					"http://crashreports.example/xmpp-crash/");
		}
	}

	/**
	 * Returns [jid, alias] pairs for every roster row, ordered by alias. An empty or null alias
	 * falls back to the jid.
	 */
	public List<String[]> getRosterContacts() {
		List<String[]> list = new java.util.ArrayList<String[]>();

		Cursor cursor = getContentResolver().query(
				RosterProvider.CONTENT_URI, ROSTER_QUERY, null, null,
				"alias");

		int JIDIdx = cursor.getColumnIndex("jid");
		int aliasIdx = cursor.getColumnIndex("alias");

		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {

			String jid = cursor.getString(JIDIdx);
			String alias = cursor.getString(aliasIdx);
			if ((alias == null) || (alias.length() == 0))
				alias = jid;

			list.add(new String[] { jid, alias });

			cursor.moveToNext();
		}
		cursor.close();

		return list;
	}

	/**
	 * Returns a packed string: the matched contact's name, then %24%yes, %25% and its _id. When
	 * nothing matches or anything fails, it returns the input followed by %24%no%25%0. Example:
	 * 5551234 matching Ann with id 42 gives Ann%24%yes%25%42. load_u2call splits roster aliases on
	 * the same markers.
	 */
	public static String getContactNameNew(final String remoteParty,
			Context context) {
		String contactName = remoteParty;
		try {
			Uri baseUri = Contacts.Phones.CONTENT_FILTER_URL;
			String[] projection = new String[] { android.provider.Contacts.People.NAME };
			// Uses PhoneLookup through reflection when that class exists. Otherwise the legacy
			// Contacts.Phones URI is kept; its projection has no _id, so getColumnIndexOrThrow
			// throws and the no form is returned.
			try {
				Class<?> c = Class
						.forName("android.provider.ContactsContract$PhoneLookup");
				baseUri = (Uri) c.getField("CONTENT_FILTER_URI").get(
						baseUri);
				projection = new String[] { "display_name", "_id" };
			} catch (Exception e) {
			}

			Uri uri = Uri.withAppendedPath(baseUri, Uri.encode(remoteParty));
			Cursor cursor = context.getContentResolver().query(uri,
					projection, null, null, null);

			// Only the first matching contact is used.
			if (cursor.moveToFirst()) {
				contactName = (cursor.getString(0) + "%24%yes");
				String contactId = cursor.getString(cursor
						.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
				contactName = contactName + "%25%" + contactId;
			} else {
				contactName = (remoteParty + "%24%no%25%0");
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			contactName = (remoteParty + "%24%no%25%0");
		}

		return contactName;
	}

	/**
	 * Rebuilds contactList and PHONE_ARY from device contacts sorted by localized display name. It
	 * keeps only contacts that have a phone number and a non-null name. A row's imagevisible is
	 * true when its _ID is in phids, which storeIds fills from the stored numbers first. An
	 * exception stops the loop and leaves the lists as far as they got.
	 */
	@SuppressLint("NewApi")
	public void load() {

		contactList.clear();
		ArrayList<String> dbphnos = data_contacts.getDBPhoneRecords();
		phids.clear();
		for (String phno : dbphnos) {
			storeIds(phno);
		}
		// A new list rather than clear(), so the PHONE_CONTACTS copy held by the adapters is
		// untouched.
		PHONE_ARY = new ArrayList<String>();
		try {
			String sortOrder = ContactsContract.Contacts.DISPLAY_NAME
					+ " COLLATE LOCALIZED ASC";

			Cursor cursor;

			String[] projection = new String[] {
					ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.Contacts.HAS_PHONE_NUMBER };
			cursor = this.getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI, projection, null,
					null, sortOrder);

			while (cursor != null && cursor.moveToNext()) {

				// contactId and contactName are fields, so after the loop they hold the last
				// contact read.
				contactId = cursor.getString(cursor
						.getColumnIndex(ContactsContract.Contacts._ID));
				contactName = cursor
						.getString(cursor
								.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				String hasPhone = cursor
						.getString(cursor
								.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

				// HAS_PHONE_NUMBER arrives as a string; contacts whose value is 0 are skipped.
				if ((Integer.parseInt(hasPhone) > 0)) {
					String isimg = "false";
					if (contactName != null) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put(TAG_nameView, contactName);
						map.put(TAG_numberView, contactId);
						if (phids.contains(contactId)) {
							isimg = "true";
						}
						map.put(TAG_imvisible, isimg);
						contactList.add(map);
						PHONE_ARY.add(contactName);
					}
				}

			}

			if (cursor != null)
				cursor.close();

		} catch (Exception e) {
		}
	}

	/**
	 * Rebuilds contactList_u2call and U2CALL_ARY from roster rows whose JID is a stored number at
	 * the registrar host, sorted by alias. The host is the registrarIp preference, defaulting to
	 * the part of DataParsing.registrarIp before any colon.
	 */
	private void load_u2call() {
		ArrayList<String> dbphnos = data_contacts.getDBPhoneRecords();

		U2CALL_ARY = new ArrayList<String>();
		String jid_filter = "";
		if (null == mPrefs) {
			mPrefs = new PreferencesProviderWrapper(getApplicationContext());
		}
		String host = mPrefs.getPreferenceStringValue("registrarIp",
				DataParsing.registrarIp.split(":")[0]);
		// Each number becomes an escaped equality test. Numbers 111 and 222 at host h give jid =
		// '111@h' OR jid = '222@h' OR, with a trailing separator.
		for (int i = 0; i < dbphnos.size(); i++) {
			jid_filter = jid_filter + "jid = "
					+ DatabaseUtils.sqlEscapeString(dbphnos.get(i) + "@" + host)
					+ " OR ";
		}
		if (dbphnos.size() > 0) {
			// Removes the trailing OR. jid = 'a' OR plus a space is 13 characters; trim leaves 12,
			// and substring(0, 10) keeps jid = 'a' plus a space, which the query trims again.
			jid_filter = jid_filter.trim().substring(0, jid_filter.length() - 3);
		}
		// With no stored numbers the filter is empty, so no query runs and U2CALL_ARY stays empty.
		if (jid_filter.length() != 0) {
			SQLiteDatabase db;

			// Queries the roster table directly through the provider's open helper rather than
			// through the content resolver.
			db = RosterProvider.mOpenHelper.getWritableDatabase();

			Cursor cursor = db.rawQuery(
					"SELECT _id,jid,alias,status_mode,status_message from "
							+ "roster" + " where "
							+ jid_filter.trim() + " ORDER BY "
							+ "alias" + " ASC", null);
			cursor.moveToFirst();
			contactList_u2call.clear();
			while (!(cursor.isAfterLast())) {

				HashMap<String, String> map = new HashMap<String, String>();
				// Column 2 is alias. Example: alias Ann%24%yes%25%42 gives name Ann and id 42. An
				// alias without markers uses the jid's part before @, so jid 111@h gives name 111
				// and id 0.
				String name = cursor.getString(2);

				// the alias may carry "<name>%24%..." and "...%25%<contact id>"
				map.put(TAG_u2callnumberView,
						name.contains("%24%") ? name.split("%24%")[0] : cursor
								.getString(1).split("@")[0]);
				map.put(TAG_contactIdView,
						name.contains("%25%") ? name.split("%25%")[1] : "0");
				// Column 3 is status_mode, kept as a string and later parsed as a StatusMode
				// ordinal.
				map.put(TAG_statusTypeView, cursor.getString(3));

				// Appended in the same order as contactList_u2call, which unfiltered getView
				// depends on.
				U2CALL_ARY.add(name.contains("%24%") ? name.split("%24%")[0]
						: cursor.getString(1).split("@")[0]);
				contactList_u2call.add(map);
				cursor.moveToNext();
			}

			cursor.close();

		}

	}

	/**
	 * Adds one letter view per change of uppercased first letter and records where that letter
	 * starts. The stored position is i plus the number of earlier letters. For Ann, Amy, Bob, A
	 * maps to 0 and B to 2 + 1 = 3. This relies on PHONE_CONTACTS being sorted so each letter
	 * appears once, and on every name having at least one character.
	 */
	@SuppressLint("DefaultLocale")
	private void populateSideview() {

		String letter = "";

		int index = 0;
		sideIndex.removeAllViews();
		sideIndexList.clear();

		for (int i = 0; i < PHONE_CONTACTS.size(); i++) {
			Object[] temp = new Object[2];
			String letter_temp = PHONE_CONTACTS.get(i).substring(0, 1).toUpperCase();
			if (!letter_temp.equals(letter)) {
				letter = letter_temp;
				temp[0] = letter;
				temp[1] = i + index;
				index++;
				sideIndexList.add(temp);
				TextView letter_txt = new TextView(this);
				letter_txt.setTextColor(getResources().getColor(
						android.R.color.white));
				letter_txt.setText(letter);
				letter_txt.setSingleLine(true);
				letter_txt.setHorizontallyScrolling(false);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
						1.0f);
				// The text size comes from a dimension resource, read in pixels but applied as
				// dip.
				letter_txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(
						R.dimen.message_item_text_padding_top));
				params.gravity = Gravity.CENTER_HORIZONTAL;
				letter_txt.setLayoutParams(params);
				letter_txt.setPadding(10, 0, 10, 0);
				sideIndex.addView(letter_txt);
			}
		}
		// sideIndexSize is shared with populateSideview_U2Call.
		sideIndexSize = sideIndexList.size();
		// The screen height is only looked up when there is at least one letter.
		if (sideIndexList.size() != 0) {
			try {
				DisplayMetrics dm = this.getApplicationContext()
						.getResources().getDisplayMetrics();
				// sideIndexHeight is set only for four exact screen heights; for example, 800
				// pixels gives 550. Any other height keeps the earlier value, which starts at 0.
				int height = dm.heightPixels;
				if (height == 1280) {
					sideIndexHeight = 900;
				} else if (height == 800) {
					sideIndexHeight = 550;
				} else if (height == 480) {
					sideIndexHeight = 290;
				} else if (height == 320) {
					sideIndexHeight = 240;
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Same as populateSideview, for U2CALL_CONTACTS and sideIndex_U2Call. It overwrites the shared
	 * sideIndexSize, so the phone index uses this count if this method ran last.
	 */
	@SuppressLint("DefaultLocale")
	private void populateSideview_U2Call() {
		String letter = "";
		int index = 0;
		sideIndex_U2Call.removeAllViews();
		sideIndexList_U2call.clear();
		for (int i = 0; i < U2CALL_CONTACTS.size(); i++) {
			Object[] temp = new Object[2];
			String letter_temp = U2CALL_CONTACTS.get(i).substring(0, 1)
					.toUpperCase();
			if (!letter_temp.equals(letter)) {
				letter = letter_temp;
				temp[0] = letter;
				temp[1] = i + index;
				index++;
				sideIndexList_U2call.add(temp);
				TextView letter_txt = new TextView(this);
				letter_txt.setTextColor(getResources().getColor(
						android.R.color.white));
				letter_txt.setText(letter);
				letter_txt.setSingleLine(true);
				letter_txt.setHorizontallyScrolling(false);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
						1.0f);
				letter_txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(
						R.dimen.message_item_text_padding_top));
				params.gravity = Gravity.CENTER_HORIZONTAL;
				letter_txt.setLayoutParams(params);
				letter_txt.setPadding(10, 0, 10, 0);
				sideIndex_U2Call.addView(letter_txt);
			}
		}
		sideIndexSize = sideIndexList_U2call.size();
		if (sideIndexList_U2call.size() != 0) {
			try {
				DisplayMetrics dm = this.getApplicationContext()
						.getResources().getDisplayMetrics();
				int height = dm.heightPixels;
				if (height == 1280) {
					sideIndexHeight = 900;
				} else if (height == 800) {
					sideIndexHeight = 550;
				} else if (height == 480) {
					sideIndexHeight = 290;
				} else if (height == 320) {
					sideIndexHeight = 240;
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Runs when device contacts change. It drops from the static dbphnos every stored number that
	 * still contains a current device number. For each number left, it deletes the database row,
	 * the roster row and the roster item, so numbers removed from the phone also leave the roster.
	 * onPostExecute then starts GetContacts.
	 */
	public class UpdateDBContacts extends
			AsyncTask<Void, Void, Void> {

		/**
		 * This task's own helper for the background thread, separate from the static
		 * data_contacts.
		 */
		ContactVoipDatabase data_contacts = new ContactVoipDatabase(
				MainWindowContacts.this.getApplicationContext());

		@Override
		protected Void doInBackground(Void... params) {
			dbphnos = data_contacts.getDBPhoneRecords();
			ArrayList<String> dataArrays = new ArrayList<String>();
			try {
				Cursor cursor = MainWindowContacts.this.getApplicationContext()
						.getContentResolver()
						.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
								null, null, null);

				while (cursor.moveToNext()) {
					if (cursor.isNull(cursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))) {
						continue;
					}

					// Strips separators and symbols, so +1 (555) 123-4567 becomes 15551234567.
					String phoneNum = cursor.getString(cursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
							.replace("-", "").replace(" ", "")
							.replace("+", "").replace("#", "").replace(":", "")
							.replace(";", "").replace(",", "").replace(".", "")
							.replace("/", "").replace("''", "")
							.replace("@", "").replace("%", "").replace("(", "")
							.replace(")", "").replace("=", "").replace("*", "")
							.replace("$", "").replace("!", "").replace("{", "")
							.replace("}", "");

					// Numbers shorter than six characters after stripping are ignored, so 12345
					// does not protect any stored number.
					if (phoneNum.length() >= 6) {
						dataArrays.add(phoneNum);
					}

				}
				cursor.close();

				// drop stored numbers that are still in the phone contacts
				try {
					// A stored number counts as present when it contains any device number, so
					// 15551234567 is kept because of 5551234567. After remove(i) the index steps
					// back, so the element that moved into slot i is checked.
					for (int i = 0; i < dbphnos.size(); i++) {
						for (int j = 0; j < dataArrays.size(); j++) {
							if (dbphnos.get(i).contains(dataArrays.get(j))) {
								dbphnos.remove(i);
								i = i - 1;
								break;

							}
						}

					}
				} catch (Exception e) {
					System.out.println("Error ContactsObs : "
							+ e.getLocalizedMessage());
				}

				// Each remaining number is removed from three places. Each step has its own try,
				// so one failure does not stop the others.
				for (int i = 0; i < dbphnos.size(); i++) {
					data_contacts.deleteRows(dbphnos.get(i));
					try {
						getContentResolver()
								.delete(RosterProvider.CONTENT_URI,
										"jid"
												+ " = ?",
										new String[] {
												dbphnos.get(i)
														+ "@"
														+ mPrefs.getPreferenceStringValue(
																"registrarIp",
																DataParsing.registrarIp) });

					} catch (Exception e) {
					}
					try {
						serviceAdapter
								.removeRosterItem(dbphnos.get(i)
										+ "@"
										+ mPrefs.getPreferenceStringValue(
												"registrarIp",
												DataParsing.registrarIp
														.split(":")[0]));
					} catch (Exception e) {
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("dbphnos error : " + e.getLocalizedMessage());
			}

			return null;
		}

		/**
		 * Follows the cleanup with a non-refresh GetContacts, which checks the current numbers
		 * against the API.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			isrefresh = false;
			new GetContacts().execute();
		}

	}

	/**
	 * Same cleanup as UpdateDBContacts, without a follow-up GetContacts.
	 */
	public class UpdateDBContactsAfterRefresh extends
			AsyncTask<Void, Void, Void> {

		ContactVoipDatabase data_contacts = new ContactVoipDatabase(
				MainWindowContacts.this.getApplicationContext());

		@Override
		protected Void doInBackground(Void... params) {
			// Clears the list dbphnos already holds, then points dbphnos at a fresh copy from the
			// database.
			dbphnos.clear();
			dbphnos = data_contacts.getDBPhoneRecords();
			ArrayList<String> dataArrays = new ArrayList<String>();
			try {
				Cursor cursor = MainWindowContacts.this.getApplicationContext()
						.getContentResolver()
						.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
								null, null, null);

				while (cursor.moveToNext()) {
					if (cursor.isNull(cursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))) {
						continue;
					}

					String phoneNum = cursor.getString(cursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
							.replace("-", "").replace(" ", "")
							.replace("+", "").replace("#", "").replace(":", "")
							.replace(";", "").replace(",", "").replace(".", "")
							.replace("/", "").replace("''", "")
							.replace("@", "").replace("%", "").replace("(", "")
							.replace(")", "").replace("=", "").replace("*", "")
							.replace("$", "").replace("!", "").replace("{", "")
							.replace("}", "");

					if (phoneNum.length() >= 6) {
						dataArrays.add(phoneNum);
					}

				}
				cursor.close();

				try {
					for (int i = 0; i < dbphnos.size(); i++) {
						for (int j = 0; j < dataArrays.size(); j++) {
							if (dbphnos.get(i).contains(dataArrays.get(j))) {
								dbphnos.remove(i);
								i = i - 1;
								break;

							}
						}

					}
				} catch (Exception e) {
					System.out.println("Error ContactsObs : "
							+ e.getLocalizedMessage());
				}

				for (int i = 0; i < dbphnos.size(); i++) {
					data_contacts.deleteRows(dbphnos.get(i));
					try {
						getContentResolver()
								.delete(RosterProvider.CONTENT_URI,
										"jid"
												+ " = ?",
										new String[] {
												dbphnos.get(i)
														+ "@"
														+ mPrefs.getPreferenceStringValue(
																"registrarIp",
																DataParsing.registrarIp) });

					} catch (Exception e) {
					}
					try {
						serviceAdapter
								.removeRosterItem(dbphnos.get(i)
										+ "@"
										+ mPrefs.getPreferenceStringValue(
												"registrarIp",
												DataParsing.registrarIp
														.split(":")[0]));
					} catch (Exception e) {
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("dbphnos error : " + e.getLocalizedMessage());
			}
			return null;
		}

	}

	/**
	 * Checks device numbers against the API and stores the numbers it reports, then starts
	 * ListviewUpdate to refresh the lists.
	 */
	public class GetContacts extends AsyncTask<Void, Void, Void> {

		ProgressBar bar;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				if (isrefresh) {
					pDialogcontacts = new ProgressDialog(MainWindowContacts.this);
					pDialogcontacts.setMessage("Refreshing...");
					pDialogcontacts.setCancelable(true);
					pDialogcontacts.show();
				}

			} catch (Exception e) {
			}

		}

		/**
		 * Collects normalized, valid device numbers of six or more characters that are not yet
		 * stored. Outside a refresh, numbers already recorded as native are dropped and the rest
		 * are recorded, so only new numbers are sent. A refresh sends every unstored number. All
		 * of them go in one request.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			// Creating service handler class instance
			ServiceHandler sh = new ServiceHandler();

			contactPhoneList.clear();
			ArrayList<String> dbphnos = data_contacts.getDBPhoneRecords();
			ArrayList<String> nativedbphnos = data_contacts
					.getNativeDBPhoneRecords();

			// A failure while reading device numbers still lets the API step run with whatever was
			// collected.
			try {
				Cursor cursor = MainWindowContacts.this.getApplicationContext()
						.getContentResolver()
						.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
								null, null, null);

				while (cursor.moveToNext()) {

					// phoneNo is a field, reused here as the loop variable.
					phoneNo = cursor.getString(cursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					if (phoneNo == null) {
						continue;
					}

					phoneNo = phoneNo.replace("-", "").replace(" ", "")
							.replace("+", "").replace("#", "").replace(":", "")
							.replace(";", "").replace(",", "").replace(".", "")
							.replace("/", "").replace("''", "")
							.replace("@", "").replace("%", "").replace("(", "")
							.replace(")", "").replace("=", "").replace("*", "")
							.replace("$", "").replace("!", "").replace("{", "")
							.replace("}", "");

					if (phoneNo != null && phoneNo.length() >= 6) {
						boolean status = isValidPhNo(phoneNo);

						// dbphnos here is the local list read at the start of this method, not the
						// static field.
						if (status && !dbphnos.contains(phoneNo)) {
							contactPhoneList.add(phoneNo);
						}

					}

				}

				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Failures in the API step are swallowed, and onPostExecute still starts
			// ListviewUpdate.
			try {
				if (!isrefresh) {
					isrefresh = false;
					if (!nativedbphnos.isEmpty()) {
						contactPhoneList.removeAll(nativedbphnos);
					}

					for (String phno : contactPhoneList) {
						data_contacts.addNativePhnum(phno);
					}

				} else {
					isrefresh = false;
				}
				// No request is made when no numbers are left.
				int size = contactPhoneList.size();
				if (size != 0) {

					int count = size;
					int k = 0;
					int no = 1;
					String api_url = DataParsing.api_url;
					if (null != contactPhoneList) {
						// no is 1, so the loop runs once with k at 0 and j covering every index;
						// the request holds all the numbers.
						for (int i = 0; i < no; i++) {

							String url = DataParsing.api_url;
							String values = "";

							StringBuilder phnos = new StringBuilder();
							for (int j = 0; j < count; j++) {
								phnos.append("\"")
										.append(contactPhoneList
												.get(i + j + k)).append("\"")
										.append(',');
							}
							// Drops the trailing comma, so numbers 111 and 222 give "111","222"
							// inside DATA.
							values = phnos.substring(0, phnos.length() - 1);

							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
									1);
							// The request parameter is a JSON object holding the API user, the
							// SHA-1 hex of the API password, the SUBSCRIBER section, the
							// CONTACTSTATUS action and the number array.
							nameValuePairs
									.add(new BasicNameValuePair(
											"request",
											"{\"LOGINUSER\":\""
													+ DataParsing.api_usr
													+ "\",\"LOGINSECRET\":\""
													+ encrypt_SHA1(DataParsing.api_pwd)
													+ "\",\"SECTION\":\"SUBSCRIBER\",\"ACTION\":\"CONTACTSTATUS\",\"DATA\":["
													+ values
													+ "]}"));

							// Making a request to url and getting response
							showResponse(sh, url, nameValuePairs);
							k = k + count;

						}
					}
				}

			} catch (Exception e) {
			}

			return null;
		}

		/**
		 * ListviewUpdate runs after the API results are stored, so its phids lookup sees the new
		 * numbers.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			new ListviewUpdate().execute();

		}
	}

	/**
	 * For each stored number, builds the JID as number @ registrarIp, using the preference value
	 * as is. When no roster row has that JID, it sends a subscribed presence and adds the roster
	 * entry through HomeSIP.serviceAdapter. Each call has its own try, so a failure for one number
	 * does not stop the rest.
	 */
	public class SendRosterAddRequest extends
			AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			ArrayList<String> db_phNum = data_contacts.getDBPhoneRecords();
			String reg_ip = "@"
					+ mPrefernce.getPreferenceStringValue("registrarIp",
							DataParsing.registrarIp);
			for (String phno : db_phNum) {

				boolean isContactinDB = getContactfromDB(
						getContentResolver(), phno + reg_ip);
				if (!isContactinDB) {
					try {
						HomeSIP.serviceAdapter.sendPresenceRequest(phno
								+ reg_ip, "subscribed");
					} catch (Exception e) {
					}
					try {
						HomeSIP.serviceAdapter.tryToAddRosterEntry(phno
								+ reg_ip, phno + reg_ip, "");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			return null;
		}

	}

	/**
	 * Reads every roster row and reports whether any jid equals JabberID, ignoring case.
	 * SendRosterAddRequest therefore reads the whole table once per stored number.
	 */
	private boolean getContactfromDB(ContentResolver resolver,
			String JabberID) {
		boolean status = false;

		String[] ROSTER_QUERY = new String[] { "_id",
				"jid", "alias",
				"status_mode", "status_message" };

		List<String[]> list = new java.util.ArrayList<String[]>();

		Cursor cursor = resolver.query(RosterProvider.CONTENT_URI,
				ROSTER_QUERY, null, null, "alias");

		int JIDIdx = cursor.getColumnIndex("jid");
		int aliasIdx = cursor.getColumnIndex("alias");

		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {

			String jid = cursor.getString(JIDIdx);
			String alias = cursor.getString(aliasIdx);
			if ((alias == null) || (alias.length() == 0))
				alias = jid;

			list.add(new String[] { jid, alias });

			cursor.moveToNext();
		}
		cursor.close();
		for (String[] c : list) {
			if (JabberID.equalsIgnoreCase(c[0])) {
				status = true;
			}
		}

		return status;
	}

	/**
	 * Posts params to url and, for a non-empty reply, reads the DATA array. Each entry is a
	 * number, stored with addRow under the matching device contact name, or under the number
	 * itself when none matches. JSON errors are printed and other failures are ignored, so a
	 * failed call stores nothing.
	 */
	private void showResponse(ServiceHandler sh, String url,
			List<NameValuePair> params) {
		String jsonStr = null;
		try {
			jsonStr = sh.makeServiceCall(url, ServiceHandler.POST, params);

			if (jsonStr != null && jsonStr.length() > 0) {
				JSONObject jsonObj = new JSONObject(jsonStr);
				JSONArray jarray = jsonObj.getJSONArray("DATA");

				// looping through All Contacts

				for (int j = 0; j < jarray.length(); j++) {

					String number = jarray.get(j).toString();

					String phonename = getNativeContactName(number,
							getApplicationContext());
					// data_contacts is static and is recreated here if it is null.
					if (null == data_contacts) {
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
		} catch (Exception e1) {
		}
	}

	/**
	 * Returns the display name of the first device contact whose number matches displayname, or
	 * displayname itself when none does; 5551234 with no match returns 5551234. Reflection picks
	 * PhoneLookup when it is available and the legacy phones URI otherwise.
	 */
	public static String getNativeContactName(final String displayname,
			Context context) {
		String contactName;
		Uri baseUri = Contacts.Phones.CONTENT_FILTER_URL;

		String[] projection = new String[] { android.provider.Contacts.People.NAME };
		try {
			Class<?> c = Class
					.forName("android.provider.ContactsContract$PhoneLookup");
			baseUri = (Uri) c.getField("CONTENT_FILTER_URI").get(baseUri);
			projection = new String[] { "display_name" };
		} catch (Exception e) {
		}

		Uri uri = Uri.withAppendedPath(baseUri, Uri.encode(displayname));
		Cursor cursor = context.getContentResolver().query(uri, projection,
				null, null, null);

		if (cursor.moveToFirst()) {
			contactName = cursor.getString(0);
		} else {
			contactName = displayname;
		}
		if (cursor != null) {
			cursor.close();
		}

		return contactName;
	}

	/**
	 * Returns the SHA-1 of msg as 40 lowercase hex characters, or null if hashing fails.
	 * msg.length() equals the byte count because ISO-8859-1 encodes each character in one byte.
	 */
	public static String encrypt_SHA1(String msg) {

		MessageDigest md;
		String s = null;
		try {
			// Create MessageDigest instance for SHA-1
			md = MessageDigest.getInstance("SHA-1");

			// Update the digest with bytes
			md.update(msg.getBytes("iso-8859-1"), 0, msg.length());
			// Complete the hash computation
			byte[] sha1sha = md.digest();
			s = convertToHex(sha1sha);
		} catch (Exception e) {
			s = null;
		}

		return s;
	}

	/**
	 * Writes two hex digits per byte, high nibble first; the do-while runs with two_halfs at 0 and
	 * then 1. Example: 0x3F gives 3f. For a negative byte such as 0xFF, & 0x0F masks off the sign
	 * extension and gives ff.
	 */
	public static String convertToHex(byte[] data) {
		StringBuffer buf = new StringBuffer();
		for (byte b : data) {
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

	/**
	 * Down and move events with positive coordinates scroll the phone list to the touched letter;
	 * any other action clears the background. Returning true keeps the following move events
	 * coming to this view.
	 */
	private class Indextouch implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_MOVE
					|| event.getAction() == MotionEvent.ACTION_DOWN) {
				float sideIndexX = event.getX();
				float sideIndexY = event.getY();
				if (sideIndexX>0&&sideIndexY>0) {
					displayListItem(sideIndexY);
				}
			} else {
				sideIndex.setBackgroundColor(Color.TRANSPARENT);
			}
			return true;
		}
	}

	/**
	 * Same as Indextouch, for the roster list and its side index.
	 */
	private class Indextouch_U2Call implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_MOVE
					|| event.getAction() == MotionEvent.ACTION_DOWN) {
				float sideIndexX = event.getX();
				float sideIndexY = event.getY();  
				if (sideIndexX>0&&sideIndexY>0) {
					displayListItem_U2Call(sideIndexY);
				}
			} else {
				sideIndex_U2Call.setBackgroundColor(Color.TRANSPARENT);
			}
			return true;
		}
	}

	/**
	 * Looks up the first device contact whose number matches phno and adds its id to phids. No
	 * match adds nothing, and errors are only printed. load and ListviewUpdate clear phids before
	 * calling this for each stored number.
	 */
	public void storeIds(String phno) {
		try {
			String displayname = phno;
			Uri baseUri = Contacts.Phones.CONTENT_FILTER_URL;

			String[] projection = new String[] { android.provider.Contacts.People.NAME };
			try {
				Class<?> c = Class
						.forName("android.provider.ContactsContract$PhoneLookup");
				baseUri = (Uri) c.getField("CONTENT_FILTER_URI").get(
						baseUri);
				projection = new String[] { "_id" };
			} catch (Exception e) {
			}

			Uri uri = Uri.withAppendedPath(baseUri, Uri.encode(displayname));
			Cursor cursor = getContentResolver().query(uri, projection, null,
					null, null);

			if (cursor.moveToFirst()) {
				phids.add(cursor.getString(0));
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			System.out.println("contactId : " + e.getLocalizedMessage());
		}
	}

	/**
	 * Maps a touch height to a letter. With sideIndexHeight 550 and five letters, each letter gets
	 * 110 pixels, so y = 230 selects index 2 and scrolls to that letter's stored position.
	 * Positions past the last letter are ignored.
	 */
	private void displayListItem(float sideIndexY) {
		// compute number of pixels for every side index item
		double pixelPerIndexItem = (double) sideIndexHeight / sideIndexSize;

		// compute the item index for given event position belongs to
		int itemPosition = (int) (sideIndexY / pixelPerIndexItem);

		// get the item (we can do it since we know item index)

		if (itemPosition < sideIndexList.size()) {
			Object[] indexItem = sideIndexList.get(itemPosition);
			// The stored position already includes the per-letter offset added in
			// populateSideview.
			listView.setSelectionFromTop((Integer) indexItem[1], 0);
		}

	}

	/**
	 * Same mapping for the roster list, using the shared sideIndexHeight and sideIndexSize.
	 */
	private void displayListItem_U2Call(float sideIndexY) {
		// compute number of pixels for every side index item
		double pixelPerIndexItem = (double) sideIndexHeight / sideIndexSize;

		// compute the item index for given event position belongs to
		int itemPosition = (int) (sideIndexY / pixelPerIndexItem);

		// get the item (we can do it since we know item index)
		if (itemPosition < sideIndexList_U2call.size()) {
			Object[] indexItem = sideIndexList_U2call.get(itemPosition);
			listView_u2call.setSelectionFromTop((Integer) indexItem[1], 0);
		}

	}

	/**
	 * In the background, marks phone rows that match stored numbers and asks for roster entries.
	 * Then, on the UI thread, it closes the progress UI and rebuilds the roster list.
	 */
	public class ListviewUpdate extends
			AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(Void... params) {
			try {

				// Nothing happens when no numbers are stored, including the roster requests.
				ArrayList<String> dbphnos = data_contacts.getDBPhoneRecords();
				if (!dbphnos.isEmpty()) {
					phids.clear();
					for (String phno : dbphnos) {
						storeIds(phno);
					}

					int size = contactList.size();
					HashMap<String, String> map;

					for (int i = 0; i < size; i++) {
						map = contactList.get(i);

						try {
							// Marks are only ever set to true here; load() is what resets them.
							if (phids.contains(map
									.get(TAG_numberView).toString())) {
								map.put(TAG_imvisible, "true");
							}
						} catch (Exception e) {

						}

					}

					// Roster additions run as a separate task, after the marks are set.
					new SendRosterAddRequest().execute();

				}
			} catch (Exception e) {
			}

			return null;
		}

		/**
		 * Hides the progress bar, and dismisses the refresh dialog and toasts only when that
		 * dialog is showing. It redraws the phone list so new marks appear, then reloads the
		 * roster list into a new adapter.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (pbar != null) {
					pbar.setProgress(pbar.getMax());
					pbar.setVisibility(View.GONE);
				}
				if (pDialogcontacts != null && pDialogcontacts.isShowing()) {
					try {
						pDialogcontacts.dismiss();
					} catch (Exception e) {
					}
					try {
						Toast.makeText(getApplicationContext(),
								"Done contacts refreshing", Toast.LENGTH_SHORT)
								.show();
					} catch (Exception e) {
					}
				}

			} catch (Exception e) {
			}
			try {
				if (arrayAdapter != null) {
					arrayAdapter.notifyDataSetChanged();
				}
				// load_u2call reruns here because showResponse may have stored new numbers.
				load_u2call();
				U2CALL_CONTACTS = new ArrayList<String>(U2CALL_ARY);
				arrayAdapter_u2call = new StandardArrayAdapter_U2call(
						U2CALL_CONTACTS);
				sectionAdapterU2call = new SectionListAdapter_U2call(
						MainWindowContacts.this.getApplicationContext(),
						MainWindowContacts.this.getLayoutInflater(),
						arrayAdapter_u2call);
				listView_u2call.setAdapter(sectionAdapterU2call);

				arrayAdapter_u2call.notifyDataSetChanged();

			} catch (Exception e) {
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			arrayAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Filters the phone names by case-insensitive substring match against the current search box
	 * text; for an, Ann and Dan both match. While a query is active the letter index is hidden,
	 * through runOnUiThread because performFiltering runs on a worker thread. An empty query
	 * returns the full PHONE_CONTACTS list.
	 */
	public class MyFilter extends Filter {

		@Override
		protected Filter.FilterResults performFiltering(
				CharSequence constraint) {
			CharSequence cs = search.getText().toString();
			Filter.FilterResults result = new Filter.FilterResults();
			if (cs != null && cs.toString().length() > 0) {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LinearLayout ll = (LinearLayout) findViewById(R.id.list_index);
						ll.setVisibility(View.INVISIBLE);
					}
				});

				// is not empty

				ArrayList<String> filt = new ArrayList<String>();
				ArrayList<String> Items = new ArrayList<String>();
				synchronized (this) {
					Items = PHONE_CONTACTS;
				}

				for (int i = 0; i < Items.size(); i++) {
					String temp = Items.get(i);
					if (temp.toLowerCase().contains(
							cs.toString().toLowerCase())) {
						filt.add(temp);
					}
				}

				result.count = filt.size();
				result.values = filt;

			} else {
				// no filter

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LinearLayout ll = (LinearLayout) findViewById(R.id.list_index);
						ll.setVisibility(View.VISIBLE);
					}
				});

				synchronized (this) {
					result.count = PHONE_CONTACTS.size();
					result.values = PHONE_CONTACTS;

				}
			}

			return result;
		}

		/**
		 * Runs on the UI thread and replaces the shared phone adapters with ones over the result.
		 * When nothing matches, the list frame is hidden.
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				Filter.FilterResults results) {

			ArrayList<String> filtered = (ArrayList<String>) results.values;

			if (filtered != null) {
				arrayAdapter = new StandardArrayAdapter(filtered);

				sectionAdapter = new SectionListAdapter(
						MainWindowContacts.this.getApplicationContext(),
						MainWindowContacts.this.getLayoutInflater(),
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

	/**
	 * Same filtering over U2CALL_CONTACTS, hiding or showing the roster letter index.
	 */
	public class MyFilter_U2Call extends Filter {

		@Override
		protected Filter.FilterResults performFiltering(
				CharSequence constraint) {
			CharSequence cs = search.getText().toString();
			Filter.FilterResults result = new Filter.FilterResults();
			if (cs != null && cs.toString().length() > 0) {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LinearLayout ll = (LinearLayout) findViewById(R.id.list_index_u2call);
						ll.setVisibility(View.INVISIBLE);
					}
				});

				// is not empty

				ArrayList<String> filt = new ArrayList<String>();
				ArrayList<String> Items = new ArrayList<String>();
				synchronized (this) {
					Items = U2CALL_CONTACTS;
				}

				for (int i = 0; i < Items.size(); i++) {
					String temp = Items.get(i);
					if (temp.toLowerCase().contains(
							cs.toString().toLowerCase())) {
						filt.add(temp);
					}
				}

				result.count = filt.size();
				result.values = filt;

			} else {
				// no filter
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LinearLayout ll = (LinearLayout) findViewById(R.id.list_index_u2call);
						ll.setVisibility(View.VISIBLE);
					}
				});

				synchronized (this) {
					result.count = U2CALL_CONTACTS.size();
					result.values = U2CALL_CONTACTS;

				}
			}

			return result;
		}

		/**
		 * The new adapters are attached only while roster mode is active; in phone mode the fields
		 * are still replaced.
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				Filter.FilterResults results) {

			ArrayList<String> filtered = (ArrayList<String>) results.values;

			if (filtered != null) {

				arrayAdapter_u2call = new StandardArrayAdapter_U2call(filtered);

				sectionAdapterU2call = new SectionListAdapter_U2call(
						MainWindowContacts.this.getApplicationContext(),
						MainWindowContacts.this.getLayoutInflater(),
						arrayAdapter_u2call);

				if (mPrefs.getPreferenceBooleanValue("load_u2call_contact",
						true)) {
					if (sectionAdapterU2call.getCount() > 0) {
						listView_u2call.setAdapter(sectionAdapterU2call);
						frameLayout_u2call.setVisibility(View.VISIBLE);
					} else {

						frameLayout_u2call.setVisibility(View.GONE);

					}
				}

				
			}
		}
	}

	/**
	 * Created with no handler, so onChange is called on the thread that delivers the notification.
	 * On each device contacts change, it starts UpdateDBContacts and sets the flags so the next
	 * onResume shows the phone list with filtering enabled.
	 */
	private class MyContentObserver extends ContentObserver {
		public MyContentObserver() {
			super(null);
		}

		@Override
		public void onChange(boolean selfChange) {
			System.out.println("Contacts Change : " + selfChange);
			
			try {
				new UpdateDBContacts().execute();
			} catch (Exception e) {
			}
			// These preference writes happen right after the task is started, on the notifying
			// thread.
			mPrefernce.setPreferenceBooleanValue("load_u2call_contact", false);
			mPrefernce.setPreferenceBooleanValue("load_phone_contact", true);
			mPrefernce.setPreferenceBooleanValue("isContact", false);
			super.onChange(selfChange);
		}
	}
	/**
	 * Adapter over a list of names. getCount and getItem use that list, while getView takes the
	 * row text from contactList.
	 */
	private class StandardArrayAdapter extends BaseAdapter implements Filterable  {

		private final ArrayList<String> items;
		

		public StandardArrayAdapter(ArrayList<String> args) {
			items = args;
			
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) MainWindowContacts.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.contactlist_item2, null);
			}
			TextView dis_name, tv_id;
			dis_name = (TextView) view.findViewById(R.id.row_title);
			tv_id = (TextView) view.findViewById(R.id.row_id);
			try {
				// Without a search, position indexes contactList directly. This relies on load()
				// filling contactList and PHONE_ARY in the same order.
				if (search.getText().length() == 0) {
					if (dis_name != null) {
						dis_name.setText(contactList
								.get(position).get(TAG_nameView));
					}
					if (tv_id != null) {
						tv_id.setText(contactList
								.get(position).get(TAG_numberView));
					}

				} 
				else 
				{
					// During a search, scans contactList for the entry whose name equals
					// items[position]. With duplicate names, the last match in contactList sets
					// the row.
					for (int i_val = 0; i_val < contactList.size(); i_val++) {

						HashMap<String, String> hs = contactList.get(i_val);
						if (null != items && items.size() > 0) {
							if (items.get(position).equals(
									hs.get(TAG_nameView))) {
								dis_name.setText(hs.get(TAG_nameView));
								tv_id.setText(hs
										.get(TAG_numberView));
							}
						}

					}
				}
			} catch (Exception localException) {
			}
			return view;
		}

		/**
		 * Always 0; the click listeners read ids from the row views instead.
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);

		}

		@Override
		public int getCount() {
			return items.size();

		}

		@Override
		public Filter getFilter() {
			return new MyFilter();
		}
	}

	/**
	 * Roster counterpart of StandardArrayAdapter. It reads rows from contactList_u2call and shows
	 * each entry's status icon.
	 */
	private class StandardArrayAdapter_U2call extends BaseAdapter
			implements Filterable {

		private final ArrayList<String> items;

		public StandardArrayAdapter_U2call(ArrayList<String> args) {
			items = args;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) MainWindowContacts.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.contactsmain_child_row, null);
			}

			TextView tv;
			TextView tv_id;

			tv = (TextView) view.findViewById(R.id.roster_screenname_contact);
			tv_id = (TextView) view.findViewById(R.id.contact_id);
			ImageView iv = (ImageView) view.findViewById(R.id.roster_icon);
			if (search.getText().length()==0) {
				if (tv != null) {
					HashMap<String, String> hh = contactList_u2call
							.get(position);
					tv.setText(hh.get(TAG_u2callnumberView));
					tv_id.setText(hh.get(TAG_contactIdView));
				}
				if (iv != null) {
					HashMap<String, String> hh = contactList_u2call
							.get(position);

					// The stored status_mode string is parsed and used as an index into
					// StatusMode.values(), so it must be a valid ordinal.
					iv.setImageResource(StatusMode.values()[Integer
							.parseInt(hh.get(TAG_statusTypeView))]
							.getDrawableId());
				}

			} else {
				// Same name lookup as the phone adapter during a search.
				for (int i_val = 0; i_val < contactList_u2call.size(); i_val++) {

					HashMap<String, String> hs = contactList_u2call.get(i_val);
					if (null != items && items.size() > 0) {
						if (items.get(position).equals(
								hs.get(TAG_u2callnumberView))) {
							tv.setText(hs.get(TAG_u2callnumberView));
							tv_id.setText(hs
									.get(TAG_contactIdView));
							iv.setImageResource(StatusMode
									.values()[Integer
									.parseInt(hs
											.get(TAG_statusTypeView))]
									.getDrawableId());
						}
					}

				}
			}

			return view;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);

		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Filter getFilter() {
			return new MyFilter_U2Call();

		}

	}

	/**
	 * Bound to mainHandler, so onChange runs on the UI thread. Nothing happens until a roster
	 * adapter exists. After that, following a 100 ms delay and only in roster mode, it reloads the
	 * rows and refills U2CALL_CONTACTS in place, so arrayAdapter_u2call redraws with them.
	 */
	private class RosterObserver extends ContentObserver {
		public RosterObserver() {
			super(mainHandler);
		}

		@Override
		public void onChange(boolean selfUpdate) {
			Log.d(TAG, "RosterObserver.onChange: " + selfUpdate);
			if (arrayAdapter_u2call != null)
				mainHandler.postDelayed(new Runnable() {
							public void run() {
								try {
									if (mPrefs.getPreferenceBooleanValue(
											"load_u2call_contact", true)) {

										load_u2call();
										U2CALL_CONTACTS.clear();
										U2CALL_CONTACTS.addAll(U2CALL_ARY);
										sectionAdapterU2call = new SectionListAdapter_U2call(
												MainWindowContacts.this
														.getApplicationContext(),
												MainWindowContacts.this
														.getLayoutInflater(),
												arrayAdapter_u2call);

										arrayAdapter_u2call.notifyDataSetChanged();
									}
								} catch (Exception e) {
								}
							}
						}, 100);
		}
	}
}
