/*
 * Stand-in for ExoPlayer's audio renderer. It plays no sound; it holds the media for the stand-in
 * engine (g_2).
 */
package com.google.android.a;

import android.os.Handler;

import com.google.android.a.d.h;

public class k extends m {

    /** The audio renderer's listener. */
    public interface a_2 {
        void a(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);

        void a(com.google.android.a.a.b.d counters);
    }

    public k(h source, l codecSelector, Object drmSessionManager, boolean playClearSamplesWithoutKeys,
            Handler handler, a_2 listener, com.google.android.a.a.a_2 audioCapabilities, int streamType) {
        super(source);
    }
}
