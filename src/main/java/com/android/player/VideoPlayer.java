package com.android.player;

import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

import com.google.android.a.e_2;
import com.google.android.a.f_2;
import com.google.android.a.g_2;
import com.google.android.a.k;
import com.google.android.a.m;
import com.google.android.a.o;
import com.google.android.a.x;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.decoder.AudioDecoderCounters;
import com.google.android.exoplayer.decoder.VideoDecoderCounters;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.util.PlayerControl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps {@link g_2} to provide a flat interface
 * for the player's state.
 */
public class VideoPlayer implements TextRenderer, g_2.c,
        k.a_2, o.a_2 {

    /**
     * Listener for buffering updates.
     */
    public interface PlaybackListener {
        void onBuffering();
        void onIdle();
    }

    /**
     * Listener for various decoder events.
     */
    public interface DecoderListener {
        void onDecoderInitialized(String decoderName,
                long initializedTimestampMs, long temporaryStallMs);
        void onAudioUnderrun(int bufferSize, long bufferSizeMs);
    }

    /**
     * Listener for playback errors.
     */
    public interface ErrorListener {
        void onCryptoError(MediaCodec.CryptoException e);
        void onVideoCounters(VideoDecoderCounters counters);
        void onAudioCounters(AudioDecoderCounters counters);
        void onPlaybackError(m.a_2 error);
    }

    /**
     * Listener for cue updates.
     */
    public interface CueListener {
        void onCues(List<Cue> cues);
    }

    /**
     * Listener for changes in the player.
     */
    public interface EventListener {
        void onPlayerError(Exception e);
        void onStateChanged(boolean playWhenReady, int playbackState);
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    /**
     * Supplies the renderers for the player to play media with.
     */
    public interface SourceProvider {

        /**
         * Release the sources from memory.
         */
        void release();

        /**
         * Prepare the source provider, passing in the player to play with.
         */
        void prepare(VideoPlayer player);

        /**
         * Obtain the initial window to play from in this source.
         */
        int getStartWindowIndex();

        /**
         * Obtain the initial position to play from in this source.
         */
        int getStartPositionMs();
    }

    private final CopyOnWriteArrayList<EventListener> listeners;
    private final g_2 player;
    private final PlayerControl playerWrapper;
    private final Handler handler;
    private final SourceProvider sourceProvider;

    private Surface surface;
    private PlaybackListener playbackListener;
    private DecoderListener decoderListener;
    private ErrorListener errorListener;
    private CueListener cueListener;

    private x audioRenderer;
    private x videoRenderer;
    private com.google.android.a.b_2 decoderCounters;
    private Format videoFormat;

    private BandwidthMeter bandwidthMeter;
    private int playbackState;
    private int prepareState;
    private boolean playing;

    public VideoPlayer(SourceProvider provider, boolean allowSeek) {
        this(provider, allowSeek, false);
    }

    public VideoPlayer(SourceProvider provider, boolean allowSeek, boolean showStats) {
        this.sourceProvider = provider;
        this.player = g_2.b.a(4, 1000,
                5000, provider.getStartWindowIndex(), provider.getStartPositionMs());
        this.player.a(this);

        // Ignore seek requests when seeking is not allowed.
        if (!allowSeek) {
            playerWrapper = new PlayerControl(player) {
                @Override
                public void seekTo(int windowIndex) {
                }
            };
        } else {
            playerWrapper = new PlayerControl(player);
        }

        handler = new Handler();
        listeners = new CopyOnWriteArrayList<>();
        playbackState = 1;
        prepareState = 1;

        player.a(2, -1);
    }

    private void sendSurface(boolean blocking) {
        if (videoRenderer != null) {
            if (blocking) {
                player.b(videoRenderer, 1, surface);
            } else {
                player.a(videoRenderer, 1, surface);
            }
        }
    }

    private void updateState() {
        boolean newPlaying = player.b();
        int newState = getPlaybackState();
        if (playing != newPlaying || playbackState != newState) {
            for (EventListener listener : listeners) {
                listener.onStateChanged(newPlaying, newState);
            }
            playing = newPlaying;
            playbackState = newState;
        }
    }

    // Public API.

    public int getRendererType(int index) {
        return player.a(index);
    }

    public PlayerControl getPlayerWrapper() {
        return playerWrapper;
    }

    public void seek(long position) {
        player.a(position);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.a(playWhenReady);
    }

    public boolean isPlayWhenReady() {
        return player.b();
    }

    /**
     * Return the state of this player, mimicking exoplayer's state constants.
     */
    public int getPlaybackState() {
        // Sources are still being prepared: report buffering.
        if (prepareState == 2) {
            return 2;
        }

        int playerState = player.a();
        // Renderers are set but the player is still idle: report buffering.
        if (prepareState == 3
                && playerState == 1) {
            return 2;
        }

        return playerState;
    }

    public void setVideoSurface(Surface surface) {
        this.surface = surface;
        sendSurface(false);
    }

    public void setDecoderListener(DecoderListener decoderListener) {
        this.decoderListener = decoderListener;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void setPlaybackListener(PlaybackListener listener) {
        playbackListener = listener;
    }

    public void setRepeatMode(int repeatMode) {
        player.b(repeatMode);
    }

    public void setMuted(boolean muted) {
        if (muted) {
            player.a(audioRenderer, 1, Float.valueOf(0));
        } else {
            player.a(audioRenderer, 1, Float.valueOf(1));
        }
    }

    public void prepare() {
        if (prepareState == 3) {
            player.c();
        }
        sourceProvider.release();
        videoFormat = null;
        videoRenderer = null;
        prepareState = 2;
        updateState();
        sourceProvider.prepare(this);
    }

    public void release() {
        sourceProvider.release();
        prepareState = 1;
        surface = null;
        player.c();
    }

    // Internal interaction.

    Handler getHandler() {
        return handler;
    }

    void prepare(x[] r, BandwidthMeter bandwidthMeter) {
        for (int i = 0; i < 4; i++) {
            // Fill empty slots with dummy renderers.
            if (r[i] == null) {
                r[i] = new e_2();
            }
        }
        this.videoRenderer = r[0];
        this.audioRenderer = r[1];
        this.decoderCounters = videoRenderer instanceof m
                ? ((m) videoRenderer).a : r[1] instanceof m
                ? ((m) r[1]).a : null;
        this.bandwidthMeter = bandwidthMeter;
        sendSurface(false);
        player.a(r);
        prepareState = 3;
    }
    // Player Listener.

    @Override
    public void a(boolean playWhenReady, int playbackState) {
        updateState();
    }

    @Override
    public void a(int renderer, long droppedCount) {

    }

    @Override
    public void a(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        if (decoderListener != null) {
            decoderListener.onAudioUnderrun(bufferSize, bufferSizeMs);
        }
    }

    @Override
    public void a(String decoderName, long initializedTimestampMs, long temporaryStallMs) {
        if (decoderListener != null) {
            decoderListener.onDecoderInitialized(decoderName, initializedTimestampMs, temporaryStallMs);
        }
    }

    @Override
    public void c(int enabled) {
        if (playbackListener != null) {
            if (enabled == 1) {
                playbackListener.onIdle();
            } else if (enabled == 2) {
                playbackListener.onBuffering();
            }
        }
    }

    @Override
    public void a(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        for (EventListener listener : listeners) {
            listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }

    @Override
    public void b(Surface surface) {

    }

    @Override
    public void f() {

    }

    @Override
    public void onCues(List<Cue> cues) {
        if (cueListener != null && getRendererType(2) != -1) {
            cueListener.onCues(cues);
        }
    }

    @Override
    public void a(AudioDecoderCounters counters) {
        if (errorListener != null) {
            errorListener.onAudioCounters(counters);
        }
    }

    @Override
    public void a(VideoDecoderCounters counters) {
        if (errorListener != null) {
            errorListener.onVideoCounters(counters);
        }
    }

    @Override
    public void a(m.a_2 error) {
        if (errorListener != null) {
            errorListener.onPlaybackError(error);
        }
    }

    @Override
    public void a(f_2 e) {
        prepareState = 1;
        for (EventListener listener : listeners) {
            listener.onPlayerError(e);
        }
    }

    @Override
    public void a(MediaCodec.CryptoException e) {
        if (errorListener != null) {
            errorListener.onCryptoError(e);
        }
    }
}
