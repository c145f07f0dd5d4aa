/*
 * Stand-in for ExoPlayer's data spec: the uri (a), the position to read from (d) and the length to
 * read (e, -1 to the end).
 */
package com.google.android.a.f;

import android.net.Uri;

public final class g {

    public final Uri a;
    public final long d;
    public final long e;

    public g(Uri uri, long position, long length) {
        a = uri;
        d = position;
        e = length;
    }

    @Override
    public String toString() {
        return "g[" + a + ", " + d + ", " + e + "]";
    }
}
