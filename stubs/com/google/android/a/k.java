/*
 * Stand-in for ExoPlayer's audio renderer. It plays no sound; it holds the media for the stand-in
 * engine (g_2).
 */
package com.google.android.a;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.decoder.AudioDecoderCounters;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;

public class k extends m {

    /** The audio renderer's listener. */
    public interface a_2 {
        void a(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);

        void a(AudioDecoderCounters counters);
    }

    public k(ExtractorSampleSource source, l codecSelector, Object drmSessionManager,
            boolean playClearSamplesWithoutKeys, Handler handler, a_2 listener, AudioCapabilities audioCapabilities, int streamType) {
        super(source);
    }
}
