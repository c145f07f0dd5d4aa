/*
 * Stand-in for ExoPlayer's video renderer. It decodes nothing; the stand-in engine (ExoPlayer)
 * hands it the video size read from the media, which it tells its listener on its handler.
 */
package com.google.android.exoplayer;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.decoder.VideoDecoderCounters;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;

public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

    /** The message type of a surface to render to. */
    public static final int MSG_SET_SURFACE = 1;

    /** The video renderer's listener. */
    public interface EventListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                float pixelWidthHeightRatio);

        void onDroppedFrames(int count, long elapsed);

        void onDrawnToSurface(Surface surface);

        void onDecoderInitialized(String decoderName, long initializedTimestampMs,
                long initializationDurationMs);

        void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onVideoCounters(VideoDecoderCounters counters);
    }

    private final Handler handler;
    private final EventListener listener;

    public MediaCodecVideoTrackRenderer(Context context, ExtractorSampleSource source,
            MediaCodecSelector mediaCodecSelector, int videoScalingMode, long allowedJoiningTimeMs,
            Handler eventHandler, EventListener eventListener, int maxDroppedFrameCountToNotify) {
        super(source);
        this.handler = eventHandler;
        this.listener = eventListener;
    }

    void reportVideoSize(int width, int height) {
        handler.post(() -> listener.onVideoSizeChanged(width, height, 0, 1f));
    }
}
