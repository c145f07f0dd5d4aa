/*
 * Stand-in for ExoPlayer's subtitle cue, a type the player package only passes on.
 */
package com.google.android.exoplayer.text;

public final class Cue {
}
