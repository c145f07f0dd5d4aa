/*
 * Stand-in for the ExoPlayer engine, under the names the player package uses (g_2, made by
 * g_2.b.a). Nothing decodes or renders. Prepared with renderers, it reads the media of the first
 * renderer that has one, through that renderer's data source, on a thread of its own; the video
 * size goes to the video renderer's listener and the player becomes ready with the media's
 * duration. Media it can't read reports a playback error (f_2) and the player stays idle. While
 * ready and playing, the position moves with SystemClock up to the end (5 ended, or back to the
 * start when a repeat mode is set and the media has a length); a seek passes through 3 buffering.
 * States (1 idle, 2 preparing, 3 buffering, 4 ready, 5 ended) go to the listeners on the handler
 * of the thread that made the player. The listener's c and f are never called: there is no loading
 * to report, as all of the media is read while preparing.
 */
package com.google.android.a;

import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

import java.util.concurrent.CopyOnWriteArrayList;

public final class g_2 {

    /** The player's listener. */
    public interface c {
        void a(boolean playWhenReady, int playbackState);

        void a(f_2 error);

        void c(int loadingState);

        void f();
    }

    /** Makes players. */
    public static final class b {
        public static g_2 a(int rendererCount, int minBufferMs, int minRebufferMs,
                int startWindowIndex, int startPositionMs) {
            return new g_2(rendererCount, startPositionMs);
        }
    }

    private final Handler handler = new Handler();
    private final CopyOnWriteArrayList<c> listeners = new CopyOnWriteArrayList<>();
    private final int[] selectedTracks;
    private final Runnable endOfMedia = this::reachEnd;
    private int state = 1;
    private boolean playWhenReady;
    private int repeatMode;
    private long durationMs = -1;
    private long positionMs;
    private long positionTimeMs;
    private int preparations;

    private g_2(int rendererCount, long startPositionMs) {
        selectedTracks = new int[rendererCount];
        positionMs = startPositionMs;
    }

    public void a(c listener) {
        listeners.add(listener);
    }

    /** Prepares with the renderers. */
    public void a(x[] renderers) {
        int preparation = ++preparations;
        o videoRenderer = null;
        ExtractorSampleSource source = null;
        for (x renderer : renderers) {
            if (renderer instanceof o) {
                videoRenderer = (o) renderer;
            }
            if (source == null) {
                source = renderer.getSource();
            }
        }
        setState(2);
        ExtractorSampleSource media = source;
        o video = videoRenderer;
        Thread thread = new Thread(() -> {
            try {
                media.prepare();
                handler.post(() -> prepared(preparation, media, video));
            } catch (Exception e) {
                handler.post(() -> failed(preparation, e));
            }
        }, "g_2 playback");
        thread.setDaemon(true);
        thread.start();
    }

    private void prepared(int preparation, ExtractorSampleSource media, o video) {
        if (preparation != preparations) {
            return;
        }
        durationMs = media.durationMs;
        positionMs = Math.min(positionMs, durationMs);
        if (video != null) {
            video.reportVideoSize(media.width, media.height);
        }
        setState(4);
    }

    private void failed(int preparation, Exception e) {
        if (preparation != preparations) {
            return;
        }
        f_2 error = new f_2(e);
        handler.post(() -> {
            for (c listener : listeners) {
                listener.a(error);
            }
        });
        setState(1);
    }

    /** The playback state. */
    public int a() {
        return state;
    }

    public boolean b() {
        return playWhenReady;
    }

    public void a(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            holdPosition();
            this.playWhenReady = playWhenReady;
            notifyState();
            scheduleEnd();
        }
    }

    /** Seeks to the position in milliseconds. */
    public void a(long positionMs) {
        this.positionMs = Math.max(0, durationMs < 0 ? positionMs : Math.min(positionMs, durationMs));
        positionTimeMs = SystemClock.elapsedRealtime();
        if (state == 4 || state == 5) {
            setState(3);
            handler.post(() -> {
                if (state == 3) {
                    setState(4);
                }
            });
        }
    }

    public void b(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    /** The track selected for the renderer, -1 for none. */
    public int a(int rendererIndex) {
        return selectedTracks[rendererIndex];
    }

    public void a(int rendererIndex, int trackIndex) {
        selectedTracks[rendererIndex] = trackIndex;
    }

    /** Messages to renderers (surface, volume): nothing renders, so they have no effect. */
    public void a(x renderer, int messageType, Object message) {
    }

    public void b(x renderer, int messageType, Object message) {
    }

    /** Releases the media; the player may be prepared again. */
    public void c() {
        preparations++;
        handler.removeCallbacks(endOfMedia);
        holdPosition();
        state = 1;
        durationMs = -1;
    }

    /** The duration in milliseconds, -1 until the media is read. */
    public long getDuration() {
        return durationMs;
    }

    public long getCurrentPosition() {
        if (state == 4 && playWhenReady) {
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
            for (c listener : listeners) {
                listener.a(playWhenReady, state);
            }
        });
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endOfMedia);
        if (state == 4 && playWhenReady) {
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
            setState(5);
        }
    }
}
