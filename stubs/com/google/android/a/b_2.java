/*
 * Stand-in for ExoPlayer's decoder counters. No codec runs in the stand-in, so nothing is counted.
 */
package com.google.android.a;

public final class b_2 {
}
