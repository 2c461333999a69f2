/*
 * A checked exception carrying the text shown to the user when a Jabber ID fails verification.
 */
package com.telvalin.xmpp.client.exceptions;

/** A Jabber ID that is not of the form user@host. */
public class VOXXMPPAdressMalformedException extends Exception {

    public VOXXMPPAdressMalformedException(String msg) {
        super(msg);
    }
}
