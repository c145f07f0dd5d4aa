/*
 * Stand-in for ExoPlayer's data source: open at a data spec (returns the length, -1 if unknown),
 * read (returns -1 at the end) and close.
 */
package com.google.android.a.f;

import java.io.IOException;

public interface f {

    long a(g dataSpec) throws IOException;

    int a(byte[] buffer, int offset, int readLength) throws IOException;

    void a() throws IOException;
}
