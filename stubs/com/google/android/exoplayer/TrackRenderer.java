/*
 * Stand-in for ExoPlayer's track renderer. Nothing renders: a renderer only hands the stand-in
 * engine (ExoPlayer) the media it plays, if it has any.
 */
package com.google.android.exoplayer;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

public abstract class TrackRenderer {

    /** The media this renderer plays, or null. */
    ExtractorSampleSource getSource() {
        return null;
    }
}
