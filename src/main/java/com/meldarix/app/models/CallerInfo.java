/*
 * Maps a SIP address to a display name from the phone's contacts through PhoneLookup, falling back
 * to the address's user part.
 */
package com.meldarix.app.models;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

import com.meldarix.app.api.SipUri;

/** Who a SIP address belongs to in the phone's contacts. */
public class CallerInfo {

    public boolean contactExists;
    public String name;

    public static CallerInfo getCallerInfoFromSipUri(Context context, String sipUri) {
        CallerInfo info = new CallerInfo();
        String number = SipUri.getDisplayedSimpleContact(sipUri);
        // The number stays as the name when no contact matches, so callers always get text to
        // show; contactExists tells the two cases apart.
        info.name = number;
        // An address with no user part gives "" and skips the lookup.
        if (number.length() == 0) return info;
        Cursor c = context.getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number)), new String[]{PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                info.contactExists = true;
                info.name = c.getString(0);
            }
            c.close();
        }
        return info;
    }
}
