/*
 * Subclasses the platform's cursor tree adapter without adding behaviour, so subclasses written
 * against this package's name get the framework's group and child binding unchanged.
 */
package com.telvalin.xmpp.client.util;

import android.content.Context;
import android.database.Cursor;

/** The roster's expandable list adapter base: the framework's own, under the name MainWindow uses. */
public abstract class SimpleCursorTreeAdapter extends android.widget.SimpleCursorTreeAdapter {

	public SimpleCursorTreeAdapter(Context context, Cursor cursor, int groupLayout, String[] groupFrom,
			int[] groupTo, int childLayout, String[] childFrom, int[] childTo) {
		super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
	}
}
