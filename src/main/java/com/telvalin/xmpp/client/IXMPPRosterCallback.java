/*
 * Declares the single callback the XMPP service calls when the connection changes, and a Stub that
 * registers itself under the interface descriptor.
 */
package com.telvalin.xmpp.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** What the XMPP service tells a screen: the connection state, as a ConnectionState ordinal. */
public interface IXMPPRosterCallback extends IInterface {

	void connectionStateChanged(int connectionstate) throws RemoteException;

	/** A screen's callback object; the service runs in the app's process, so it is handed over as is. */
	abstract class Stub extends Binder implements IXMPPRosterCallback {

		public Stub() {
			// attachInterface makes queryLocalInterface with this descriptor return this object,
			// so an in-process caller gets it without a proxy.
			attachInterface(this, "com.telvalin.xmpp.client.IXMPPRosterCallback");
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
