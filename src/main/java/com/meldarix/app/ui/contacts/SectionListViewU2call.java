/*
 * Inherits SectionListView unchanged and also has only the constructor that layout inflation
 * calls.
 */
package com.meldarix.app.ui.contacts;

import android.content.Context;
import android.util.AttributeSet;

/** The app-user contacts list. */
public class SectionListViewU2call extends SectionListView {

    public SectionListViewU2call(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
