/*
 * A text field for a group name whose dropdown offers the existing groups passed in.
 */
package com.telvalin.xmpp.client.dialogs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import java.util.List;

/** A roster group's name: typed, or picked from the existing groups. */
public class GroupNameView extends AutoCompleteTextView {

	public GroupNameView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGroupList(List<String> groups) {
		setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, groups));
		setThreshold(0);
	}

	public String getGroupName() {
		// The name is trimmed, so " Friends " and "Friends" name the same group.
		return getText().toString().trim();
	}
}
