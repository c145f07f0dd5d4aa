/*
 * Stand-in for ExoPlayer's text renderer. The stand-in renders no subtitles, so it plays nothing.
 */
package com.google.android.a.e;

import android.os.Looper;

import com.google.android.a.v;
import com.google.android.a.x;

public final class g extends x {

    public g(v source, f output, Looper looper) {
    }
}
