package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support library's FragmentActivity, which Maven serves only as an AAR: only the
 * members this app calls (none beyond Activity's).
 */
public class FragmentActivity extends Activity {
}
