/*
 * Stand-in for ExoPlayer's single sample source (a subtitle file). The stand-in renders no text,
 * so it reads nothing.
 */
package com.google.android.a;

import android.net.Uri;

import com.google.android.exoplayer.upstream.DefaultUriDataSource;

public final class v {

    public v(Uri uri, DefaultUriDataSource dataSource, p format) {
    }
}
