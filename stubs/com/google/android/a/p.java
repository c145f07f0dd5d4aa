/*
 * Stand-in for ExoPlayer's media format: the text format that the player package makes for
 * subtitles, which the stand-in never renders.
 */
package com.google.android.a;

public final class p {

    public static p a(String trackId, String mimeType, int bitrate, long durationUs, String language) {
        return new p();
    }
}
