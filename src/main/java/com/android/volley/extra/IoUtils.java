package com.android.volley.extra;

import android.os.ParcelFileDescriptor;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {

    /**
     * Copies stream, requires that you close streams yourself.
     *
     * @param is From stream.
     * @param os To stream.
     * @return Returns number of bytes copies
     * @throws IOException
     */
    public static int copyStream(InputStream is, OutputStream os) throws IOException {
        // Reads until -1 and closes neither stream. The count is an int.
        byte[] buffer = new byte[4096];
        int total = 0;
        int n = 0;
        while ((n = is.read(buffer)) != -1) {
            os.write(buffer, 0, n);
            total += n;
        }
        return total;
    }

    public static File createTempFile(File file) throws IOException {
        // The temp file is made in the target's directory, using the target's name as the prefix.
        // File.createTempFile requires a prefix of at least 3 chars, so "tmp" is appended.
        return File.createTempFile(file.getName() + "tmp", null, file.getParentFile());
    }

    public static void closeQuietly(ParcelFileDescriptor pfd) {
        if (pfd != null) {
            try {
                pfd.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static byte[] readFully(InputStream ins, int bytes) throws IOException {
        byte[] data = new byte[bytes];
        // Reads until the array is full. A stream that ends before that throws EOFException.
        int count = 0, n;
        while (count < bytes && (n = ins.read(data, count, bytes - count)) != -1) {
            count += n;
        }
        if (count != bytes) {
            throw new EOFException();
        }
        return data;
    }
}
