/*
 * Stand-in for ExoPlayer's dummy renderer: it fills an empty renderer slot and plays nothing.
 */
package com.google.android.exoplayer;

public class DummyTrackRenderer extends TrackRenderer {
}
