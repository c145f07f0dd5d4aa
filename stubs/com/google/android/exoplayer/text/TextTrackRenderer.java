/*
 * Stand-in for ExoPlayer's text track renderer. The stand-in renders no subtitles, so it plays
 * nothing.
 */
package com.google.android.exoplayer.text;

import android.os.Looper;

import com.google.android.a.v;
import com.google.android.a.x;

public final class TextTrackRenderer extends x {

    public TextTrackRenderer(v source, TextRenderer textRenderer, Looper textRendererLooper) {
    }
}
