/*
 * Stand-in for the ExoPlayer engine (made by ExoPlayer.Factory.newInstance). Nothing decodes or
 * renders. Prepared with renderers, it reads the media of the first renderer that has one, through
 * that renderer's data source, on a thread of its own; the video size goes to the video renderer's
 * listener and the player becomes ready with the media's duration. Media it can't read reports a
 * playback error (ExoPlaybackException) and the player stays idle. While ready and playing, the
 * position moves with SystemClock up to the end (ended, or back to the start when a repeat mode is
 * set and the media has a length); a seek passes through buffering. States (idle, preparing,
 * buffering, ready, ended) go to the listeners on the handler of the thread that made the player.
 * The listener's onLoadingStateChanged and onPlayWhenReadyCommitted are never called: there is no
 * loading to report, as all of the media is read while preparing.
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

import java.util.concurrent.CopyOnWriteArrayList;

public final class ExoPlayer {

    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;

    public static final int TRACK_DISABLED = -1;

    /** The player's listener. */
    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);

        void onLoadingStateChanged(int loadingState);

        void onPlayWhenReadyCommitted();
    }

    /** Makes players. */
    public static final class Factory {
        public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs,
                int startWindowIndex, int startPositionMs) {
            return new ExoPlayer(rendererCount, startPositionMs);
        }
    }

    private final Handler handler = new Handler();
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final int[] selectedTracks;
    private final Runnable endOfMedia = this::reachEnd;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private int repeatMode;
    private long durationMs = -1;
    private long positionMs;
    private long positionTimeMs;
    private int preparations;

    private ExoPlayer(int rendererCount, long startPositionMs) {
        selectedTracks = new int[rendererCount];
        positionMs = startPositionMs;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** Prepares with the renderers. */
    public void prepare(TrackRenderer... renderers) {
        int preparation = ++preparations;
        MediaCodecVideoTrackRenderer videoRenderer = null;
        ExtractorSampleSource source = null;
        for (TrackRenderer renderer : renderers) {
            if (renderer instanceof MediaCodecVideoTrackRenderer) {
                videoRenderer = (MediaCodecVideoTrackRenderer) renderer;
            }
            if (source == null) {
                source = renderer.getSource();
            }
        }
        setState(STATE_PREPARING);
        ExtractorSampleSource media = source;
        MediaCodecVideoTrackRenderer video = videoRenderer;
        Thread thread = new Thread(() -> {
            try {
                media.prepare();
                handler.post(() -> prepared(preparation, media, video));
            } catch (Exception e) {
                handler.post(() -> failed(preparation, e));
            }
        }, "ExoPlayer playback");
        thread.setDaemon(true);
        thread.start();
    }

    private void prepared(int preparation, ExtractorSampleSource media,
            MediaCodecVideoTrackRenderer video) {
        if (preparation != preparations) {
            return;
        }
        durationMs = media.durationMs;
        positionMs = Math.min(positionMs, durationMs);
        if (video != null) {
            video.reportVideoSize(media.width, media.height);
        }
        setState(STATE_READY);
    }

    private void failed(int preparation, Exception e) {
        if (preparation != preparations) {
            return;
        }
        ExoPlaybackException error = new ExoPlaybackException(e);
        handler.post(() -> {
            for (Listener listener : listeners) {
                listener.onPlayerError(error);
            }
        });
        setState(STATE_IDLE);
    }

    public int getPlaybackState() {
        return state;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            holdPosition();
            this.playWhenReady = playWhenReady;
            notifyState();
            scheduleEnd();
        }
    }

    /** Seeks to the position in milliseconds. */
    public void seekTo(long positionMs) {
        this.positionMs = Math.max(0, durationMs < 0 ? positionMs : Math.min(positionMs, durationMs));
        positionTimeMs = SystemClock.elapsedRealtime();
        if (state == STATE_READY || state == STATE_ENDED) {
            setState(STATE_BUFFERING);
            handler.post(() -> {
                if (state == STATE_BUFFERING) {
                    setState(STATE_READY);
                }
            });
        }
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    /** The track selected for the renderer, TRACK_DISABLED for none. */
    public int getSelectedTrack(int rendererIndex) {
        return selectedTracks[rendererIndex];
    }

    public void setSelectedTrack(int rendererIndex, int trackIndex) {
        selectedTracks[rendererIndex] = trackIndex;
    }

    /** Messages to renderers (surface, volume): nothing renders, so they have no effect. */
    public void sendMessage(TrackRenderer renderer, int messageType, Object message) {
    }

    public void blockingSendMessage(TrackRenderer renderer, int messageType, Object message) {
    }

    /** Stops and lets go of the media; the player may be prepared again. */
    public void stop() {
        preparations++;
        handler.removeCallbacks(endOfMedia);
        holdPosition();
        state = STATE_IDLE;
        durationMs = -1;
    }

    /** The duration in milliseconds, -1 until the media is read. */
    public long getDuration() {
        return durationMs;
    }

    public long getCurrentPosition() {
        if (state == STATE_READY && playWhenReady) {
            return Math.min(durationMs, positionMs + SystemClock.elapsedRealtime() - positionTimeMs);
        }
        return positionMs;
    }

    private void holdPosition() {
        positionMs = getCurrentPosition();
        positionTimeMs = SystemClock.elapsedRealtime();
    }

    private void setState(int state) {
        holdPosition();
        this.state = state;
        notifyState();
        scheduleEnd();
    }

    private void notifyState() {
        boolean playWhenReady = this.playWhenReady;
        int state = this.state;
        handler.post(() -> {
            for (Listener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        });
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endOfMedia);
        if (state == STATE_READY && playWhenReady) {
            handler.postDelayed(endOfMedia, durationMs - getCurrentPosition());
        }
    }

    private void reachEnd() {
        holdPosition();
        if (positionMs < durationMs) {
            scheduleEnd();
        } else if (repeatMode != 0 && durationMs > 0) {
            positionMs = 0;
            scheduleEnd();
        } else {
            setState(STATE_ENDED);
        }
    }
}
