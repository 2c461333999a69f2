/*
 * Wraps an IXMPPRosterService so that no call throws RemoteException. When the binder throws,
 * actions log the error and queries return a fixed fallback: OFFLINE, an empty string or false. A
 * screen builds one from the binder it gets on binding, as ChatWindow does. Every method passes
 * its arguments to the service unchanged.
 */
package com.telvalin.xmpp.client;

import android.os.RemoteException;
import android.util.Log;

import com.telvalin.xmpp.client.service.IXMPPRosterService;
import com.telvalin.xmpp.client.util.ConnectionState;

/** The screens' side of the XMPP service: its calls, without the binder's RemoteException. */
public class XMPPRosterServiceAdapter {

	private static final String TAG = "XMPP.ServiceAdapter";
	private final IXMPPRosterService rosterService;

	public XMPPRosterServiceAdapter(IXMPPRosterService rosterService) {
		this.rosterService = rosterService;
	}

	public void registerUICallback(IXMPPRosterCallback uiCallback) {
		try {
			rosterService.registerRosterCallback(uiCallback);
		} catch (RemoteException e) {
			Log.e(TAG, "registerUICallback", e);
		}
	}

	public void unregisterUICallback(IXMPPRosterCallback uiCallback) {
		try {
			rosterService.unregisterRosterCallback(uiCallback);
		} catch (RemoteException e) {
			Log.e(TAG, "unregisterUICallback", e);
		}
	}

	public ConnectionState getConnectionState() {
		try {
			// The service answers with a ConnectionState ordinal, and indexing values() turns it
			// back into the enum, so both sides rely on the same enum order. An ordinal outside
			// the enum throws ArrayIndexOutOfBoundsException, which this catch does not handle.
			return ConnectionState.values()[rosterService.getConnectionState()];
		} catch (RemoteException e) {
			// A failed call reads as OFFLINE, so callers treat an unreachable service as not
			// connected.
			return ConnectionState.OFFLINE;
		}
	}

	public String getConnectionStateString() {
		try {
			return rosterService.getConnectionStateString();
		} catch (RemoteException e) {
			return "";
		}
	}

	public boolean isAuthenticated() {
		try {
			return rosterService.isAuthenticated();
		} catch (RemoteException e) {
			// A failed call reads as not logged in, so ChatWindow.sendMessage shows its
			// authenticate-first toast instead of sending.
			return false;
		}
	}

	public void connect() {
		try {
			rosterService.connect();
		} catch (RemoteException e) {
			Log.e(TAG, "connect", e);
		}
	}

	public void disconnect() {
		try {
			rosterService.disconnect();
		} catch (RemoteException e) {
			Log.e(TAG, "disconnect", e);
		}
	}

	public void setStatusFromConfig() {
		try {
			rosterService.setStatusFromConfig();
		} catch (RemoteException e) {
			Log.e(TAG, "setStatusFromConfig", e);
		}
	}

	/** Adds the contact to the roster and asks for its presence. */
	public void tryToAddRosterEntry(String user, String alias, String group) {
		try {
			// An empty group adds the contact to no group, because the service turns an empty
			// string into null groups.
			rosterService.addRosterItem(user, alias, group);
		} catch (RemoteException e) {
			Log.e(TAG, "tryToAddRosterEntry", e);
		}
	}

	public void removeRosterItem(String user) {
		try {
			rosterService.removeRosterItem(user);
		} catch (RemoteException e) {
			Log.e(TAG, "removeRosterItem", e);
		}
	}

	public void renameRosterItem(String user, String newName) {
		try {
			rosterService.renameRosterItem(user, newName);
		} catch (RemoteException e) {
			Log.e(TAG, "renameRosterItem", e);
		}
	}

	public void renameRosterGroup(String group, String newGroup) {
		try {
			rosterService.renameRosterGroup(group, newGroup);
		} catch (RemoteException e) {
			Log.e(TAG, "renameRosterGroup", e);
		}
	}

	public void moveRosterItemToGroup(String user, String group) {
		try {
			rosterService.moveRosterItemToGroup(user, group);
		} catch (RemoteException e) {
			Log.e(TAG, "moveRosterItemToGroup", e);
		}
	}

	public void sendPresenceRequest(String user, String type) {
		try {
			rosterService.sendPresenceRequest(user, type);
		} catch (RemoteException e) {
			Log.e(TAG, "sendPresenceRequest", e);
		}
	}

	public void sendMessage(String user, String message) {
		try {
			rosterService.sendMessage(user, message);
		} catch (RemoteException e) {
			Log.e(TAG, "sendMessage", e);
		}
	}
}
