/*
 * Turns an encrypted input into plaintext by decrypting it in chunks of at most 512 source bytes.
 * Each refill passes the next chunk through Cipher.update, and at end of input doFinal is called
 * once for any bytes still held back. Reads and skips then consume the current decrypted chunk,
 * and readPosition and decryptedLength mark its unread part.
 */
package com.android.player.crypto;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class DecryptingInputStream extends FilterInputStream {
    /**
     * Holds the output of the last update or doFinal call; only indices from readPosition up to
     * decryptedLength are unread.
     */
    private byte[] decryptedBuffer;

    private int readPosition;
    private int decryptedLength;

    private Cipher cipher;

    private byte[] inputBuffer;
    private InputStream source;

    private boolean inputEnded;

    public DecryptingInputStream(InputStream in, Cipher cipher) {
        super(in);
        this.inputBuffer = new byte[512];
        this.inputEnded = false;
        this.readPosition = 0;
        this.decryptedLength = 0;

        this.source = in;
        this.cipher = cipher;
    }

    /**
     * Returns the count of new plaintext bytes. It returns 0 when the cipher gave nothing for this
     * chunk, and -1 once input is exhausted and doFinal gave nothing usable. Block-size or padding
     * failures at the end are reported as end of stream, not thrown.
     */
    private int fillBuffer() throws IOException {
        if (inputEnded)
            return -1;
        int inputLength = source.read(inputBuffer);
        if (inputLength == -1) {
            inputEnded = true;
            try {
                decryptedBuffer = cipher.doFinal();
            } catch (IllegalBlockSizeException ibse) {
                decryptedBuffer = null;
            } catch (BadPaddingException bpe) {
                decryptedBuffer = null;
            }
            if (decryptedBuffer == null) {
                return -1;
            }
            readPosition = 0;
            decryptedLength = decryptedBuffer.length;
            return decryptedLength;
        }
        try {
            decryptedBuffer = cipher.update(inputBuffer, 0, inputLength);
        } catch (IllegalStateException ise) {
            decryptedBuffer = null;
        }
        readPosition = 0;
        // A null result from update becomes length 0, so the read loops call fillBuffer again.
        return decryptedLength = (decryptedBuffer == null) ?
                0 :
                decryptedBuffer.length;
    }

    @Override
    public int available() {
        // Counts only bytes already decrypted; source bytes not yet passed through the cipher are
        // not included.
        return decryptedLength - readPosition;
    }

    /**
     * Closes the source first, then finalises the cipher, which resets it. Errors from the final
     * block are ignored, and any plaintext still pending is discarded.
     */
    @Override
    public void close() throws IOException {
        source.close();
        try {
            cipher.doFinal();
        } catch (BadPaddingException bpe) {
        } catch (IllegalBlockSizeException ibse) {
        }
        readPosition = 0;
        decryptedLength = 0;
    }

    // Disable mark & reset

    @Override
    public boolean markSupported() {
        return false;
    }

    // Read & Skip methods

    @Override
    public int read() throws IOException {
        // Loops past zero-length refills until bytes arrive or the stream ends.
        if (readPosition >= decryptedLength) {
            int fillResult = 0;
            while (fillResult == 0) {
                fillResult = fillBuffer();
            }
            if (fillResult == -1) {
                return -1;
            }
        }
        // The mask maps a byte such as 0xFF to 255 rather than -1, which would mean end of stream.
        return decryptedBuffer[readPosition++] & 0xFF;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (readPosition >= decryptedLength) {
            int fillResult = 0;
            while (fillResult == 0) {
                fillResult = fillBuffer();
            }
            if (fillResult == -1) {
                return -1;
            }
        }

        // A non-positive length returns 0, but only after the refill above, so such a call can
        // still consume input and return -1 at the end.
        if (length <= 0) {
            return 0;
        }

        // Never spans chunks: asking for 300 bytes with 120 unread returns 120.
        int resultLength = (length < (decryptedLength - readPosition)) ?
                length :
                decryptedLength - readPosition;

        // A null buffer still advances the position, so the call acts as a skip within the chunk.
        if (buffer != null) {
            System.arraycopy(
                    decryptedBuffer, readPosition,
                    buffer, offset,
                    resultLength);
        }

        readPosition += resultLength;

        return resultLength;
    }

    @Override
    public long skip(long max) {
        long readable = decryptedLength - readPosition;
        long skipped = 0;

        skipped = (max > readable) ? readable : max;
        if (skipped < 0) {
            skipped = 0;
        } else {
            readPosition += skipped;
        }

        return skipped;
    }

}
