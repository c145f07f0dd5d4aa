/*
 * Stand-in for ExoPlayer's video renderer. It decodes nothing; the stand-in engine (g_2) hands it
 * the video size read from the media, which it tells its listener on its handler.
 */
package com.google.android.a;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.decoder.VideoDecoderCounters;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;

public class o extends m {

    /** The video renderer's listener. */
    public interface a_2 {
        void a(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void a(int droppedFrames, long elapsedMs);

        void b(Surface surface);

        void a(String decoderName, long initializedTimestampMs, long initializationDurationMs);

        void a(m.a_2 error);

        void a(MediaCodec.CryptoException e);

        void a(VideoDecoderCounters counters);
    }

    private final Handler handler;
    private final a_2 listener;

    public o(Context context, ExtractorSampleSource source, l codecSelector, int scalingMode,
            long allowedJoiningTimeMs, Handler handler, a_2 listener, int maxDroppedFramesToNotify) {
        super(source);
        this.handler = handler;
        this.listener = listener;
    }

    void reportVideoSize(int width, int height) {
        handler.post(() -> listener.a(width, height, 0, 1f));
    }
}
