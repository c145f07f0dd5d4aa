/*
 * Stand-in for ExoPlayer's audio capabilities. Nothing plays sound in the stand-in, so it holds none.
 */
package com.google.android.exoplayer.audio;

import android.content.Context;

public final class AudioCapabilities {

    public static AudioCapabilities getCapabilities(Context context) {
        return new AudioCapabilities();
    }
}
