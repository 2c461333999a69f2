/*
 * SimpleAdapter binds each key in from to the view at the same index in to, and reads a string
 * bound to an ImageView as a resource id or URI.
 */
package com.meldarix.app.ui;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.HashMap;
import java.util.List;

/** The rows of a "more" list: a text and an image given by its resource id. */
public class MoreListAdapter extends SimpleAdapter {

    public MoreListAdapter(Context context, List<HashMap<String, String>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }
}
