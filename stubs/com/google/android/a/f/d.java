/*
 * Stand-in for ExoPlayer's track selections, a type the player package only passes on (as null).
 */
package com.google.android.a.f;

public final class d {
}
