package com.android.player.crypto;

import android.net.Uri;

import com.google.android.a.f.g;
import com.google.android.a.f.o;
import com.pelbevia.gifer.MainApplication;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a content:// uri through the app's content resolver, from the data spec's position.
 */
public class ContentDataSource implements o {

    private final Uri uri;
    private InputStream inputStream;
    private long bytesRemaining;

    public ContentDataSource(Uri uri) {
        this.uri = uri;
    }

    @Override
    public long a(g dataSpec) throws IOException {
        inputStream = MainApplication.getInstance().getContentResolver().openInputStream(uri);
        if (inputStream.skip(dataSpec.d) < dataSpec.d) {
            throw new EOFException();
        }
        bytesRemaining = dataSpec.e;
        return bytesRemaining;
    }

    @Override
    public int a(byte[] buffer, int offset, int readLength) throws IOException {
        if (bytesRemaining == 0) {
            return -1;
        }
        if (bytesRemaining != -1) {
            readLength = (int) Math.min(bytesRemaining, readLength);
        }
        int bytesRead = inputStream.read(buffer, offset, readLength);
        if (bytesRead > 0 && bytesRemaining != -1) {
            bytesRemaining -= bytesRead;
        }
        return bytesRead;
    }

    @Override
    public void a() throws IOException {
        if (inputStream != null) {
            try {
                inputStream.close();
            } finally {
                inputStream = null;
            }
        }
    }
}
