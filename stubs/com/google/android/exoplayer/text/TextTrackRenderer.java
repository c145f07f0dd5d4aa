/*
 * Stand-in for ExoPlayer's text track renderer. The stand-in renders no subtitles, so it plays
 * nothing.
 */
package com.google.android.exoplayer.text;

import android.os.Looper;

import com.google.android.exoplayer.SingleSampleSource;
import com.google.android.exoplayer.TrackRenderer;

public final class TextTrackRenderer extends TrackRenderer {

    public TextTrackRenderer(SingleSampleSource source, TextRenderer textRenderer, Looper textRendererLooper) {
    }
}
