/*
 * Streams the bytes behind a content URI for the player, opened through the application's content
 * resolver, so MainApplication must already be created. open moves the stream to the data spec's
 * position and takes the spec's length as a byte budget. read spends that budget, and a budget of
 * -1 means "read until the stream ends". close releases the stream, and open must come before any
 * read.
 */
package com.android.player.crypto;

import android.net.Uri;

import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.pelbevia.gifer.MainApplication;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a content:// uri through the app's content resolver, from the data spec's position.
 */
public class ContentDataSource implements UriDataSource {

    private final Uri uri;
    private InputStream inputStream;
    private long bytesRemaining;

    public ContentDataSource(Uri uri) {
        this.uri = uri;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        inputStream = MainApplication.getInstance().getContentResolver().openInputStream(uri);
        // Fewer bytes skipped than asked means the stream ended first, so a position of 5000 on a
        // 3000-byte stream throws EOFException.
        if (inputStream.skip(dataSpec.position) < dataSpec.position) {
            throw new EOFException();
        }
        // The length is returned unchanged, so an unknown length stays -1.
        bytesRemaining = dataSpec.length;
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        // An exhausted budget reports end of input without touching the stream.
        if (bytesRemaining == 0) {
            return -1;
        }
        if (bytesRemaining != -1) {
            readLength = (int) Math.min(bytesRemaining, readLength);
        }
        int bytesRead = inputStream.read(buffer, offset, readLength);
        // Only positive counts are subtracted, so a -1 from the stream at its end leaves the
        // budget alone.
        if (bytesRead > 0 && bytesRemaining != -1) {
            bytesRemaining -= bytesRead;
        }
        return bytesRead;
    }

    @Override
    public void close() throws IOException {
        if (inputStream != null) {
            try {
                inputStream.close();
            } finally {
                // Clearing in finally makes a second close a no-op even when the first close
                // threw.
                inputStream = null;
            }
        }
    }
}
