/*
 * Stand-in for ExoPlayer's single sample source (a subtitle file). The stand-in renders no text,
 * so it reads nothing.
 */
package com.google.android.exoplayer;

import android.net.Uri;

import com.google.android.exoplayer.upstream.DefaultUriDataSource;

public final class SingleSampleSource {

    public SingleSampleSource(Uri uri, DefaultUriDataSource dataSource, MediaFormat format) {
    }
}
