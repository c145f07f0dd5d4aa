/*
 * Wraps an ExoPlayer with four renderer slots and turns its callbacks into a small set of app
 * listeners. The SourceProvider is asked for a start position at construction and for renderers on
 * each prepare(). It answers by calling prepare(TrackRenderer[], BandwidthMeter), which fills
 * empty slots, remembers the video and audio renderers, passes on the stored surface and starts
 * the library. prepareState (1 idle, 2 building sources, 3 renderers set) is combined with the
 * library's own state, so listeners see "preparing" until the library leaves idle. State changes,
 * errors and size changes go to every registered EventListener, and other events go to single
 * optional listeners.
 */
package com.android.player;

import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.CodecCounters;
import com.google.android.exoplayer.DummyTrackRenderer;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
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
 * Wraps {@link ExoPlayer} to provide a flat interface
 * for the player's state.
 */
public class VideoPlayer implements TextRenderer, ExoPlayer.Listener,
        MediaCodecAudioTrackRenderer.EventListener, MediaCodecVideoTrackRenderer.EventListener {

    /**
     * Listener for buffering updates.
     */
    public interface PlaybackListener {
        /**
         * Driven by onLoadingStateChanged: loading state 1 calls onIdle and 2 calls onBuffering.
         */
        void onBuffering();
        void onIdle();
    }

    /**
     * Listener for various decoder events.
     */
    public interface DecoderListener {
        void onDecoderInitialized(String decoderName,
                long initializedTimestampMs, long initializationDurationMs);
        /**
         * Only the buffer size and its duration are passed on; the time since the last feed is
         * dropped.
         */
        void onAudioUnderrun(int bufferSize, long bufferSizeMs);
    }

    /**
     * Listener for playback errors.
     */
    public interface ErrorListener {
        /**
         * Besides crypto and decoder setup errors, this listener also receives the audio and video
         * decoder counter reports.
         */
        void onCryptoError(MediaCodec.CryptoException e);
        void onVideoCounters(VideoDecoderCounters counters);
        void onAudioCounters(AudioDecoderCounters counters);
        void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException error);
    }

    /**
     * Listener for cue updates.
     */
    public interface CueListener {
        /**
         * Called only while the text track in slot 2 is selected.
         */
        void onCues(List<Cue> cues);
    }

    /**
     * Listener for changes in the player.
     */
    public interface EventListener {
        /**
         * onPlayerError arrives after prepareState has been reset to 1.
         */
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

    /**
     * Copy-on-write lets listeners be added while a notification loop is iterating.
     */
    private final CopyOnWriteArrayList<EventListener> listeners;
    private final ExoPlayer player;
    private final PlayerControl playerWrapper;
    /**
     * Created on the constructing thread, so that thread needs a Looper; the renderers' events and
     * the text renderer's looper come from this handler.
     */
    private final Handler handler;
    private final SourceProvider sourceProvider;

    private Surface surface;
    private PlaybackListener playbackListener;
    private DecoderListener decoderListener;
    private ErrorListener errorListener;
    private CueListener cueListener;

    private TrackRenderer audioRenderer;
    private TrackRenderer videoRenderer;
    /**
     * Taken from the video renderer when it is MediaCodec-based, otherwise from the audio
     * renderer.
     */
    private CodecCounters decoderCounters;
    private Format videoFormat;

    private BandwidthMeter bandwidthMeter;
    /**
     * The last state delivered to listeners; updateState compares against it to suppress repeat
     * notifications.
     */
    private int playbackState;
    /**
     * 1 means released or failed, 2 means the provider is building renderers, and 3 means the
     * renderers have been handed to the library.
     */
    private int prepareState;
    private boolean playing;

    public VideoPlayer(SourceProvider provider, boolean allowSeek) {
        this(provider, allowSeek, false);
    }

    public VideoPlayer(SourceProvider provider, boolean allowSeek, boolean showStats) {
        this.sourceProvider = provider;
        // Four renderer slots match the fixed loop in prepare. The start window and position come
        // from the provider, so it must be able to answer them before any prepare.
        this.player = ExoPlayer.Factory.newInstance(4, 1000,
                5000, provider.getStartWindowIndex(), provider.getStartPositionMs());
        this.player.addListener(this);

        // Ignore seek requests when seeking is not allowed.
        if (!allowSeek) {
            // This subclass swallows seekTo, so controls built on the wrapper cannot seek;
            // seek(long) below still goes straight to the player.
            playerWrapper = new PlayerControl(player) {
                @Override
                public void seekTo(int timeMillis) {
                }
            };
        } else {
            playerWrapper = new PlayerControl(player);
        }

        handler = new Handler();
        listeners = new CopyOnWriteArrayList<>();
        playbackState = ExoPlayer.STATE_IDLE;
        prepareState = 1;

        // The text track starts disabled, so onCues forwards nothing until track 2 is re-selected
        // on the underlying player; this class only offers a getter for it.
        player.setSelectedTrack(2, ExoPlayer.TRACK_DISABLED);
    }

    /**
     * Does nothing before renderers exist. prepare(TrackRenderer[], ...) sends the stored surface
     * again once they do, so a surface set early is not lost.
     */
    private void sendSurface(boolean blocking) {
        if (videoRenderer != null) {
            if (blocking) {
                player.blockingSendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
            } else {
                player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
            }
        }
    }

    /**
     * Notifies only when play-when-ready or the reported state differs from the last one sent. For
     * example, prepare() moving prepareState to 2 emits (playing, STATE_PREPARING) once.
     */
    private void updateState() {
        boolean newPlaying = player.getPlayWhenReady();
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

    public int getSelectedTrack(int index) {
        return player.getSelectedTrack(index);
    }

    public PlayerControl getPlayerWrapper() {
        return playerWrapper;
    }

    public void seek(long position) {
        player.seekTo(position);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    public boolean isPlayWhenReady() {
        return player.getPlayWhenReady();
    }

    /**
     * Return the state of this player, mimicking exoplayer's state constants.
     */
    public int getPlaybackState() {
        // Sources are still being prepared: report buffering.
        if (prepareState == 2) {
            return ExoPlayer.STATE_PREPARING;
        }

        // Once the library has left idle, its own state is returned unchanged.
        int playerState = player.getPlaybackState();
        // Renderers are set but the player is still idle: report buffering.
        if (prepareState == 3
                && playerState == ExoPlayer.STATE_IDLE) {
            return ExoPlayer.STATE_PREPARING;
        }

        return playerState;
    }

    /**
     * The surface is stored so that a later prepare can send it again, and it is sent without
     * waiting for the playback thread.
     */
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
        player.setRepeatMode(repeatMode);
    }

    /**
     * audioRenderer is assigned only in prepare(TrackRenderer[], ...), so muting is meant to
     * follow prepare; the volume message is delivered asynchronously.
     */
    public void setMuted(boolean muted) {
        if (muted) {
            player.sendMessage(audioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, Float.valueOf(0));
        } else {
            player.sendMessage(audioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, Float.valueOf(1));
        }
    }

    /**
     * Order matters: the library is stopped only if renderers were already handed over, the
     * provider is released and stale video references cleared, and listeners hear "preparing"
     * before the provider builds renderers. The shown MediaSourceFactory calls back into
     * prepare(TrackRenderer[], ...) synchronously.
     */
    public void prepare() {
        if (prepareState == 3) {
            player.stop();
        }
        sourceProvider.release();
        videoFormat = null;
        videoRenderer = null;
        prepareState = 2;
        updateState();
        sourceProvider.prepare(this);
    }

    /**
     * Resets to idle and drops the surface, but keeps listeners and the ExoPlayer instance so that
     * prepare can run again; listeners are not notified.
     */
    public void release() {
        sourceProvider.release();
        prepareState = 1;
        surface = null;
        player.stop();
    }

    // Internal interaction.

    Handler getHandler() {
        return handler;
    }

    /**
     * Expects an array of at least four entries. Null slots become dummy renderers because the
     * library was created for exactly four; index 0 is taken as video and index 1 as audio.
     * prepareState becomes 3 only after the library has been prepared.
     */
    void prepare(TrackRenderer[] r, BandwidthMeter bandwidthMeter) {
        for (int i = 0; i < 4; i++) {
            // Fill empty slots with dummy renderers.
            if (r[i] == null) {
                r[i] = new DummyTrackRenderer();
            }
        }
        this.videoRenderer = r[0];
        this.audioRenderer = r[1];
        // With MediaSourceFactory's array, slot 0 is a MediaCodecVideoTrackRenderer, so its
        // counters are used; the audio counters are used only when slot 0 is not MediaCodec-based.
        this.decoderCounters = videoRenderer instanceof MediaCodecTrackRenderer
                ? ((MediaCodecTrackRenderer) videoRenderer).codecCounters
                : r[1] instanceof MediaCodecTrackRenderer
                ? ((MediaCodecTrackRenderer) r[1]).codecCounters : null;
        this.bandwidthMeter = bandwidthMeter;
        sendSurface(false);
        player.prepare(r);
        prepareState = 3;
    }
    // Player Listener.

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        updateState();
    }

    @Override
    public void onDroppedFrames(int count, long elapsed) {

    }

    @Override
    public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        if (decoderListener != null) {
            decoderListener.onAudioUnderrun(bufferSize, bufferSizeMs);
        }
    }

    @Override
    public void onDecoderInitialized(String decoderName, long initializedTimestampMs,
            long initializationDurationMs) {
        if (decoderListener != null) {
            decoderListener.onDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
        }
    }

    /**
     * Loading states other than 1 and 2 are ignored.
     */
    @Override
    public void onLoadingStateChanged(int loadingState) {
        if (playbackListener != null) {
            if (loadingState == 1) {
                playbackListener.onIdle();
            } else if (loadingState == 2) {
                playbackListener.onBuffering();
            }
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        for (EventListener listener : listeners) {
            listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }

    @Override
    public void onDrawnToSurface(Surface surface) {

    }

    @Override
    public void onPlayWhenReadyCommitted() {

    }

    @Override
    public void onCues(List<Cue> cues) {
        // Cues are dropped while track 2 is disabled, which is its state right after construction.
        if (cueListener != null && getSelectedTrack(2) != ExoPlayer.TRACK_DISABLED) {
            cueListener.onCues(cues);
        }
    }

    @Override
    public void onAudioCounters(AudioDecoderCounters counters) {
        if (errorListener != null) {
            errorListener.onAudioCounters(counters);
        }
    }

    @Override
    public void onVideoCounters(VideoDecoderCounters counters) {
        if (errorListener != null) {
            errorListener.onVideoCounters(counters);
        }
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException error) {
        if (errorListener != null) {
            errorListener.onDecoderInitializationError(error);
        }
    }

    /**
     * Marks the player idle before notifying listeners. As a result, getPlaybackState reports the
     * library's own state, and a later prepare() skips the stop() call.
     */
    @Override
    public void onPlayerError(ExoPlaybackException e) {
        prepareState = 1;
        for (EventListener listener : listeners) {
            listener.onPlayerError(e);
        }
    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {
        if (errorListener != null) {
            errorListener.onCryptoError(e);
        }
    }
}
