/*
 * Overrides nothing, so its sections come from each item's upper-cased first character through the
 * inherited section().
 */
package com.meldarix.app.ui.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

/** The app-user list's letter headers: the same as the phone list's. */
class SectionListAdapter_U2call extends SectionListAdapter {

    SectionListAdapter_U2call(Context context, LayoutInflater inflater, BaseAdapter linked) {
        super(context, inflater, linked);
    }
}
