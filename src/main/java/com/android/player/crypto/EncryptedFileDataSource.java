/*
 * Serves ExoPlayer reads from an AES-CTR encrypted file on disk or in the app's assets. open()
 * chooses the input by the URI prefix, builds a fresh decrypting cipher, positions the cipher and
 * the raw stream at the requested offset, and works out how many bytes may be read. read() then
 * pulls plaintext through a DecryptingInputStream, counting down that budget and reporting
 * progress. close() releases the raw stream and ends the transfer.
 */
package com.android.player.crypto;

import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import com.android.player.util.CryptoKeys;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.TransferListener;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.pelbevia.gifer.MainApplication;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedFileDataSource implements UriDataSource {

    /**
     * Wraps I/O failures so they reach the library's data source interface as IOExceptions.
     */
    public static final class DataSourceException extends IOException {

        public DataSourceException(IOException cause) {
            super(cause);
        }

    }

    /**
     * Set once when the class is initialised, so MainApplication must already have an instance by
     * the time this class is first used.
     */
    private static AssetManager assetManager;

    private static final String TAG = EncryptedFileDataSource.class.getSimpleName();

    static {
        assetManager = MainApplication.getInstance().getAssets();
    }

    Cipher cipher;
    private TransferListener transferListener;
    private Uri uri;
    private String uriString;
    private InputStream inputStream;
    private DecryptingInputStream decryptingStream;
    /**
     * -1 means the length is unknown and reads go on until the stream ends; 0 makes read report
     * end of input.
     */
    private long bytesRemaining;
    private boolean opened;

    public EncryptedFileDataSource(Uri uri) {
        this.uri = uri;
    }

    /**
     * {@inheritDoc}.
     *
     * @return The number of bytes read.
     */
    @Override
    public int read(byte[] buffer, int offset, int readLength) throws DataSourceException {
        // For example, with 100 bytes remaining and a readLength of 4096, the request is cut to
        // 100; after those 100 are read, the next call returns -1.
        if (bytesRemaining == 0) {
            return -1;
        }
        int bytesRead;
        try {
            if (bytesRemaining != -1) {
                readLength = (int) Math.min(bytesRemaining, readLength);
            }
            bytesRead = decryptingStream.read(buffer, offset, readLength);
        } catch (IOException e) {
            throw new DataSourceException(e);
        }
        // Results of 0 or -1 leave the budget untouched and are not reported to the listener.
        if (bytesRead > 0) {
            if (bytesRemaining != -1) {
                bytesRemaining -= bytesRead;
            }
            if (transferListener != null) {
                transferListener.onBytesTransferred(bytesRead);
            }
        }
        return bytesRead;
    }

    @Override
    public long open(DataSpec dataSpec) throws DataSourceException {
        try {
            uriString = uri.toString();
            // Paths under "/android_asset/" lose that 15-character prefix and are opened from the
            // app's assets. Any other URI string is used whole as a filesystem path, so the Uri
            // must be a plain path.
            if (uriString.startsWith("/android_asset/")) {
                String realName = uriString.substring(15);
                inputStream = assetManager.open(realName, AssetManager.ACCESS_RANDOM);
            } else {
                inputStream = new FileInputStream(new File(uriString));
            }
            // CTR mode uses no padding, so plaintext and ciphertext have equal length and byte
            // offsets map one to one.
            cipher = Cipher.getInstance("AES/CTR/NoPadding");
            SecretKeySpec skeySpec = new SecretKeySpec(CryptoKeys.key, "AES");
            IvParameterSpec iv = new IvParameterSpec(CryptoKeys.iv);
            iv = new IvParameterSpec(new byte[16]);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            decryptingStream = new DecryptingInputStream(inputStream, cipher);
            // The CTR keystream depends on the block index, so reading from a mid-file position
            // needs the cipher moved to that offset. CryptoKeys.jumpToOffset is given the cipher,
            // the key, a zero IV and the target position.
            CryptoKeys.jumpToOffset(cipher, new SecretKeySpec(CryptoKeys.key, "AES"), new IvParameterSpec(new byte[16]), dataSpec.position);
            decryptingStream.skip(dataSpec.position);
            // A short skip means the file is shorter than the requested position, which is
            // reported as end of file.
            if (inputStream.skip(dataSpec.position) < dataSpec.position) {
                throw new EOFException();
            }
            // Without a requested length, the remaining bytes are taken from available(), measured
            // after the skip; Integer.MAX_VALUE is treated as unknown (-1).
            if (dataSpec.length != -1) {
                bytesRemaining = dataSpec.length;
            } else {
                bytesRemaining = inputStream.available();
                if (bytesRemaining == Integer.MAX_VALUE) {
                    bytesRemaining = -1;
                }
            }
        } catch (IOException e) {
            throw new DataSourceException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        }

        // The transfer start is reported only after every step above has succeeded.
        opened = true;
        if (transferListener != null) {
            transferListener.onTransferStart();
        }
        Log.i(TAG, "open dataSpec: " + dataSpec + ", return bytesRemaining: " + bytesRemaining);
        return bytesRemaining;
    }

    /**
     * The cipher and the decrypting stream are left as they are, and the next open replaces them.
     * onTransferEnd fires once per successful open, even when closing the stream throws.
     */
    @Override
    public void close() throws DataSourceException {
        uriString = null;
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new DataSourceException(e);
            } finally {
                inputStream = null;
                if (opened) {
                    opened = false;
                    if (transferListener != null) {
                        transferListener.onTransferEnd();
                    }
                }
            }
        }
    }
}
