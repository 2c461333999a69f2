/*
 * Prefixes every tag with "Meldarix/" and turns the message into a string first, so a null message
 * is logged as "null".
 */
package com.meldarix.app.utils;

/** The app's log, under one tag prefix. */
public class Log {

    public static void e(String tag, String msg) {
        android.util.Log.e("Meldarix/" + tag, "" + msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d("Meldarix/" + tag, "" + msg);
    }
}
