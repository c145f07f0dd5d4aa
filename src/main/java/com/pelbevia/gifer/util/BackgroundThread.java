/*
 * Runs posted tasks one at a time, in post order, on one shared background thread created on the
 * first post. post holds the class lock, so concurrent first calls create only one thread and
 * handler.
 */
package com.pelbevia.gifer.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

public class BackgroundThread extends HandlerThread {
    private static Handler handler;
    private static BackgroundThread sInstance;

    public BackgroundThread() {
        super("BackgroundThread", Process.THREAD_PRIORITY_DEFAULT);
    }

    private static void ensureStarted() {
        if (sInstance == null) {
            sInstance = new BackgroundThread();
            sInstance.start();
            // getLooper blocks until the new thread has prepared its looper.
            handler = new Handler(sInstance.getLooper());
        }
    }

    public static void post(Runnable runnable) {
        synchronized (BackgroundThread.class) {
            ensureStarted();
            handler.post(runnable);
        }
    }
}
