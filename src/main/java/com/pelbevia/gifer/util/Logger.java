/*
 * Static shortcuts to android.util.Log, one per level. log and trace both write at verbose; trace
 * turns any object into text with String.valueOf, so a null message prints as "null".
 */
package com.pelbevia.gifer.util;

import android.util.Log;

public class Logger {

    public static void log(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void trace(String tag, Object msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
