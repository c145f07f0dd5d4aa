/*
 * Stand-in for ExoPlayer's MediaCodec renderer: its counters (codecCounters) and its decoder error
 * (DecoderInitializationException). No codec runs; the renderer holds the media it plays for the
 * stand-in engine (ExoPlayer).
 */
package com.google.android.exoplayer;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    /** A decoder that can't be made. */
    public static class DecoderInitializationException extends Exception {
    }

    public final CodecCounters codecCounters = new CodecCounters();

    private final ExtractorSampleSource source;

    MediaCodecTrackRenderer(ExtractorSampleSource source) {
        this.source = source;
    }

    @Override
    ExtractorSampleSource getSource() {
        return source;
    }
}
