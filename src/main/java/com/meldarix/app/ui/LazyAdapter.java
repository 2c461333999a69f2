package com.meldarix.app.ui;

/** The type of the call history's unused adapter field; its rows are bound by a SimpleAdapter. */
public class LazyAdapter {
}
