/*
 * Stand-in for ExoPlayer's chunk format (the player package's video format), a type the player
 * package only declares.
 */
package com.google.android.exoplayer.chunk;

public final class Format {
}
