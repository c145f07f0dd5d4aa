/*
 * Stand-in for ExoPlayer's track renderer, under the name the player package uses. Nothing renders:
 * a renderer only hands the stand-in engine (g_2) the media it plays, if it has any.
 */
package com.google.android.a;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

public abstract class x {

    /** The media this renderer plays, or null. */
    ExtractorSampleSource getSource() {
        return null;
    }
}
