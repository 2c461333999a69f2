package com.actionbarsherlock.view;

/** Stand-in for ActionBarSherlock's Menu, which Maven serves only as an apklib: only the members this app calls. */
public interface Menu {

	MenuItem findItem(int id);
}
