/*
 * Stand-in for ExoPlayer's subtitle cue, a type the player package only passes on.
 */
package com.google.android.a.e;

public final class a_2 {
}
