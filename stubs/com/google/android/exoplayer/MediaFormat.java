/*
 * Stand-in for ExoPlayer's media format: the text format that the player package makes for
 * subtitles, which the stand-in never renders.
 */
package com.google.android.exoplayer;

public final class MediaFormat {

    public static final int NO_VALUE = -1;

    public static MediaFormat createTextFormat(String trackId, String mimeType, int bitrate,
            long durationUs, String language) {
        return new MediaFormat();
    }
}
