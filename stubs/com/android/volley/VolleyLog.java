/*
 * A small working replacement of the forked Volley core's log: writes to logcat under "Volley";
 * v() lines only while DEBUG is set.
 */
package com.android.volley;

import android.util.Log;

public class VolleyLog {

    private static final String TAG = "Volley";

    /**
     * Whether v() lines are written.
     */
    public static boolean DEBUG = Log.isLoggable(TAG, Log.VERBOSE);

    public static void v(String format, Object... args) {
        if (DEBUG) {
            Log.d(TAG, String.format(format, args));
        }
    }

    public static void d(String format, Object... args) {
        Log.w(TAG, String.format(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, String.format(format, args));
    }
}
