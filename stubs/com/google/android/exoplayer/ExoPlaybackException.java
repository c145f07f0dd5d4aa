/*
 * Stand-in for ExoPlayer's playback error: what the stand-in engine (ExoPlayer) reports when it
 * can't read the media.
 */
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
