/*
 * Stand-in for ExoPlayer's MediaCodec renderer: its counters (a) and its decoder error (a_2). No
 * codec runs; the renderer holds the media it plays for the stand-in engine (g_2).
 */
package com.google.android.a;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

public abstract class m extends x {

    /** A decoder that can't be made. */
    public static class a_2 extends Exception {
    }

    public final b_2 a = new b_2();

    private final ExtractorSampleSource source;

    m(ExtractorSampleSource source) {
        this.source = source;
    }

    @Override
    ExtractorSampleSource getSource() {
        return source;
    }
}
