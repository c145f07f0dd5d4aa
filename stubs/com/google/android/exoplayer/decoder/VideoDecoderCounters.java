/*
 * Stand-in for ExoPlayer's video decoder counters, a type the player package's listeners only name.
 */
package com.google.android.exoplayer.decoder;

public final class VideoDecoderCounters {
}
