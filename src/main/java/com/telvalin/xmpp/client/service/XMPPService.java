/*
 * Runs one Smack XMPPTCPConnection. doConnect splits the Jabber ID at the @ sign into user and
 * domain, resolves the domain as the host, logs in without initial presence, and then sends the
 * configured presence. Roster events and incoming messages are written to RosterProvider and
 * ChatProvider, which the screens read. Connect, disconnect and every roster or presence action
 * run in order on one executor thread, and roster actions are skipped unless the state is ONLINE.
 * Each state change is broadcast to the registered callbacks.
 */
package com.telvalin.xmpp.client.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.meldarix.app.R;
import com.telvalin.xmpp.client.IXMPPRosterCallback;
import com.telvalin.xmpp.client.XMPPApplication;
import com.telvalin.xmpp.client.data.ChatProvider;
import com.telvalin.xmpp.client.data.RosterProvider;
import com.telvalin.xmpp.client.data.XMPPConfiguration;
import com.telvalin.xmpp.client.util.ConnectionState;
import com.telvalin.xmpp.client.util.StatusMode;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.PresenceBuilder;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.SubscribeListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;

import java.net.InetAddress;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The XMPP connection, on Smack: logs in with the account in the preferences (host and XMPP domain
 * from the Jabber ID, port from account_port), keeps the roster in RosterProvider and the chat
 * messages in ChatProvider, and tells the registered screens each connection state. Network work runs
 * on one worker thread.
 */
public class XMPPService extends Service {

	private static final String TAG = "XMPP.Service";
	/** The running service, for Settings, which calls performDisconnect on an instance of its own. */
	private static XMPPService running;

	private XMPPConfiguration mConfig;
	/**
	 * The field is volatile because the worker thread and Smack's error callback (through closed)
	 * write it while binder calls read it.
	 */
	private volatile XMPPTCPConnection mConnection;
	private Roster mRoster;
	/**
	 * Binder methods and whenOnline read this without locking, and it is written only in setState.
	 */
	private volatile ConnectionState mState = ConnectionState.OFFLINE;
	private volatile String mLastError;
	/**
	 * RemoteCallbackList drops callbacks whose process dies and keeps broadcasting valid while
	 * register and unregister happen.
	 */
	private final RemoteCallbackList<IXMPPRosterCallback> mCallbacks = new RemoteCallbackList<IXMPPRosterCallback>();
	/**
	 * A single thread means queued connects and disconnects run in order and never overlap.
	 */
	private final ExecutorService mWorker = Executors.newSingleThreadExecutor();

	@Override
	public void onCreate() {
		super.onCreate();
		mConfig = XMPPApplication.getConfig(this);
		running = this;
	}

	/** Started with the extra "create_account": the accounts exist on the server already, so it only connects. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start queues doConnect whatever the intent holds. START_STICKY asks the system to
		// restart the service after it is killed.
		mWorker.execute(this::doConnect);
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		// The disconnect is queued before shutdown, which stops new work but still runs tasks
		// already queued.
		mWorker.execute(this::doDisconnect);
		mWorker.shutdown();
		// The field is cleared only if no newer instance has replaced this one.
		if (running == this)
			running = null;
		super.onDestroy();
	}

	/** Closes the running service's connection. */
	public void performDisconnect() {
		// Uses the static running instance, not this, so any XMPPService object can call it.
		// Nothing happens when no service is running.
		XMPPService service = running;
		if (service != null)
			service.mWorker.execute(service::doDisconnect);
	}

	private void doConnect() {
		// Returns early while a connection object exists, so repeated connect requests keep the
		// current one.
		if (mConnection != null || !mConfig.jid_configured)
			return;
		setState(ConnectionState.CONNECTING, null);
		try {
			// user@host splits into user and host, and host serves both as the XMPP domain and as
			// the name resolved for the address. For user@a@b, jid[1] is a.
			String[] jid = mConfig.jabberID.split("@");
			InetAddress host = InetAddress.getByName(jid[1]);
			// A loopback host connects without TLS, and any other host uses TLS if the server
			// offers it. Presence is left to sendOwnPresence after login.
			XMPPTCPConnectionConfiguration.Builder conf = XMPPTCPConnectionConfiguration.builder()
					.setUsernameAndPassword(jid[0], mConfig.password).setXmppDomain(jid[1])
					.setHostAddress(host).setPort(mConfig.port).setSendPresence(false)
					.setSecurityMode(host.isLoopbackAddress() ? SecurityMode.disabled : SecurityMode.ifpossible);
			if (!mConfig.resource.isEmpty())
				conf.setResource(mConfig.resource);
			mConnection = new XMPPTCPConnection(conf.build());
			// Only closes caused by an error land here; doDisconnect reports its own state
			// changes.
			mConnection.addConnectionListener(new ConnectionListener() {
				@Override
				public void connectionClosedOnError(Exception e) {
					closed(e.getMessage());
				}
			});
			// Only normal or chat messages that carry a body reach messageReceived.
			mConnection.addAsyncStanzaListener(this::messageReceived,
					new AndFilter(MessageTypeFilter.NORMAL_OR_CHAT, MessageWithBodiesFilter.INSTANCE));
			mRoster = Roster.getInstanceFor(mConnection);
			// Manual mode stops Smack from answering subscription requests by itself.
			mRoster.setSubscriptionMode(Roster.SubscriptionMode.manual);
			// The listeners are attached before login, so the roster sent at login is stored.
			mRoster.addRosterListener(mRosterListener);
			mRoster.addSubscribeListener(this::subscriptionRequested);
			// These calls block on the worker thread, and reconnect_required is cleared only once
			// login succeeds.
			mConnection.connect().login();
			mConfig.reconnect_required = false;
			sendOwnPresence();
			setState(ConnectionState.ONLINE, null);
		} catch (Exception e) {
			Log.e(TAG, "connect", e);
			// Drops a half-open connection before closed() clears the field and reports
			// DISCONNECTED with the error text.
			if (mConnection != null)
				mConnection.disconnect();
			closed(e.getMessage());
		}
	}

	private void doDisconnect() {
		if (mConnection == null)
			return;
		// Callbacks see DISCONNECTING and then OFFLINE, whereas an error close goes straight to
		// DISCONNECTED.
		setState(ConnectionState.DISCONNECTING, null);
		mConnection.disconnect();
		mConnection = null;
		setState(ConnectionState.OFFLINE, null);
	}

	private void closed(String error) {
		mConnection = null;
		setState(ConnectionState.DISCONNECTED, error);
	}

	/**
	 * The method is synchronized because the worker and Smack's threads both call it, and
	 * RemoteCallbackList allows only one broadcast at a time.
	 */
	private synchronized void setState(ConnectionState state, String error) {
		mState = state;
		mLastError = error;
		// beginBroadcast returns the count, so 3 callbacks are visited at indices 2, 1 and 0.
		for (int i = mCallbacks.beginBroadcast() - 1; i >= 0; i--) {
			try {
				mCallbacks.getBroadcastItem(i).connectionStateChanged(state.ordinal());
			} catch (RemoteException e) {
				Log.e(TAG, "callback", e);
			}
		}
		mCallbacks.finishBroadcast();
	}

	private void sendOwnPresence() throws Exception {
		StatusMode mode = StatusMode.fromString(mConfig.statusMode);
		PresenceBuilder presence = mConnection.getStanzaFactory().buildPresenceStanza();
		// A null, offline or subscribe mode sets no Presence.Mode, so the presence goes out as
		// plain available. Other modes are converted by name, so each must match a Presence.Mode
		// constant.
		if (mode != null && mode != StatusMode.offline && mode != StatusMode.subscribe)
			presence.setMode(Presence.Mode.valueOf(mode.name()));
		// An empty message sends no status text.
		if (!mConfig.statusMessage.isEmpty())
			presence.setStatus(mConfig.statusMessage);
		mConnection.sendStanza(presence.build());
		mConfig.presence_required = false;
	}

	private void messageReceived(Stanza stanza) {
		// The message is stored under the sender's bare Jabber ID, so all of a contact's resources
		// share one chat.
		if (stanza.getFrom() != null)
			storeMessage(stanza.getFrom().asBareJid().toString(), ((Message) stanza).getBody(), false);
	}

	private void storeMessage(String jid, String message, boolean fromMe) {
		ContentValues values = new ContentValues();
		values.put("jid", jid);
		values.put("message", message);
		// The date is the local time of storing in milliseconds, which ChatWindow sorts by.
		values.put("date", System.currentTimeMillis());
		values.put("from_me", fromMe ? 1 : 0);
		// Own messages are stored already read, while received ones stay unread until ChatWindow
		// shows them.
		values.put("read", fromMe ? 1 : 0);
		getContentResolver().insert(ChatProvider.CONTENT_URI, values);
	}

	/** A contact asks for our presence: it waits in the roster as StatusMode.subscribe for the user's answer. */
	private SubscribeListener.SubscribeAnswer subscriptionRequested(Jid from, Presence presence) {
		ContentValues values = new ContentValues();
		values.put("jid", from.asBareJid().toString());
		values.put("alias", from.asBareJid().toString());
		values.put("status_mode", StatusMode.subscribe.ordinal());
		values.put("status_message", presence.getStatus());
		// The unique jid replaces any existing row for this contact, so a known contact asking
		// again becomes a subscribe row.
		getContentResolver().insert(RosterProvider.CONTENT_URI, values);
		// Returning null makes no decision here; the user answers later through
		// sendPresenceRequest, for example with subscribed.
		return null;
	}

	private void storeContact(BareJid jid) {
		RosterEntry entry = mRoster.getEntry(jid);
		// An address no longer in the roster is skipped.
		if (entry == null)
			return;
		ContentValues values = presenceValues(jid);
		values.put("jid", jid.toString());
		values.put("alias", entry.getName() != null ? entry.getName() : jid.toString());
		// Only the first group is kept, and a contact in no group gets the empty string, which the
		// grouped query returns as one group of its own.
		values.put("roster_group", entry.getGroups().isEmpty() ? "" : entry.getGroups().get(0).getName());
		getContentResolver().insert(RosterProvider.CONTENT_URI, values);
	}

	private ContentValues presenceValues(BareJid jid) {
		Presence presence = mRoster.getPresence(jid);
		ContentValues values = new ContentValues();
		// Unavailable presence maps to offline. Available presence maps its Presence.Mode to the
		// StatusMode of the same name.
		values.put("status_mode", (presence.isAvailable() ? StatusMode.valueOf(presence.getMode().name())
				: StatusMode.offline).ordinal());
		values.put("status_message", presence.getStatus());
		return values;
	}

	private final RosterListener mRosterListener = new RosterListener() {
		@Override
		public void entriesAdded(Collection<Jid> addresses) {
			for (Jid jid : addresses)
				storeContact(jid.asBareJid());
		}

		@Override
		public void entriesUpdated(Collection<Jid> addresses) {
			// Updated entries take the same path, replacing their rows through the unique jid.
			entriesAdded(addresses);
		}

		@Override
		public void entriesDeleted(Collection<Jid> addresses) {
			// The row is removed by bare Jabber ID, and the provider notifies only if a row
			// matched.
			for (Jid jid : addresses)
				getContentResolver().delete(RosterProvider.CONTENT_URI, "jid = ?", new String[] { jid.asBareJid().toString() });
		}

		@Override
		public void presenceChanged(Presence presence) {
			BareJid jid = presence.getFrom().asBareJid();
			// Only the status columns change, so a presence from a contact with no row updates 0
			// rows and notifies no one.
			getContentResolver().update(RosterProvider.CONTENT_URI, presenceValues(jid), "jid = ?",
					new String[] { jid.toString() });
		}
	};

	/**
	 * Works like Runnable but may throw, so Smack's checked exceptions reach whenOnline's handler.
	 */
	private interface Job {
		void run() throws Exception;
	}

	/** Runs the job on the worker thread if logged in; a failure is logged. */
	private void whenOnline(String what, Job job) {
		mWorker.execute(() -> {
			try {
				// The state is checked when the job runs, not when it is queued, so a job queued
				// before a disconnect is skipped without notice.
				if (mState == ConnectionState.ONLINE)
					job.run();
			} catch (Exception e) {
				Log.e(TAG, what, e);
			}
		});
	}

	private RosterEntry entry(String user) throws Exception {
		// Throws if user is not a valid bare Jabber ID, and gives null for an address not in the
		// roster.
		return mRoster.getEntry(JidCreate.bareFrom(user));
	}

	private final IXMPPRosterService.Stub mBinder = new IXMPPRosterService.Stub() {
		@Override
		public void registerRosterCallback(IXMPPRosterCallback callback) {
			mCallbacks.register(callback);
		}

		@Override
		public void unregisterRosterCallback(IXMPPRosterCallback callback) {
			mCallbacks.unregister(callback);
		}

		@Override
		public int getConnectionState() {
			return mState.ordinal();
		}

		@Override
		public String getConnectionStateString() {
			// The connection_states array is indexed by ordinal, so it must follow
			// ConnectionState's order. With an error, the result reads as the state text, a colon,
			// and the error.
			String state = getResources().getStringArray(R.array.connection_states)[mState.ordinal()];
			return mLastError == null ? state : state + ": " + mLastError;
		}

		@Override
		public boolean isAuthenticated() {
			return mState == ConnectionState.ONLINE;
		}

		@Override
		public void connect() {
			// Connect and disconnect run whatever the state, because doConnect and doDisconnect
			// check the connection field themselves.
			mWorker.execute(XMPPService.this::doConnect);
		}

		@Override
		public void disconnect() {
			mWorker.execute(XMPPService.this::doDisconnect);
		}

		@Override
		public void setStatusFromConfig() {
			whenOnline("status", XMPPService.this::sendOwnPresence);
		}

		@Override
		public void addRosterItem(String user, String alias, String group) {
			// An empty group becomes null, adding the contact with no group, and the subscription
			// request goes out with the add.
			whenOnline("add " + user, () -> mRoster.createItemAndRequestSubscription(JidCreate.bareFrom(user), alias,
					group.isEmpty() ? null : new String[] { group }));
		}

		@Override
		public void removeRosterItem(String user) {
			whenOnline("remove " + user, () -> mRoster.removeEntry(entry(user)));
		}

		@Override
		public void renameRosterItem(String user, String newName) {
			whenOnline("rename " + user, () -> entry(user).setName(newName));
		}

		@Override
		public void renameRosterGroup(String group, String newGroup) {
			whenOnline("rename " + group, () -> mRoster.getGroup(group).setName(newGroup));
		}

		@Override
		public void moveRosterItemToGroup(String user, String group) {
			// Calling createItem on an existing entry rewrites its groups while keeping its
			// current name.
			whenOnline("move " + user, () -> mRoster.createItem(JidCreate.bareFrom(user), entry(user).getName(),
					group.isEmpty() ? null : new String[] { group }));
		}

		@Override
		public void sendPresenceRequest(String user, String type) {
			// The type is parsed by Presence.Type.fromString: subscribed accepts a pending request
			// and unsubscribed refuses it.
			whenOnline(type + " " + user, () -> mConnection.sendStanza(mConnection.getStanzaFactory()
					.buildPresenceStanza().to(JidCreate.bareFrom(user)).ofType(Presence.Type.fromString(type)).build()));
		}

		@Override
		public void sendMessage(String user, String message) {
			// The message is stored locally first, whatever happens next, so the chat shows it
			// even when the send is skipped.
			storeMessage(user, message, true);
			// entityBareFrom needs the user@host form, and the chat-type message goes to the bare
			// address.
			whenOnline("message to " + user, () -> mConnection.sendStanza(mConnection.getStanzaFactory()
					.buildMessageStanza().to(JidCreate.entityBareFrom(user)).ofType(Message.Type.chat)
					.setBody(message).build()));
		}
	};
}
