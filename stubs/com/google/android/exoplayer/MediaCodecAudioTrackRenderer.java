/*
 * Stand-in for ExoPlayer's audio renderer. It plays no sound; it holds the media for the stand-in
 * engine (ExoPlayer).
 */
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.decoder.AudioDecoderCounters;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;

public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

    /** The message type of a volume to play at. */
    public static final int MSG_SET_VOLUME = 1;

    /** The audio renderer's listener. */
    public interface EventListener {
        void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);

        void onAudioCounters(AudioDecoderCounters counters);
    }

    public MediaCodecAudioTrackRenderer(ExtractorSampleSource source,
            MediaCodecSelector mediaCodecSelector, Object drmSessionManager,
            boolean playClearSamplesWithoutKeys, Handler eventHandler, EventListener eventListener,
            AudioCapabilities audioCapabilities, int streamType) {
        super(source);
    }
}
