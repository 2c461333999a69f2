package com.nullwire.trace;

import android.content.Context;

/**
 * Stand-in for android-remote-stacktrace's ExceptionHandler, which Maven does not serve: only the
 * member this app calls. The real one posts crash stack traces to the given URL; this one sends nothing.
 */
public class ExceptionHandler {

	/**
	 * Always returns false and sets no uncaught-exception handler, whereas the library's register
	 * installs one.
	 */
	public static boolean register(Context context, String url) {
		return false;
	}
}
