/*
 * Stand-in for ExoPlayer's audio decoder counters, a type the player package's listeners only name.
 */
package com.google.android.exoplayer.decoder;

public final class AudioDecoderCounters {
}
