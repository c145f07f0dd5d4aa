/*
 * Stand-in for ExoPlayer's player control: the MediaController.MediaPlayerControl over the
 * stand-in engine (g_2).
 */
package com.google.android.exoplayer.util;

import android.widget.MediaController;

import com.google.android.a.g_2;

public class PlayerControl implements MediaController.MediaPlayerControl {

    private final g_2 player;

    public PlayerControl(g_2 player) {
        this.player = player;
    }

    @Override
    public void start() {
        player.a(true);
    }

    @Override
    public void pause() {
        player.a(false);
    }

    @Override
    public int getDuration() {
        return (int) player.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return (int) player.getCurrentPosition();
    }

    @Override
    public void seekTo(int timeMillis) {
        player.a((long) timeMillis);
    }

    @Override
    public boolean isPlaying() {
        return player.b();
    }

    /** The engine reads all of the media while preparing, so it is all there once the duration is known. */
    @Override
    public int getBufferPercentage() {
        return player.getDuration() < 0 ? 0 : 100;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }
}
