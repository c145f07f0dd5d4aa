/*
 * Stand-in for ExoPlayer's codec counters. No codec runs in the stand-in, so nothing is counted.
 */
package com.google.android.exoplayer;

public final class CodecCounters {
}
