/*
 * Uses the whole item text as its section, so each run of equal consecutive values, such as one
 * day's string, gets a single header.
 */
package com.meldarix.app.ui.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

/** A message thread's day headers: each item is its day's text. */
public class IMSectionListAdapter extends SectionListAdapter {

    public IMSectionListAdapter(Context context, LayoutInflater inflater, BaseAdapter linked) {
        super(context, inflater, linked);
    }

    @Override
    protected String section(Object item) {
        return String.valueOf(item);
    }
}
