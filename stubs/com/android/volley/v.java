/*
 * A small working replacement of the forked Volley core's log: writes to logcat under "Volley";
 * debug lines only while b is set.
 */
package com.android.volley;

import android.util.Log;

public class v {

    private static final String TAG = "Volley";

    /**
     * Whether debug lines are written.
     */
    public static boolean b = Log.isLoggable(TAG, Log.VERBOSE);

    public static void a(String format, Object... args) {
        if (b) {
            Log.d(TAG, String.format(format, args));
        }
    }

    public static void b(String format, Object... args) {
        Log.w(TAG, String.format(format, args));
    }

    public static void c(String format, Object... args) {
        Log.e(TAG, String.format(format, args));
    }
}
