/*
 * Stand-in for ExoPlayer's data source: open at a data spec (returns the length, -1 if unknown),
 * read (returns -1 at the end) and close.
 */
package com.google.android.exoplayer.upstream;

import java.io.IOException;

public interface DataSource {

    long open(DataSpec dataSpec) throws IOException;

    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close() throws IOException;
}
