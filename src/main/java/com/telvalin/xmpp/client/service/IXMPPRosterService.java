/*
 * Declares the calls the screens make on XMPPService, each able to throw RemoteException, plus a
 * Stub that the service subclasses. The Stub attaches itself under a descriptor, so asInterface
 * returns that same object through queryLocalInterface. For a binder whose queryLocalInterface
 * returns null, as one from another process does, asInterface yields null.
 */
package com.telvalin.xmpp.client.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.telvalin.xmpp.client.IXMPPRosterCallback;

/** The XMPP service's binder interface: connection, presence, roster and chat messages. */
public interface IXMPPRosterService extends IInterface {

	/**
	 * The service keeps callbacks in a RemoteCallbackList and reports each state change through
	 * them as an ordinal.
	 */
	void registerRosterCallback(IXMPPRosterCallback callback) throws RemoteException;

	void unregisterRosterCallback(IXMPPRosterCallback callback) throws RemoteException;

	/** A ConnectionState ordinal. */
	int getConnectionState() throws RemoteException;

	String getConnectionStateString() throws RemoteException;

	boolean isAuthenticated() throws RemoteException;

	void connect() throws RemoteException;

	void disconnect() throws RemoteException;

	void setStatusFromConfig() throws RemoteException;

	/**
	 * An empty group means the contact belongs to no group.
	 */
	void addRosterItem(String user, String alias, String group) throws RemoteException;

	void removeRosterItem(String user) throws RemoteException;

	void renameRosterItem(String user, String newName) throws RemoteException;

	void renameRosterGroup(String group, String newGroup) throws RemoteException;

	void moveRosterItemToGroup(String user, String group) throws RemoteException;

	/** type: a presence type such as "subscribed" or "unsubscribed". */
	void sendPresenceRequest(String user, String type) throws RemoteException;

	void sendMessage(String user, String message) throws RemoteException;

	/** The service's binder; the service runs in the app's process, so a bound binder is this object. */
	abstract class Stub extends Binder implements IXMPPRosterService {

		private static final String DESCRIPTOR = "com.telvalin.xmpp.client.service.IXMPPRosterService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IXMPPRosterService asInterface(IBinder binder) {
			// Casts the local interface, and a null binder gives null.
			return binder == null ? null : (IXMPPRosterService) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
