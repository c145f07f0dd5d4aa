/*
 * Writes one logcat line for each player, decoder and error callback it receives. Each line except
 * the video-size one carries the seconds since start(). Failures go out at error level with the
 * exception attached, and everything else at debug. Call start() before playback: until then
 * startTimeMs is 0, and the stamps show time since boot instead.
 */
package com.android.player.logging;

import android.media.MediaCodec;
import android.os.SystemClock;
import android.util.Log;

import com.android.player.VideoPlayer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.decoder.AudioDecoderCounters;
import com.google.android.exoplayer.decoder.VideoDecoderCounters;

/**
 * Logs what the player reports, each line with the seconds since start().
 */
public class EventLogger implements VideoPlayer.EventListener, VideoPlayer.DecoderListener,
        VideoPlayer.ErrorListener {

    private static final String TAG = "EventLogger";

    /**
     * Base for time(), taken from elapsedRealtime so that wall-clock changes don't skew it.
     */
    private long startTimeMs;

    public void start() {
        startTimeMs = SystemClock.elapsedRealtime();
        Log.d(TAG, "start");
    }

    private String time() {
        // Float division keeps the milliseconds, so 1234 ms elapsed prints as "1.234s".
        return (SystemClock.elapsedRealtime() - startTimeMs) / 1000f + "s";
    }

    @Override
    public void onPlayerError(Exception e) {
        Log.e(TAG, "player error [" + time() + "]", e);
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        Log.d(TAG, "state [" + time() + ", " + playWhenReady + ", " + playbackState + "]");
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
            float pixelWidthHeightRatio) {
        // No timestamp here, unlike the other callbacks.
        Log.d(TAG, "video size [" + width + "x" + height + ", " + unappliedRotationDegrees + ", "
                + pixelWidthHeightRatio + "]");
    }

    @Override
    public void onDecoderInitialized(String decoderName, long initializedTimestampMs,
            long initializationDurationMs) {
        Log.d(TAG, "decoder initialized [" + time() + ", " + decoderName + "]");
    }

    @Override
    public void onAudioUnderrun(int bufferSize, long bufferSizeMs) {
        // Logged at error level although no exception exists, so underruns stand out next to the
        // decoder failures.
        Log.e(TAG, "audio underrun [" + time() + ", " + bufferSize + ", " + bufferSizeMs + "]");
    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {
        Log.e(TAG, "crypto error [" + time() + "]", e);
    }

    @Override
    public void onVideoCounters(VideoDecoderCounters counters) {
        // Only the moment is logged; the counter values themselves are not written out.
        Log.d(TAG, "video counters [" + time() + "]");
    }

    @Override
    public void onAudioCounters(AudioDecoderCounters counters) {
        Log.d(TAG, "audio counters [" + time() + "]");
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException error) {
        Log.e(TAG, "playback error [" + time() + "]", error);
    }
}
