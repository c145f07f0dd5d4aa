/*
 * Stand-in for ExoPlayer's bandwidth meter, a type the player package only passes on (as null).
 */
package com.google.android.exoplayer.upstream;

public interface BandwidthMeter {
}
