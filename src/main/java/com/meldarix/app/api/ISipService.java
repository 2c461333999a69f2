/*
 * Declares the calls the screens make on the SIP service, and a Stub that the service subclasses.
 * asInterface hands back that same Stub object when the binder comes from this process.
 */
package com.meldarix.app.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The SIP service's calls, as the screens make them through HomeSIP.service. */
public interface ISipService extends IInterface {

    void makeCallWithOptions(String callee, int accountId, Bundle options) throws RemoteException;

    void setAccountRegistration(int accountId, int renew) throws RemoteException;

    void sipStop() throws RemoteException;

    void sendMessage(String message, String callee, int accountId) throws RemoteException;

    /** The binder the service hands out; the app binds it in its own process. */
    abstract class Stub extends Binder implements ISipService {

        /**
         * The key that attachInterface registers the Stub under and that queryLocalInterface looks
         * it up with.
         */
        private static final String DESCRIPTOR = "com.meldarix.app.api.ISipService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISipService asInterface(IBinder binder) {
            // Returns null for a null binder, and also for a binder with no local interface under
            // DESCRIPTOR, as a binder from another process has.
            return binder == null ? null : (ISipService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
