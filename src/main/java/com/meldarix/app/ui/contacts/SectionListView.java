/*
 * Declares only the constructor used when inflating from a layout, and otherwise behaves as a
 * plain ListView.
 */
package com.meldarix.app.ui.contacts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** The phone contacts list, with letter headers from its SectionListAdapter. */
public class SectionListView extends ListView {

    public SectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
