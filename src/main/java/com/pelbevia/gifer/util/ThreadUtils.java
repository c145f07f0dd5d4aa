/*
 * Moves work onto the main thread through a single Handler bound to the main looper.
 */
package com.pelbevia.gifer.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void runOnUiThread(Runnable runnable) {
        // On the main thread already, the runnable runs at once, before this method returns; from
        // any other thread it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        // Always queued, even when called on the main thread.
        mainHandler.postDelayed(runnable, delayMillis);
    }
}
