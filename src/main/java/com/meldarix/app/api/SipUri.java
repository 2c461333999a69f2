package com.meldarix.app.api;

/** Parts of a SIP address such as "Name" <sip:user@host>. */
public class SipUri {

    /** The user part: "sip:100102@127.0.0.1" gives "100102". */
    public static String getDisplayedSimpleContact(String uri) {
        // Drops everything up to '<', everything from '>', and a leading sip: or sips:. So "Name"
        // <sips:100@host> gives "100", and null gives "".
        String user = uri == null ? "" : uri.replaceAll(".*<|>.*", "").replaceFirst("^sips?:", "");
        int at = user.indexOf('@');
        return at < 0 ? user : user.substring(0, at);
    }
}
