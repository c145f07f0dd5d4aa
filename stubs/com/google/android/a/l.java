/*
 * Stand-in for ExoPlayer's MediaCodec selector: only its default (a). No codec runs in the
 * stand-in, so it selects none.
 */
package com.google.android.a;

public final class l {

    public static final l a = new l();
}
