/*
 * Stand-in for ExoPlayer's playback error: what the stand-in engine (g_2) reports when it can't
 * read the media.
 */
package com.google.android.a;

public class f_2 extends Exception {

    public f_2(Throwable cause) {
        super(cause);
    }
}
