/*
 * Stand-in for ExoPlayer's uri data source: reads the data spec's uri, a plain path as a file,
 * else through the content resolver (content://, file://, android.resource://). It fetches no
 * http(s).
 */
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DefaultUriDataSource implements UriDataSource {

    private final Context context;
    private final TransferListener listener;
    private InputStream stream;
    private long bytesRemaining;

    public DefaultUriDataSource(Context context, String userAgent) {
        this(context, null, userAgent);
    }

    public DefaultUriDataSource(Context context, TransferListener listener, String userAgent) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        Uri uri = dataSpec.uri;
        stream = uri.getScheme() == null ? new FileInputStream(uri.getPath())
                : context.getContentResolver().openInputStream(uri);
        if (stream.skip(dataSpec.position) < dataSpec.position) {
            throw new EOFException();
        }
        // A length of -1 stays -1 here, so open returns -1 for a read to the end, whereas
        // ExoPlayer's file and content sources work out and return the bytes left.
        bytesRemaining = dataSpec.length;
        if (listener != null) {
            listener.onTransferStart();
        }
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (bytesRemaining == 0) {
            return -1;
        }
        int bytesRead = stream.read(buffer, offset,
                bytesRemaining == -1 ? readLength : (int) Math.min(bytesRemaining, readLength));
        if (bytesRead > 0) {
            if (bytesRemaining != -1) {
                bytesRemaining -= bytesRead;
            }
            if (listener != null) {
                listener.onBytesTransferred(bytesRead);
            }
        }
        return bytesRead;
    }

    @Override
    public void close() throws IOException {
        if (stream != null) {
            stream.close();
            stream = null;
            if (listener != null) {
                listener.onTransferEnd();
            }
        }
    }
}
