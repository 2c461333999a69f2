package com.actionbarsherlock.view;

/** Stand-in for ActionBarSherlock's MenuItem, which Maven serves only as an apklib: only the members this app calls. */
public interface MenuItem {

	MenuItem setIcon(int iconRes);

	MenuItem setTitle(CharSequence title);
}
