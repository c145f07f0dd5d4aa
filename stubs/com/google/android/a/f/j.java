/*
 * Stand-in for ExoPlayer's uri data source: reads the data spec's uri, a plain path as a file,
 * else through the content resolver (content://, file://, android.resource://). It fetches no
 * http(s).
 */
package com.google.android.a.f;

import android.content.Context;
import android.net.Uri;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class j implements o {

    private final Context context;
    private final n listener;
    private InputStream stream;
    private long bytesRemaining;

    public j(Context context, String userAgent) {
        this(context, null, userAgent);
    }

    public j(Context context, n listener, String userAgent) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public long a(g dataSpec) throws IOException {
        Uri uri = dataSpec.a;
        stream = uri.getScheme() == null ? new FileInputStream(uri.getPath())
                : context.getContentResolver().openInputStream(uri);
        if (stream.skip(dataSpec.d) < dataSpec.d) {
            throw new EOFException();
        }
        bytesRemaining = dataSpec.e;
        if (listener != null) {
            listener.a();
        }
        return bytesRemaining;
    }

    @Override
    public int a(byte[] buffer, int offset, int readLength) throws IOException {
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
                listener.a(bytesRead);
            }
        }
        return bytesRead;
    }

    @Override
    public void a() throws IOException {
        if (stream != null) {
            stream.close();
            stream = null;
            if (listener != null) {
                listener.b();
            }
        }
    }
}
