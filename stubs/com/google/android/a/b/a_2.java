/*
 * Stand-in for ExoPlayer's audio counters, a type the player package only declares.
 */
package com.google.android.a.b;

public final class a_2 {
}
