/*
 * Runs the messages screen, which has two tabs: IM conversations read from the chat database and
 * SMS threads read from a separate SMS store. It also holds a bound XMPP service connection, used
 * for connection state and roster actions. onCreate registers content observers on the roster and
 * chat providers, builds the service intent and callback, and wires the list and tab listeners.
 * onResume binds the service and rebuilds whichever tab the "load_msg" and "load_sms" preferences
 * select; onPause unregisters the callback and unbinds. The IM list adapter is built from a fresh
 * cursor plus four jid-keyed maps (status, last message, date, unread count), which are reloaded
 * before every adapter build and on each provider change. Roster dialogs and menu handlers forward
 * their results to the service adapter.
 */
package com.telvalin.xmpp.client;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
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
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.text.method.SingleLineTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.nullwire.trace.ExceptionHandler;
import com.meldarix.app.Iconstants.DataParsing;
import com.meldarix.app.R;
import com.meldarix.app.db.SmsDBManager;
import com.meldarix.app.ui.HomeSIP;
import com.meldarix.app.ui.messages.MessageHistory;
import com.meldarix.app.ui.messages.SMSHistory;
import com.meldarix.app.ui.messages.SMS_contact_message;
import com.meldarix.app.ui.messages.Select_contact_message;
import com.meldarix.app.utils.PreferencesProviderWrapper;
import com.telvalin.xmpp.client.chat.ChatWindow;
import com.telvalin.xmpp.client.data.ChatProvider;
import com.telvalin.xmpp.client.data.RosterProvider;
import com.telvalin.xmpp.client.data.XMPPConfiguration;
import com.telvalin.xmpp.client.dialogs.AddRosterItemDialog;
import com.telvalin.xmpp.client.dialogs.ChangeStatusDialog;
import com.telvalin.xmpp.client.dialogs.FirstStartDialog;
import com.telvalin.xmpp.client.dialogs.GroupNameView;
import com.telvalin.xmpp.client.preferences.AccountPrefs;
import com.telvalin.xmpp.client.preferences.MainPrefs;
import com.telvalin.xmpp.client.service.IXMPPRosterService;
import com.telvalin.xmpp.client.service.XMPPService;
import com.telvalin.xmpp.client.util.ConnectionState;
import com.telvalin.xmpp.client.util.SimpleCursorTreeAdapter;
import com.telvalin.xmpp.client.util.StatusMode;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainWindow extends FragmentActivity {
	public static final int CONTACT_LOADER_ID =78;
	private static final String TAG = "XMPP.MainWindow";

	/**
	 * Created during field initialisation, while the activity is being constructed on the main
	 * thread, so posted runnables and observer callbacks run on the UI thread. It must stay
	 * declared above the observers, because their constructors read it and field initialisers run
	 * in textual order.
	 */
	private Handler mainHandler = new Handler();

	/**
	 * Both observers are registered in onCreate and unregistered in onDestroy. They stay active
	 * while the activity is paused, so they can fire while the list is off screen.
	 */
	private ContentObserver mRosterObserver = new RosterObserver();
	private ContentObserver mChatObserver = new ChatObserver();
	/**
	 * Built by createUICallback in onCreate, registered with the service in onServiceConnected and
	 * unregistered in onPause. It must exist before the first bind completes.
	 */
	private IXMPPRosterCallback.Stub rosterCallback;

	/**
	 * Stays null until onServiceConnected runs. isConnected, isConnecting and addToRosterDialog
	 * check for null before using it.
	 */
	private XMPPRosterServiceAdapter serviceAdapter;

	private ServiceConnection xmppServiceConnection;
	private Intent xmppServiceIntent;

	private XMPPConfiguration mConfig;
	/**
	 * Group name to expanded flag, filled by handleGroupChange and written to preferences by
	 * storeExpandedState when the activity pauses.
	 */
	private HashMap<String, Boolean> mGroupsExpanded = new HashMap<String, Boolean>();

	private RosterExpListAdapter rosterListAdapter;
	/**
	 * A one-shot gate: handleGroupChange records a group state only while this is set, then clears
	 * it. Each click therefore records at most one change.
	 */
	boolean groupClicked;

	private TextView mConnectingText;
	ListView lv_msgs;
	ListView lv_im_messages;
	private SmsDBManager smsDb;
	private String mTheme;
	private ImageView image_add;
	private Button btn_msg_im;
	private Button btn_msg_sms;
	private PreferencesProviderWrapper mPrefs;
	/**
	 * Tracks the active tab. The add button reads it to choose between the IM and SMS contact
	 * pickers.
	 */
	private boolean im_selected = true;
	/**
	 * Its cursor is closed before the adapter is replaced, and the observers swap that cursor in
	 * place. Null until the IM tab is first built.
	 */
	SimpleCursorAdapter imDataAdapter;
	ArrayList<String> al;
	
	/**
	 * Backing rows for the SMS list's SimpleAdapter, keyed by the TAG_ constants.
	 * updateMessagesSMS clears and refills it each time.
	 */
	ArrayList<HashMap<String, String>> messageList = new ArrayList<HashMap<String, String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be applied before super.onCreate so that the window picks it up. mTheme
		// keeps the name in use so onResume can detect a theme change and restart.
		mConfig = XMPPApplication.getConfig(this);
		mTheme = mConfig.theme;
		setTheme(mConfig.getTheme());
		super.onCreate(savedInstanceState);
		registerCrashReporter();

		// Runs before the service is even registered, so FirstStartDialog always receives a null
		// serviceAdapter here.
		showFirstStartUpDialogIfPrefsEmpty();
		// The true flag makes changes to any URI beneath each provider's content URI trigger the
		// observers, not just the base URI.
		getContentResolver().registerContentObserver(RosterProvider.CONTENT_URI, true, this.mRosterObserver);
		getContentResolver().registerContentObserver(ChatProvider.CONTENT_URI, true, this.mChatObserver);
		// Only builds the intent and ServiceConnection. Binding happens in onResume, which is
		// after createUICallback has created the callback the connection registers.
		registerXMPPService();

		createUICallback();

		// Must run before onResume, which touches the list views and buttons assigned here.
		setupContenView();
		registerListAdapter();
		
		
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(mRosterObserver);
		getContentResolver().unregisterContentObserver(mChatObserver);
	}

	/**
	 * Shows the offline icon while unauthenticated, while connecting, or when the stored mode
	 * string does not parse to a StatusMode. An authenticated account with a valid stored mode
	 * gets that mode's drawable.
	 */
	public int getStatusActionIcon() {
		boolean showOffline = !isConnected() || isConnecting() || (getStatusMode() == null);
		return (showOffline ? StatusMode.offline.getDrawableId() : getStatusMode().getDrawableId());
	}

	

	/**
	 * Called with a group index and its new expanded state. The group name comes from
	 * getGroupName, and a NullPointerException during the lookup skips the record but still clears
	 * groupClicked.
	 */
	void handleGroupChange(int groupPosition, boolean expanded) {
		if (groupClicked) {
			try {
				mGroupsExpanded.put(getGroupName(groupPosition), expanded);
			} catch (java.lang.NullPointerException npe) {
			}	
			groupClicked = false;
		}
	}

	/**
	 * Inflates the layout, opens the SMS database helper and attaches every click handler. The
	 * handlers read mPrefs, which is only assigned in onResume; this is harmless because user
	 * input cannot arrive before the first resume.
	 */
	void setupContenView() {
		setContentView(R.layout.main);
		smsDb = new SmsDBManager(getApplicationContext());
		mConnectingText = (TextView) findViewById(R.id.error_view);
		lv_msgs = (ListView) findViewById(R.id.list_messages);
		lv_im_messages = (ListView) findViewById(R.id.list_im);
		image_add = (ImageView) findViewById(R.id.add_msg);
		btn_msg_im = (Button) findViewById(R.id.btn_im);
		btn_msg_sms = (Button) findViewById(R.id.btn_sms);
		lv_im_messages.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				// The text of the row's roster_screenname view serves as both the chat address and
				// the display name. An empty string is passed as the initial message, so an empty
				// message extra is attached.
				TextView tv_number = (TextView) v.findViewById(R.id.roster_screenname);

				startChatActivity(tv_number.getText().toString(), tv_number.getText().toString(), "");

			}
		});
		lv_im_messages.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                TextView tv_number = (TextView) v.findViewById(R.id.roster_screenname);
                // A long press offers to delete every chat row stored for that address. The
                // ChatObserver then reloads the list.
                removeChatHistoryDialog(tv_number.getText().toString(),tv_number.getText().toString());
				return true;
			}

		});
		lv_msgs.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				// The trimmed number and the yes/no contact-match flag shown in the row are handed
				// to SMSHistory as extras.
				TextView tv_number = (TextView) v.findViewById(R.id.textView_remote_number);
				TextView tv_type = (TextView) v.findViewById(R.id.textView_remote_type);

				Intent i = new Intent(getApplicationContext(), SMSHistory.class);
				i.putExtra("number", tv_number.getText().toString().trim());
				i.putExtra("number_type", tv_type.getText().toString().trim());
				startActivity(i);

			}
		});
		lv_msgs.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				TextView tv_number = (TextView) v.findViewById(R.id.textView_remote_number);
				// Passes "yes" as the name type, so invokeAlertDialog shows its first item list.
				invokeAlertDialog(tv_number.getText().toString().trim(), "yes", "sms");
				return true;
			}
		});

		btn_msg_im.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The two flags persist the tab choice, so the next onResume reopens the IM tab.
				mPrefs.setPreferenceBooleanValue("load_msg", true);
				mPrefs.setPreferenceBooleanValue("load_sms", false);
				

				im_selected = true;
				// Making the active tab unclickable stops a second tap from rebuilding the list
				// that is already showing.
				btn_msg_im.setClickable(false);
				btn_msg_sms.setClickable(true);

				lv_im_messages.setVisibility(View.VISIBLE);
				lv_msgs.setVisibility(View.GONE);

				// The four maps must be refreshed before the adapter is built, because the adapter
				// receives them in its constructor.
				loadJidStatus();
				loadLastMessages();
				loadUnreadCounters();
				Cursor cursor = loadIMmessages();
				String[] columns = new String[] { "jid", "message" };
				int[] to = new int[] { R.id.roster_screenname_contact, R.id.roster_screenname  };
				// Closes the cursor of the adapter being replaced; without this each tab switch
				// would leave an open database cursor behind.
				if (imDataAdapter != null)
					imDataAdapter.getCursor().close();
				imDataAdapter = new MainWindowCursoraAdapter(MainWindow.this, R.layout.mainchild_row, cursor, columns, to,
						mLastMessages, mMessageDate, mUnreadCounters, mJidStatus);
				
				lv_im_messages.setVisibility(View.VISIBLE);
				lv_im_messages.setAdapter(imDataAdapter);
				
				// An empty conversation list is hidden entirely instead of being shown as an empty
				// list.
				if (imDataAdapter.getCount() == 0) {
					lv_im_messages.setVisibility(View.GONE);
				}

				btn_msg_im.setBackgroundResource(R.drawable.customshape_right_straight_pressed);
				btn_msg_im.setTextColor(getResources().getColor(android.R.color.white));
				btn_msg_sms.setBackgroundResource(R.drawable.customshape_left_straight_normal);
				btn_msg_sms.setTextColor(getResources().getColor(R.color.text_color2));

			}
		});
		btn_msg_sms.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				btn_msg_sms.setClickable(false);
				btn_msg_im.setClickable(true);
				
				im_selected = false;
				mPrefs.setPreferenceBooleanValue("load_sms", true);
				mPrefs.setPreferenceBooleanValue("load_msg", false);

				lv_im_messages.setVisibility(View.GONE);
				lv_msgs.setVisibility(View.VISIBLE);

				// updateMessagesSMS always installs a new adapter on lv_msgs, so the getAdapter
				// call below never sees null.
				updateMessagesSMS();
				
				if (lv_msgs.getAdapter().getCount() == 0) {
					lv_msgs.setVisibility(View.GONE);
				}
			
				
				btn_msg_sms.setBackgroundResource(R.drawable.customshape_left_straight_pressed);
				btn_msg_sms.setTextColor(getResources().getColor(android.R.color.white));
				btn_msg_im.setBackgroundResource(R.drawable.customshape_right_straight_normal);
				btn_msg_im.setTextColor(getResources().getColor(R.color.text_color2));
			}
		});

		// The add button opens a contact picker for the active tab. For SMS the intent is replaced
		// by one for SMS_contact_message, so the "action" extra set on the first intent is
		// dropped.
		image_add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getApplicationContext(), Select_contact_message.class);

				if (im_selected) {
					intent.putExtra("action", "im");
					mPrefs.setPreferenceBooleanValue("load_msg", true);
				} else {
					intent.putExtra("action", "sms");
					mPrefs.setPreferenceBooleanValue("load_msg", false);
					intent = new Intent(getApplicationContext(), SMS_contact_message.class);
				}

				startActivity(intent);
			}
		});

	}

	@Override
	protected void onNewIntent(Intent i) {
		// Stores the new intent so that handleSendIntent and handleJabberIntent read the latest
		// one. createIntent uses FLAG_ACTIVITY_CLEAR_TOP, so a running instance can receive the
		// intent here instead of being recreated.
		setIntent(i);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The callback is unregistered before unbinding, so the service stops posting state
		// changes into a paused screen.
		if (serviceAdapter != null)
			serviceAdapter.unregisterUICallback(rosterCallback);
		XMPPApplication.getApp(this).mMTM.unbindDisplayActivity(this);
		// Any IllegalArgumentException from unbindService, such as when the service was never
		// bound, is swallowed.
		unbindXMPPService();
		storeExpandedState();

	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		// If the theme changed since onCreate, HomeSIP is started with CLEAR_TOP and this activity
		// finishes. The rest of onResume still runs on this pass.
		if (!mConfig.theme.equals(mTheme)) {
			Intent restartIntent = new Intent(this, HomeSIP.class);
			restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(restartIntent);
			finish();
		}
		try {
			
			DataParsing.chat_page_user="";
			
		} catch (Exception e) {
		}

	
		
		displayOwnStatus();
		// Binds on every resume, paired with the unbind in onPause. onServiceConnected then
		// registers the callback and handles any jabber intent.
		bindXMPPService();
		XMPPApplication.getApp(this).mMTM.bindDisplayActivity(this);

		handleSendIntent();
		// mPrefs is created here rather than in onCreate, and the tab and add-button listeners
		// depend on it.
		mPrefs = new PreferencesProviderWrapper(getApplicationContext());
		// "load_msg" defaults to true, so a first run opens the IM tab. The SMS branch runs only
		// when "load_msg" is false and "load_sms" is true or unset.
		if (mPrefs.getPreferenceBooleanValue("load_msg", true)) {
			im_selected = true;
			lv_im_messages.setVisibility(View.VISIBLE);
			lv_msgs.setVisibility(View.GONE);
			loadJidStatus();
			loadLastMessages();
			loadUnreadCounters();
			Cursor cursor = loadIMmessages();
			String[] columns = new String[] { "jid", "message" };
			int[] to = new int[] { R.id.roster_screenname_contact, R.id.roster_screenname  };
			if (imDataAdapter != null)
				imDataAdapter.getCursor().close();

			imDataAdapter = new MainWindowCursoraAdapter(this, R.layout.mainchild_row, cursor, columns, to, mLastMessages,
					mMessageDate, mUnreadCounters, mJidStatus);
			lv_im_messages.setVisibility(View.VISIBLE);
			lv_im_messages.setAdapter(imDataAdapter);

			if (imDataAdapter.getCount() == 0) {
				lv_im_messages.setVisibility(View.GONE);
			}

			btn_msg_im.setClickable(false);
			btn_msg_sms.setClickable(true);
			btn_msg_im.setBackgroundResource(R.drawable.customshape_right_straight_pressed);
			btn_msg_im.setTextColor(getResources().getColor(android.R.color.white));
			btn_msg_sms.setBackgroundResource(R.drawable.customshape_left_straight_normal);
			btn_msg_sms.setTextColor(getResources().getColor(R.color.text_color2));
		} else if (mPrefs.getPreferenceBooleanValue("load_sms", true)) {
			im_selected = false;
			btn_msg_sms.setClickable(false);
			btn_msg_im.setClickable(true);
			btn_msg_sms.setBackgroundResource(R.drawable.customshape_left_straight_pressed);
			btn_msg_sms.setTextColor(getResources().getColor(android.R.color.white));
			btn_msg_im.setBackgroundResource(R.drawable.customshape_right_straight_normal);
			btn_msg_im.setTextColor(getResources().getColor(R.color.text_color2));

			lv_im_messages.setVisibility(View.GONE);
			lv_msgs.setVisibility(View.VISIBLE);
			updateMessagesSMS();
			
			if (lv_msgs.getAdapter().getCount() == 0) {
				lv_msgs.setVisibility(View.GONE);
			}

		} else {
			// Both flags are false, for example after the add button was used on the SMS tab.
			// Nothing is rebuilt now, but the next resume opens the IM tab.
			mPrefs.setPreferenceBooleanValue("load_msg", true);
		}
	}

	@Override
	public void onBackPressed() {
		// Back is handed to the parent activity when this screen is hosted as a child activity;
		// launched on its own, back closes it.
		if (getParent() != null) {
			getParent().onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Returns one row per jid, newest conversation first. Under SQLite's bare-column rule with
	 * MAX, the message column comes from the row holding the latest date. The caller owns the
	 * cursor; it is closed when the adapter is replaced.
	 */
	private Cursor loadIMmessages() {
		return ChatProvider.mOpenHelper.getWritableDatabase().rawQuery(
				"SELECT _id,jid,message, MAX(date),read from chats GROUP BY jid ORDER BY date DESC", null);
	}

	/**
	 * A share intent only shows a toast and sets the title asking the user to pick a contact;
	 * nothing is sent here.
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
	 * Called from onServiceConnected, so the service adapter exists when the add-contact dialog
	 * needs it. For an intent whose path is "/user@host" the JID is "user@host". A
	 * case-insensitive roster match opens the chat and finishes. Otherwise the add dialog is
	 * offered, and the activity finishes when it cannot be shown.
	 */
	public void handleJabberIntent() {
		Intent intent = getIntent();
		String action = intent.getAction();
		Uri data = intent.getData();
		if (action != null && action.equals(Intent.ACTION_SENDTO) && data != null && data.getHost().equals("jabber")) {
			String jid = data.getPathSegments().get(0);
			List<String[]> contacts = getRosterContacts();
			for (String[] c : contacts) {
				if (jid.equalsIgnoreCase(c[0])) {
					startChatActivity(c[0], c[1], null);
					finish();
					return;
				}
			}
			if (!addToRosterDialog(jid)) {
				finish();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Counts as connected only when the service is bound and reports authentication; a bound but
	 * unauthenticated service returns false.
	 */
	private boolean isConnected() {
		return ((serviceAdapter != null) && serviceAdapter.isAuthenticated());
	}

	private boolean isConnecting() {
		return ((serviceAdapter != null) && (serviceAdapter.getConnectionState() == ConnectionState.CONNECTING));
	}

	public void updateRoster() {

	}

	private String getPackedItemRow(long packedPosition, String rowName) {
		return "";
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {


		// Views whose context info is not expandable-list info get no menu.
		ExpandableListContextMenuInfo info;
		try {
			info = (ExpandableListContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}
		long packedPosition = info.packedPosition;
		String menuName;
		boolean isChild = isChild(packedPosition);

		if (isChild) {
			getMenuInflater().inflate(R.menu.roster_item_contextmenu, menu);
			menuName = String.format("%s (%s)", getPackedItemRow(packedPosition, "alias"),
					getPackedItemRow(packedPosition, "jid"));
		} else {
			menuName = getPackedItemRow(packedPosition, "roster_group");
			// Default group
			if (menuName.equals("")) {
				return;
			}

			getMenuInflater().inflate(R.menu.roster_group_contextmenu, menu);
		}
		// Only the text before the first '@' appears in the header. A group name "team@host", for
		// example, shows as "team".
		menu.setHeaderTitle(getString(R.string.roster_contextmenu_title, menuName.split("@")[0]));
	}

	/**
	 * Marks only incoming unread rows for the JID as read. Outgoing rows and rows already read are
	 * left as they are.
	 */
	void doMarkAllAsRead(String JID) {
		ContentValues cv = new ContentValues();
		cv.put("read", 1);

		getContentResolver().update(ChatProvider.CONTENT_URI, cv,
				"jid = ? AND from_me = 0 AND read = 0", new String[] { JID });
	}

	/**
	 * Deletes every chat row for the JID, in both directions. The resulting provider change makes
	 * ChatObserver rebuild the IM list.
	 */
	void removeChatHistory(String JID) {
		getContentResolver().delete(ChatProvider.CONTENT_URI, "jid = ?", new String[] { JID });
	}

	void removeChatHistoryDialog(final String JID, String userName) {
		new AlertDialog.Builder(this).setTitle(R.string.deleteChatHistory_title)
				.setMessage("Are you sure, you want to delete Chat")
				.setPositiveButton(android.R.string.yes, new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeChatHistory(JID);
					}
				}).setNegativeButton(android.R.string.no, null).create().show();
	}

	/**
	 * Confirming the dialog sends the removal to the service adapter; the roster provider change
	 * then reaches RosterObserver.
	 */
	void removeRosterItemDialog(final String JID, String userName) {
		new AlertDialog.Builder(this).setTitle(R.string.deleteRosterItem_title)
				.setMessage(getString(R.string.deleteRosterItem_text, userName, JID))
				.setPositiveButton(android.R.string.yes, new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						serviceAdapter.removeRosterItem(JID);
					}
				}).setNegativeButton(android.R.string.no, null).create().show();
	}

	/**
	 * Returns true only when the add dialog was actually shown, which requires a bound,
	 * authenticated service; otherwise it shows a toast. A null jid, as passed from the options
	 * menu, opens the dialog with no address filled in.
	 */
	boolean addToRosterDialog(String jid) {
		boolean result = false;
		if (serviceAdapter != null && serviceAdapter.isAuthenticated()) {
			new AddRosterItemDialog(this, serviceAdapter, jid).show();
			result = true;
		} else {
			showToastNotification(R.string.Global_authenticate_first);
		}
		return result;
	}

	/**
	 * Accepting replies "subscribed" and then offers to add the contact back. Declining replies
	 * "unsubscribed".
	 */
	void rosterAddRequestedDialog(final String jid, String message) {
		new AlertDialog.Builder(this).setTitle(R.string.subscriptionRequest_title)
				.setMessage(getString(R.string.subscriptionRequest_text, jid, message))
				.setPositiveButton(android.R.string.yes, new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						serviceAdapter.sendPresenceRequest(jid, "subscribed");
						addToRosterDialog(jid);
					}
				}).setNegativeButton(android.R.string.no, new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						serviceAdapter.sendPresenceRequest(jid, "unsubscribed");
					}
				}).create().show();
	}

	/**
	 * Callback for editTextDialog, invoked with the entered text when OK is pressed.
	 */
	abstract class EditOk {
		abstract public void ok(String result);
	}

	/**
	 * The hint argument is placed into the field as editable text, not as a hint, so the current
	 * name appears ready to edit. OK with an empty field closes the dialog without calling ok.
	 */
	void editTextDialog(int titleId, CharSequence message, String hint, final EditOk ok) {
		LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View e = factory.inflate(R.layout.edittext_dialog, (ViewGroup) findViewById(R.id.layout_root));
		TextView messageView = (TextView) e.findViewById(R.id.text);
		messageView.setText(message);
		final EditText input = (EditText) e.findViewById(R.id.editText);
		input.setTransformationMethod(SingleLineTransformationMethod.getInstance());
		input.setText(hint);
		new AlertDialog.Builder(this).setTitle(titleId).setView(e)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getText().toString();
						if (value.length() != 0) {
							ok.ok(value);
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).create().show();
	}

	/**
	 * Prefills the dialog with the current name and sends the new alias to the service for the
	 * JID.
	 */
	void renameRosterItemDialog(final String JID, String userName) {
		editTextDialog(R.string.RenameEntry_title, getString(R.string.RenameEntry_summ, userName, JID), userName, new EditOk() {
			@Override
			public void ok(String result) {
				serviceAdapter.renameRosterItem(JID, result);
			}
		});
	}

	/**
	 * Prefills the dialog with the group's name and sends the old and new names to the service.
	 */
	void renameRosterGroupDialog(final String groupName) {
		editTextDialog(R.string.RenameGroup_title, getString(R.string.RenameGroup_summ, groupName), groupName, new EditOk() {
			@Override
			public void ok(String result) {
				serviceAdapter.renameRosterGroup(groupName, result);
			}
		});
	}

	/**
	 * Fills the group picker from getRosterGroups. OK moves the contact to whatever name the
	 * GroupNameView returns.
	 */
	void moveRosterItemToGroupDialog(final String jabberID) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View group = inflater.inflate(R.layout.moverosterentrytogroupview, null, false);
		final GroupNameView gv = (GroupNameView) group.findViewById(R.id.moverosterentrytogroupview_gv);
		gv.setGroupList(getRosterGroups());

		new AlertDialog.Builder(this).setTitle(R.string.MoveRosterEntryToGroupDialog_title).setView(group)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						serviceAdapter.moveRosterItemToGroup(jabberID, gv.getGroupName());
					}
				}).setNegativeButton(android.R.string.cancel, null).create().show();
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {

		return applyMenuContextChoice(item);
	}

	/**
	 * Contact rows support opening a chat or deleting its history, the latter through the item
	 * named for contact deletion. Group rows support renaming, which is refused with a toast while
	 * not connected. Any other item returns false.
	 */
	private boolean applyMenuContextChoice(android.view.MenuItem item) {

		boolean handled = true;
		ExpandableListContextMenuInfo contextMenuInfo = (ExpandableListContextMenuInfo) item.getMenuInfo();
		long packedPosition = contextMenuInfo.packedPosition;

		if (isChild(packedPosition)) {	
			String userJid = getPackedItemRow(packedPosition, "jid");
			String userName = getPackedItemRow(packedPosition, "alias");
			switch (item.getItemId()) {

			case R.id.roster_contextmenu_contact_open_chat:
				startChatActivity(userJid, userName, null);
				break;
			case R.id.roster_contextmenu_contact_delete:
				removeChatHistoryDialog(userJid, userName);
				break;
			default:
				handled = false;
				break;
			}
		} else {
			switch (item.getItemId()) {

			case R.id.roster_contextmenu_group_rename:
				String seletedGroup = getPackedItemRow(packedPosition, "roster_group");
				if (!isConnected()) {
					showToastNotification(R.string.Global_authenticate_first);
				} else {
					renameRosterGroupDialog(seletedGroup);
				}
				break;
			default:
				handled = false;
				break;
			}
		}

		return handled;
	
	}

	/**
	 * True only for child rows; group rows and unset positions give false.
	 */
	private boolean isChild(long packedPosition) {
		int type = ExpandableListView.getPackedPositionType(packedPosition);
		return (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD);
	}

	/**
	 * The user string becomes the intent's data URI. The message extra is attached only when
	 * non-null, so passing null omits it, while an empty string is still attached.
	 */
	private void startChatActivity(String user, String userName, String message) {
		Intent chatIntent = new Intent(this, ChatWindow.class);

		Uri userNameUri = Uri.parse(user);

		chatIntent.setData(userNameUri);
		chatIntent.putExtra(ChatWindow.INTENT_EXTRA_USERNAME, userName);
		if (message != null)
			chatIntent.putExtra(ChatWindow.INTENT_EXTRA_MESSAGE, message);
		this.startActivity(chatIntent);
	}

	/**
	 * Does nothing when the menu has no item with the given id.
	 */
	void setMenuItem(Menu menu, int itemId, int iconId, String title) {
		com.actionbarsherlock.view.MenuItem item = menu.findItem(itemId);
		if (item != null) {
			item.setIcon(iconId);
			item.setTitle(title);
		}
	}

	/**
	 * Resolves a theme attribute, so the icon follows the active theme. The attribute chosen is
	 * the one named for the view the toggle would switch to.
	 */
	private int getShowHideMenuIcon() {
		TypedValue tv = new TypedValue();
		int resourceId;
		if (mConfig.showOffline) {
			getTheme().resolveAttribute(R.attr.OnlineFriends, tv, true);
			resourceId = tv.resourceId;
		} else {
			getTheme().resolveAttribute(R.attr.AllFriends, tv, true);
			resourceId = tv.resourceId;
		}
		return resourceId;
	}

	/**
	 * The label names the action the toggle will take: "hide" while offline contacts are shown,
	 * and the reverse.
	 */
	private String getShowHideMenuText() {
		return mConfig.showOffline ? getString(R.string.Menu_HideOff) : getString(R.string.Menu_ShowOff);
	}

	public StatusMode getStatusMode() {
		return StatusMode.fromString(mConfig.statusMode);
	}

	public void setAndSaveStatus(StatusMode statusMode, String statusMsg) {
		Editor prefedit = PreferenceManager.getDefaultSharedPreferences(this).edit();
		if (statusMode != StatusMode.offline)
			prefedit.putString("status_mode", statusMode.name());

		if (!statusMsg.equals(mConfig.statusMessage)) {
			List<String> smh = new ArrayList<String>(Arrays.asList(mConfig.statusMessageHistory));
			if (!smh.contains(statusMsg)) {
				smh.add(statusMsg);
			}
			String smh_joined = TextUtils.join("\u001e", smh);
			prefedit.putString("status_message_history", smh_joined);
		}
		prefedit.putString("status_message", statusMsg);
		// The commit is synchronous, so preferences are written before the connection logic below
		// runs.
		prefedit.commit();
		displayOwnStatus();

		boolean needToDisconnect = ((statusMode == StatusMode.offline) && isConnected());
		boolean needToConnect = false;

		try {
			if(serviceAdapter!=null)
				needToConnect = ((statusMode != StatusMode.offline) && (serviceAdapter.getConnectionState() == ConnectionState.OFFLINE));
			else
				needToConnect = (statusMode != StatusMode.offline);
		} catch (Exception e) {
		}

		// A connection is toggled when going offline while authenticated, or when choosing an
		// online mode while the service reports OFFLINE or is not yet bound. If the state could
		// not be read, needToConnect stays false. Otherwise, when connected, only the presence is
		// updated.
		if (needToConnect || needToDisconnect) {
			toggleConnection();
		} else if (isConnected()) {
			// change XMPP status
			serviceAdapter.setStatusFromConfig();
		}
	}

	private void displayOwnStatus() {
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		getMenuInflater().inflate(R.menu.main_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return applyMainMenuChoice(item) || super.onOptionsItemSelected(item);
	}

	/**
	 * The status item and the action bar home button both open the status dialog.
	 */
	private boolean applyMainMenuChoice(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {

		case R.id.menu_status:
		case android.R.id.home:
			new ChangeStatusDialog(this, StatusMode.fromString(mConfig.statusMode), mConfig.statusMessage,
					mConfig.statusMessageHistory).show();
			break;
		case R.id.menu_show_hide:
			// Only writes the "showOffline" preference; mConfig.showOffline is not changed by this
			// call.
			setOfflinceContactsVisibility(!mConfig.showOffline);

			updateRoster();
			break;
		case R.id.menu_connect:
			toggleConnection();
			break;
		case R.id.menu_add_friend:
			addToRosterDialog(null);
			break;
		case R.id.menu_settings:
			startActivity(new Intent(this, MainPrefs.class));
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setOfflinceContactsVisibility(boolean showOffline) {
		PreferenceManager.getDefaultSharedPreferences(MainWindow.this).edit().putBoolean("showOffline", showOffline).commit();

	}

	/**
	 * Every non-online state listed shows the banner. OFFLINE uses a fixed string, and the other
	 * states take their text from the service adapter, which exists whenever this runs from the
	 * service callbacks. States not listed leave the banner unchanged.
	 */
	private void updateConnectionState(ConnectionState cs) {
		displayOwnStatus();

		switch (cs) {
		case OFFLINE:
		case CONNECTING:
		case DISCONNECTING:
		case DISCONNECTED:
		case RECONNECT_NETWORK:
		case RECONNECT_DELAYED:
			if (cs == ConnectionState.OFFLINE) {
				mConnectingText.setText(R.string.conn_offline);
			} else {
				mConnectingText.setText(serviceAdapter.getConnectionStateString());
			}
			mConnectingText.setVisibility(View.VISIBLE);
			break;
		case ONLINE:
			mConnectingText.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * The create_account flag is written onto the shared service intent before the service is
	 * started.
	 */
	public void startConnection(boolean create_account) {
		xmppServiceIntent.putExtra("create_account", create_account);
		startService(xmppServiceIntent);
	}

	/**
	 * Without a configured JID this opens the account settings instead. "connstartup" records the
	 * new desired state: a connected or connecting session is disconnected and the service
	 * stopped, with "connstartup" false, and an idle one is started, with "connstartup" true.
	 */
	private void toggleConnection() {
		if (!mConfig.jid_configured) {
			startActivity(new Intent(this, AccountPrefs.class));
			return;
		}
		boolean oldState = isConnected() || isConnecting();

		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("connstartup", (oldState) ? false : true).commit();

		if (oldState) {
			serviceAdapter.disconnect();
			stopService(xmppServiceIntent);
		} else {
			startConnection(false);
		}
	}

	/**
	 * The unplug icon shows while connected or connecting, and the plug icon otherwise.
	 */
	private int getConnectDisconnectIcon() {
		boolean s = isConnected() || isConnecting();
		return (s ? R.drawable.ic_menu_unplug : R.drawable.ic_menu_plug);
	}

	private String getConnectDisconnectText() {
		boolean s = isConnected() || isConnecting();
		return (!s ? getString(R.string.Menu_connect) : getString(R.string.Menu_disconnect));
	}

	/**
	 * The intent names both the service class and an action, and the same intent is used for
	 * binding, starting and stopping.
	 */
	private void registerXMPPService() {
		xmppServiceIntent = new Intent(this, XMPPService.class);
		xmppServiceIntent.setAction("com.telvalin.xmpp.client.XMPPSERVICE");
		xmppServiceConnection = new ServiceConnection() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			public void onServiceConnected(ComponentName name, IBinder service) {
				serviceAdapter = new XMPPRosterServiceAdapter(IXMPPRosterService.Stub.asInterface(service));
				serviceAdapter.registerUICallback(rosterCallback);
				ConnectionState cs = serviceAdapter.getConnectionState();
				updateConnectionState(cs);
				updateRoster();
				// Pending reconnects take priority. An online session is disconnected and
				// reconnected to apply changed settings; otherwise a pending presence update is
				// sent when authenticated.
				if (mConfig.reconnect_required && (cs == ConnectionState.ONLINE)) {
					serviceAdapter.disconnect();
					serviceAdapter.connect();
				} else if (mConfig.presence_required && isConnected()) {
					serviceAdapter.setStatusFromConfig();
				}
				// Runs last so that the adapter and connection state are in place before a jabber
				// intent is handled.
				handleJabberIntent();
			}

			public void onServiceDisconnected(ComponentName name) {

			}

		};
	}

	private void unbindXMPPService() {
		try {
			unbindService(xmppServiceConnection);
		} catch (IllegalArgumentException e) {
		}
	}

	private void bindXMPPService() {
		bindService(xmppServiceIntent, xmppServiceConnection, BIND_AUTO_CREATE);
	}

	private void registerListAdapter() {

	}

	/**
	 * A two-level adapter: group rows come from the roster groups URI and each group's children
	 * come from the roster table.
	 */
	public class RosterExpListAdapter extends SimpleCursorTreeAdapter {

		public RosterExpListAdapter(Context context) {
			super(context, null, R.layout.maingroup_row, GROUPS_FROM, GROUPS_TO, R.layout.mainchild_row, new String[] {
					"alias", "status_message", "status_mode" }, new int[] {
					R.id.roster_screenname, R.id.roster_statusmsg, R.id.roster_icon });
		}

		/**
		 * With groups enabled each row's members column reads "available/total", such as "2/7".
		 * With groups disabled the query yields rows with an empty group name and whole-roster
		 * totals. The old cursor is released from activity management after the swap.
		 */
		public void requery() {
			String[] query = GROUPS_QUERY_COUNTED;
			String selectWhere = null;
			if (!mConfig.enableGroups) {
				query = GROUPS_QUERY_CONTACTS_DISABLED;
			}
			Cursor cursor = getContentResolver().query(RosterProvider.GROUPS_URI, query, selectWhere, null, "roster_group");
			Cursor oldCursor = getCursor();
			changeCursor(cursor);
			if (oldCursor != null)
				stopManagingCursor(oldCursor);
		}

		/**
		 * isOffline is fixed at true, so the selection is either empty (groups disabled) or just
		 * the group match, with the group name bound as a parameter.
		 */
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			int idx = groupCursor.getColumnIndex("roster_group");
			String groupname = groupCursor.getString(idx);
			String[] args = null;
			String selectWhere;
			boolean isOffline = true;
			if (!mConfig.enableGroups) {
				selectWhere = isOffline ? "" : OFFLINE_EXCLUSION;
			} else {
				String s = isOffline ? "" : OFFLINE_EXCLUSION + " AND ";
				selectWhere = s + "roster_group" + " = ?";
				args = new String[] { groupname };
			}
			return getContentResolver().query(RosterProvider.CONTENT_URI, ROSTER_QUERY, selectWhere, args, null);
		}

		@Override
		protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {

			super.bindGroupView(view, context, cursor, isExpanded);

		}

		@Override
		protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
			super.bindChildView(view, context, cursor, isLastChild);

			LinearLayout ll_chat_item_date = (LinearLayout) view.findViewById(R.id.ll_chat_item_date);
			View line_view = view.findViewById(R.id.view_line);
			// A status_mode of "6" while HomeSIP reports a connection makes the row accept the
			// subscription and add the contact, using HomeSIP's static service adapter.
			String jid = cursor.getString(cursor.getColumnIndex("jid"));
			TextView roster_screenname = (TextView) view.findViewById(R.id.roster_screenname);
			String statusMode = cursor.getString(cursor.getColumnIndex("status_mode"));
			if (HomeSIP.isConnected() && (statusMode.equals("6")))
				if (HomeSIP.serviceAdapter != null) {
					HomeSIP.serviceAdapter.sendPresenceRequest(roster_screenname.getText().toString(), "subscribed");
					HomeSIP.serviceAdapter.tryToAddRosterEntry(roster_screenname.getText().toString(),
							roster_screenname.getText().toString(), "");
				}
			
			// Contacts without any chat message are collapsed, together with their date area and
			// divider.
			if (mLastMessages.get(jid) == null) {
				view.setVisibility(View.GONE);

				ll_chat_item_date.setVisibility(View.GONE);
				line_view.setVisibility(View.GONE);

			} else {
				TextView roster_screenname_contact = (TextView) view.findViewById(R.id.roster_screenname_contact);
				try {
					String jid_name = "";
					// The part of the address before '@' is shown at once. The async task then
					// replaces it with the matching phone contact's name, if there is one.
					jid_name = roster_screenname.getText().toString().trim().split("@")[0];
					
					roster_screenname_contact.setText(jid_name);
					new getContactNameAync(roster_screenname_contact).execute(jid_name);
				} catch (Exception e) {
					roster_screenname_contact.setText(roster_screenname.getText().toString().trim().split("@")[0]);
				}
				

				TextView unreadmsg = (TextView) view.findViewById(R.id.roster_unreadmsg_cnt);
				// A missing entry counts as zero, which hides the badge.
				Integer count = mUnreadCounters.get(jid);
				if (count == null)
					count = Integer.valueOf(0);
				unreadmsg.setText(count.toString());
				unreadmsg.setVisibility((count.intValue() > 0) ? View.VISIBLE : View.GONE);

				try {
					String message = mLastMessages.get(jid);
					long dateMilliseconds = 0;
					if (mMessageDate.get(jid) != null)
						dateMilliseconds = Long.parseLong(mMessageDate.get(jid));

					TextView tv_msg = (TextView) view.findViewById(R.id.roster_screen_message);
					TextView tv_date = (TextView) view.findViewById(R.id.roster_screen_date);

					// Messages whose text contains "sdcardUrl" or "media" are shown as "Image"
					// rather than their raw content.
					if (message.contains("sdcardUrl") || message.contains("media")) {
						tv_msg.setText("Image");
					} else {
						tv_msg.setText(message);
					}
					// A missing date stays 0 and is formatted as such. A date that fails to parse
					// skips the message and date text through the catch, but the row is still
					// shown.
					tv_date.setText(ChatWindow.getDateString(dateMilliseconds));

				} catch (Exception e) {
				}

				view.setVisibility(View.VISIBLE);
				ll_chat_item_date.setVisibility(View.VISIBLE);
				line_view.setVisibility(View.VISIBLE);
			}

		}

		@Override
		protected void setViewImage(ImageView v, String value) {
			// The value is a StatusMode ordinal stored as text, used to index the enum's values;
			// non-numeric text throws NumberFormatException.
			int presenceMode = Integer.parseInt(value);

			v.setImageResource(getIconForPresenceMode(presenceMode));
		}

		private int getIconForPresenceMode(int presenceMode) {
			if (!isConnected()) {
			}
			return StatusMode.values()[presenceMode].getDrawableId();
		}
	}

	private void createUICallback() {
		// The service calls connectionStateChanged on a binder thread, so the update is posted to
		// the main handler before touching views. The int is a ConnectionState ordinal.
		rosterCallback = new IXMPPRosterCallback.Stub() {

			public void connectionStateChanged(final int connectionstate) throws RemoteException {
				mainHandler.post(new Runnable() {
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					public void run() {
						ConnectionState cs = ConnectionState.values()[connectionstate];
						updateConnectionState(cs);
					}
				});
			}
		};
	}

	/**
	 * Each group is saved under "expanded_" plus its name, so group "Work" is stored as
	 * "expanded_Work".
	 */
	public void storeExpandedState() {
		Editor prefedit = PreferenceManager.getDefaultSharedPreferences(this).edit();

		for (Map.Entry<String, Boolean> item : mGroupsExpanded.entrySet()) {
			prefedit.putBoolean("expanded_" + item.getKey(), item.getValue());
		}
		prefedit.commit();
	}

	public String getGroupName(int groupId) {
		long packedPos = ExpandableListView.getPackedPositionForGroup(groupId);
		return getPackedItemRow(packedPos, "roster_group");
	}

	public void restoreGroupsExpanded() {

	}

	/**
	 * A stored JID shorter than three characters counts as unset. Defaults are loaded without
	 * overwriting existing values, connect on startup is turned off, and the first-start dialog is
	 * shown.
	 */
	private void showFirstStartUpDialogIfPrefsEmpty() {
		if (mConfig.jabberID.length() < 3) {
			PreferenceManager.setDefaultValues(this, R.layout.mainprefs, false);
			PreferenceManager.setDefaultValues(this, R.layout.accountprefs, false);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefs.edit().putBoolean("connstartup", false).commit();
			new FirstStartDialog(this, serviceAdapter).show();
		}
	}

	/**
	 * CLEAR_TOP lets an existing instance receive the intent through onNewIntent instead of
	 * stacking a copy.
	 */
	public static Intent createIntent(Context context) {
		Intent i = new Intent(context, MainWindow.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return i;
	}

	protected void showToastNotification(int message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	private void registerCrashReporter() {
		// The crash handler is registered only when the configuration enables crash reporting.
		if (mConfig.reportCrash) {
			ExceptionHandler.register(this, "http://crashreports.example/xmpp-crash/");
		}
	}

	/**
	 * Waits 100 ms before reloading the maps and cursor, and only once the IM adapter exists.
	 * Errors during the reload are swallowed.
	 */
	private class RosterObserver extends ContentObserver {
		public RosterObserver() {
			super(mainHandler);
		}

		public void onChange(boolean selfUpdate) {
			Log.d(TAG, "RosterObserver.onChange: " + selfUpdate);
			if (imDataAdapter != null) {
				mainHandler.postDelayed(new Runnable() {
					public void run() {
						try {
							loadJidStatus();
							loadLastMessages();
							loadUnreadCounters();
							imDataAdapter.changeCursor(loadIMmessages());
							imDataAdapter.notifyDataSetChanged();
						} catch (Exception e) {
						}

					}
				}, 100);
			}
		}
	}

	/**
	 * Reloads the IM data immediately and hides the list when it is empty. Before the IM adapter
	 * exists, the call on it throws and the catch leaves the screen unchanged.
	 */
	private class ChatObserver extends ContentObserver {
		public ChatObserver() {
			super(mainHandler);
		}

		public void onChange(boolean selfUpdate) {

			try {
				loadJidStatus();
				loadLastMessages();
				loadUnreadCounters();
				imDataAdapter.changeCursor(loadIMmessages());
				imDataAdapter.notifyDataSetChanged();

				if (imDataAdapter.getCount() == 0) {
					lv_im_messages.setVisibility(View.GONE);
				} else {
					lv_im_messages.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Columns read by the roster child rows and by getRosterContacts.
	 */
	private static final String[] ROSTER_QUERY = new String[] { "_id", "jid", "alias",
			"status_mode", "status_message" };

	/**
	 * Compares status_mode with the offline mode's ordinal, matching how modes are stored as
	 * ordinals.
	 */
	private static final String OFFLINE_EXCLUSION = "status_mode" + " != " + StatusMode.offline.ordinal();

	// Sqlite build-in columm referencing the outside group's row id for group
	// member count
	private static final String countMembers = "SELECT COUNT() FROM " + "roster" + " inner_query WHERE "
			+ "inner_query." + "roster_group" + " = main_result." + "roster_group";
	final String countMembersTotals = "SELECT COUNT() FROM " + "roster";

	/**
	 * Adds the offline exclusion to the per-group count, so only available members are counted.
	 */
	private static final String countAvailableMembers = countMembers + " AND inner_query." + OFFLINE_EXCLUSION;
	final String countAvailableMembersTotals = countMembersTotals + " inner_query WHERE inner_query."
			+ OFFLINE_EXCLUSION;

	private static final String[] GROUPS_QUERY = new String[] { "_id", "roster_group" };

	/**
	 * The subqueries refer to main_result, the alias the outer groups query must carry. The
	 * concatenation produces the "available/total" members text.
	 */
	private static final String[] GROUPS_QUERY_COUNTED = new String[] { "_id", "roster_group",
			"(" + countAvailableMembers + ") || '/' || (SELECT COUNT() FROM roster inner_query WHERE inner_query."
					+ "roster_group" + " = main_result." + "roster_group" + ") AS " + "members" };

	/**
	 * Used when groups are disabled: every row is labelled with an empty group name, and the
	 * counts cover the whole roster.
	 */
	final String[] GROUPS_QUERY_CONTACTS_DISABLED = new String[] { "_id",
			"'' AS " + "roster_group",
			"(" + countAvailableMembersTotals + ") || '/' || (" + countMembersTotals + ") AS " + "members" };

	private static final String[] GROUPS_FROM = new String[] { "roster_group", "members" };

	private static final int[] GROUPS_TO = new int[] { R.id.groupname, R.id.members };

	/**
	 * Map keys linking each SMS row's values to its view ids in updateMessagesSMS.
	 */
	private static final String TAG_typeView = "typeView";
	private static final String TAG_callView = "callView";
	private static final String TAG_nameView = "nameView";
	private static final String TAG_countView = "countView";
	private static final String TAG_msgView = "msgView";
	private static final String TAG_numberView = "numberView";

	/**
	 * Returns group names in ascending order and closes the cursor before returning.
	 */
	public List<String> getRosterGroups() {
		List<String> list = new ArrayList<String>();
		Cursor cursor = getContentResolver().query(RosterProvider.GROUPS_URI, GROUPS_QUERY, null, null, "roster_group");
		int idx = cursor.getColumnIndex("roster_group");
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			list.add(cursor.getString(idx));
		}
		cursor.close();
		return list;
	}

	/**
	 * Returns [jid, alias] pairs sorted by alias. An empty or null alias falls back to the JID, so
	 * both entries are always filled from the row.
	 */
	public List<String[]> getRosterContacts() {
		List<String[]> list = new ArrayList<String[]>();
		Cursor cursor = getContentResolver().query(RosterProvider.CONTENT_URI, ROSTER_QUERY, null, null, "alias");
		int JIDIdx = cursor.getColumnIndex("jid");
		int aliasIdx = cursor.getColumnIndex("alias");
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			String jid = cursor.getString(JIDIdx);
			String alias = cursor.getString(aliasIdx);
			if ((alias == null) || (alias.length() == 0)) {
				alias = jid;
			}
			list.add(new String[] { jid, alias });
		}
		cursor.close();
		return list;
	}

	/**
	 * All four maps are keyed by JID and cleared and refilled by the load methods. Adapters hold
	 * references to these instances, so refills show up without passing new maps.
	 */
	private HashMap<String, Integer> mUnreadCounters = new HashMap<String, Integer>();
	private HashMap<String, String> mLastMessages = new HashMap<String, String>();
	private HashMap<String, String> mMessageDate = new HashMap<String, String>();
	private HashMap<String, String> mJidStatus = new HashMap<String, String>();

	/**
	 * Counts incoming unread messages per JID. The map is cleared first, so JIDs with no unread
	 * messages are simply absent.
	 */
	private void loadUnreadCounters() {
		final String[] PROJECTION = new String[] { "jid", "count(*)" };
		// the parentheses close the provider's WHERE clause early to append a GROUP BY
		final String selection = "from_me = 0 AND read = 0) GROUP BY (jid";

		Cursor c = getContentResolver().query(ChatProvider.CONTENT_URI, PROJECTION, selection, null, null);
		mUnreadCounters.clear();
		if (c != null) {
			while (c.moveToNext()) {
				mUnreadCounters.put(c.getString(0 /* jid */), c.getInt(1 /* unread_count */));
			}
			c.close();
		}
	}

	/**
	 * One row per JID. The message and date come from the row with the latest date, and the date
	 * is kept as text for bindChildView to parse.
	 */
	private void loadLastMessages() {
		Cursor c = ChatProvider.mOpenHelper.getWritableDatabase().rawQuery(
				"SELECT jid, message, MAX(date) FROM chats GROUP BY (jid) ORDER BY _id ASC", null);

		mLastMessages.clear();
		mMessageDate.clear();
		if (c != null) {
			while (c.moveToNext()) {

				String jid = c.getString(0 /* jid */);

				mLastMessages.put(jid, c.getString(1 /* message */));
				mMessageDate.put(jid, c.getString(2 /* date */));
			}
			c.close();
		}
	}

	/**
	 * Keeps the roster's stored status_mode text for each JID; the map is cleared before every
	 * reload.
	 */
	private void loadJidStatus() {
		Cursor c = RosterProvider.mOpenHelper.getWritableDatabase().rawQuery("SELECT jid,status_mode FROM roster", null);
		mJidStatus.clear();
		if (c != null) {
			while (c.moveToNext()) {

				String jid = c.getString(0 /* jid */);
				mJidStatus.put(jid, c.getString(1 /* status_mode */));
			}
			c.close();
		}
	}

	/**
	 * Rows are read with columns 1 to 4 as number, date, message and count. Each number is
	 * resolved through getContactName and split on "%24%". A number resolving to "Ann%24%yes" with
	 * count 3 becomes name "Ann  (3)" with type "yes".
	 */
	private void updateMessagesSMS() {

		smsDb.open();
		messageList.clear();
		ArrayList<ArrayList<Object>> rows = smsDb.getAllcallbygroup();
		for (int position = 0; position < rows.size(); position++) {

			ArrayList<Object> row = rows.get(position);

			HashMap<String, String> map = new HashMap<String, String>();

			String name = row.get(1).toString();
			String date = row.get(2).toString();
			String msg = row.get(3).toString();
			String count = row.get(4).toString();

			try {
				MessageHistory.getDate(Long.parseLong(date), "dd/MM/yy   hh:mm:ss");
			} catch (Exception e) {
			}
			name = getContactName(name, getApplicationContext());

			String nameParts[] = name.split("%24%");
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

		// TAG_typeView is bound twice, once to the type text view and once to the call type image
		// view.
		ListAdapter adapter = new SimpleAdapter(getApplicationContext(), messageList, R.layout.messageslist_item, new String[] {
				TAG_nameView, TAG_msgView, TAG_numberView, TAG_typeView, TAG_callView, TAG_typeView }, new int[] { R.id.textView_remote,
				R.id.textView_msg, R.id.textView_remote_number, R.id.textView_remote_type, R.id.textView_name_added,
				R.id.image_calltype }) {

			// Each row loads the contact photo synchronously for its number and clips it to a
			// 52-pixel circle. A contact without a photo gets the default drawable from
			// getIMAGEPhoto.
			public View getView(int position, View convertView, ViewGroup parent) {

				View view = super.getView(position, convertView, parent);

				TextView number = ((TextView) view.findViewById(R.id.textView_remote_number));
				ImageView imgview = (ImageView) view.findViewById(R.id.contactimgid);
				Bitmap image = null;
				if (number != null)
					image = getIMAGEPhoto(number.getText().toString());

				if (image != null) {
					Bitmap roundedbitmap = getRoundedShape(image, 52);
					imgview.setImageBitmap(roundedbitmap);
				}
				return view;
			}
		};
		lv_msgs.setAdapter(adapter);

	}

	/**
	 * Looks up ContactsContract.PhoneLookup through reflection and falls back to the older
	 * Contacts filter URI when that fails. The result is "name%24%yes" on a match, or the input
	 * followed by "%24%no" on no match or any error.
	 */
	public static String getContactName(String remoteParty, Context context) {
		String displayname = remoteParty;
		String contactName = "";
		try {
			Uri uri;
			String[] contactData;

			Uri baseUri = Contacts.Phones.CONTENT_FILTER_URL;
			contactData = new String[] { "name" };
			try {
				Class<?> c = Class.forName("android.provider.ContactsContract$PhoneLookup");
				Field field = c.getField("CONTENT_FILTER_URI");
				baseUri = (Uri) field.get(baseUri);
				contactData = new String[] { "display_name" };
			} catch (Exception e) {

			}

			uri = Uri.withAppendedPath(baseUri, Uri.encode(displayname));

			Cursor cursor = context.getContentResolver().query(uri, contactData, null, null, null);

			if (cursor.moveToFirst()) {
				contactName = cursor.getString(0);
				contactName = contactName + "%24%yes";
			} else {
				contactName = displayname + "%24%no";
			}
			cursor.close();

		} catch (Exception e) {
			contactName = displayname + "%24%no";
		}
		return contactName;
	}

	/**
	 * Draws the whole source scaled into a width-by-width bitmap clipped to a circle. For a width
	 * of 52 the centre is at 25.5 and the radius is 26.
	 */
	public static Bitmap getRoundedShape(Bitmap scaleBitmapImage, int width) {
		int targetWidth = width;
		int targetHeight = width;
		Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(targetBitmap);
		Path path = new Path();
		path.addCircle(((float) targetWidth - 1) / 2, ((float) targetHeight - 1) / 2, (Math.min(((float) targetWidth),
				((float) targetHeight)) / 2), Path.Direction.CCW);
		canvas.clipPath(path);
		Bitmap sourceBitmap = scaleBitmapImage;
		canvas.drawBitmap(sourceBitmap, new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()), new Rect(0, 0,
				targetWidth, targetHeight), null);
		return targetBitmap;
	}

	/**
	 * Resolves the number to a contact id and decodes that contact's photo stream. With no
	 * matching contact or no photo, the default launcher drawable is returned.
	 */
	public Bitmap getIMAGEPhoto(String phoneNumber) {

		Uri phoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		ContentResolver cr = getApplicationContext().getContentResolver();
		Cursor contact = cr.query(phoneUri, new String[] { ContactsContract.Contacts._ID }, null, null, null);
		Bitmap defaultPhoto = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher_phone);
		if (contact.moveToFirst()) {
			long userId = contact.getLong(contact.getColumnIndex(ContactsContract.Contacts._ID));
			Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, userId);
			if (photoUri != null) {
				InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, photoUri);
				if (input != null) {
					defaultPhoto = BitmapFactory.decodeStream(input);
					try {
						input.close();
					} catch (IOException e) {
					}
				}

			}
		}
		contact.close();
		return defaultPhoto;

	}

	/**
	 * Builds a 100-pixel rounded photo off the UI thread and sets it in onPostExecute only when
	 * one was produced.
	 */
	private class getContactImage extends AsyncTask<String, String, Void> {

		Bitmap roundedbitmap = null;
		ImageView myView;

		public getContactImage(ImageView view) {
			this.myView = view;
		}

		@Override
		protected Void doInBackground(String... params) {

			String phonenumber = params[0];
			try {
				if (getIMAGEPhoto(phonenumber) != null) {
					roundedbitmap = getRoundedShape(getIMAGEPhoto(phonenumber), 100);
				} else {
					roundedbitmap = null;
				}
			} catch (Exception e) {
				roundedbitmap = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			try {
				if (roundedbitmap != null) {
					myView.setImageBitmap(roundedbitmap);
				}
			} catch (Exception e) {

			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Clears the view before the lookup runs. doInBackground starts from the input, so a failed
	 * lookup leaves the input text shown. onPostExecute writes the result on the UI thread.
	 */
	private class getContactNameAync extends AsyncTask<String, String, Void> {

		TextView mytextView;
		String str_name = "";

		public getContactNameAync(TextView tvNmae) {
			this.mytextView = tvNmae;
		}

		@Override
		protected void onPreExecute() {

			try {

				mytextView.setText(str_name);

			} catch (Exception e) {

			}
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {

			String phonenumber = params[0];
			str_name = phonenumber;
			try {

				str_name = getContactName(phonenumber, getApplicationContext()).split("%24%")[0];

			} catch (Exception e) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			try {
				mytextView.setText(str_name);

			} catch (Exception e) {

			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Shows a two-item list: the first deletes rows for the number, the second deletes every SMS
	 * row. Either choice rebuilds the SMS list and closes the dialog.
	 */
	private void invokeAlertDialog(final String name_number, final String name_type, final String msg_type) {
		final Dialog dialog = new Dialog(MainWindow.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_list);
		TextView tv_title = (TextView) dialog.findViewById(R.id.tv_alert_title);
		ListView lv = (ListView) dialog.findViewById(R.id.alert_list);
		tv_title.setText("Make your Selection");
		String items[] = { "Delete this Message", "Delete All Messages" };
		String items_two[] = { "Delete this Message", "Delete All Messages" };

		String items_call[] = null;
		if (name_type.equals("no"))
			items_call = items_two;
		else if (name_type.equals("yes"))
			items_call = items;

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.simple_list_item, R.id.text1,
				items_call);

		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

				if (position == 0) {
					smsDb.open();
					smsDb.deleteRow(name_number);
					smsDb.close();
					MainWindow.this.updateMessagesSMS();
					dialog.dismiss();
				} else if (position == 1) {
					smsDb.open();
					smsDb.deleteAllRows();
					smsDb.close();
					MainWindow.this.updateMessagesSMS();
					dialog.dismiss();


				}

				else if (position == 2) {

					
					
					dialog.dismiss();
				} 
			}

		});

		dialog.show();

	}


}
