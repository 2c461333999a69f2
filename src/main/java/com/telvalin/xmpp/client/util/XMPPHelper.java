/*
 * Checks that a Jabber ID is a bare local part and domain, and normalises its case.
 */
package com.telvalin.xmpp.client.util;

import com.telvalin.xmpp.client.exceptions.VOXXMPPAdressMalformedException;

public class XMPPHelper {

    /** Returns the Jabber ID in lower case when it is user@host, else throws. */
    public static String verifyJabberID(String jid) throws VOXXMPPAdressMalformedException {
        // The pattern forbids '/', whitespace and a second '@': 'Bob@Host' gives 'bob@host', while
        // 'bob@host/phone' and null throw.
        if (jid != null && jid.matches("[^@\\s/]+@[^@\\s/]+")) return jid.toLowerCase();
        throw new VOXXMPPAdressMalformedException("Malformed Jabber ID: " + jid);
    }
}
