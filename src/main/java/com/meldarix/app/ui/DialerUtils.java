/*
 * Sets up one keypad key per call: it finds the view by id in the activity, then gives it a tag, a
 * click listener and either a text label or a background drawable. The long-press variant also
 * adds a long-click listener. The activity's content view must already be set, because each method
 * uses the found view directly.
 */
package com.meldarix.app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/** Wires the keypad's keys: each gets its tag, label or image, and listeners. */
public class DialerUtils {

    public static void setDialerTextButton(Activity activity, int viewId, String digit, String letters, int tag,
                                           View.OnClickListener listener, float textSize) {
        TextView key = (TextView) activity.findViewById(viewId);
        // When the letters are blank or only spaces, the label is just the digit; otherwise the
        // digit and the trimmed letters are joined with one space, so "2" and " ABC " give "2
        // ABC".
        key.setText(letters.trim().length() == 0 ? digit : digit + " " + letters.trim());
        key.setTextSize(textSize / 2);
        key.setTag(tag);
        key.setOnClickListener(listener);
    }

    public static void setDialerImageButton(Activity activity, int viewId, int drawableRes, int tag,
                                            View.OnClickListener listener) {
        View key = activity.findViewById(viewId);
        key.setBackgroundResource(drawableRes);
        key.setTag(tag);
        key.setOnClickListener(listener);
    }

    public static void setLongDialerImageButton(Activity activity, int viewId, int drawableRes, int tag,
                                                View.OnClickListener listener, View.OnLongClickListener longListener) {
        setDialerImageButton(activity, viewId, drawableRes, tag, listener);
        activity.findViewById(viewId).setOnLongClickListener(longListener);
    }
}
