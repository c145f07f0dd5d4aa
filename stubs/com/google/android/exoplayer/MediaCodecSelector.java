/*
 * Stand-in for ExoPlayer's MediaCodec selector: only its DEFAULT. No codec runs in the stand-in,
 * so it selects none.
 */
package com.google.android.exoplayer;

public final class MediaCodecSelector {

    public static final MediaCodecSelector DEFAULT = new MediaCodecSelector();
}
