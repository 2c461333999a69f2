/*
 * Reads the last known fix once, in the constructor, from the enabled providers. The getters then
 * report that fix, or 0 for both coordinates when none was found or the location permission is
 * missing.
 */
package com.meldarix.app.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/** The last known position of the device, from any enabled provider. */
public class GetLocation {

    private Location location;

    public GetLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                // A later provider's non-null fix replaces an earlier one, so the result comes
                // from the last provider in the list that had a fix, not from the newest fix.
                if (last != null) location = last;
            }
        } catch (SecurityException e) {
            location = null;
        }
    }

    public boolean canGetLocation() {
        return location != null;
    }

    public double getLatitude() {
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0 : location.getLongitude();
    }
}
