/*
 * Encrypts 1500 seeded random bytes with AES/CTR and checks that reading from offsets 0, 37 and
 * 1500 gives the plain bytes from that point on. Each offset is read twice: once through
 * EncryptedFileDataSource, and once through a raw stream skipped to the offset, with the cipher
 * positioned by CryptoKeys.jumpToOffset. A second test expects opening a missing file to throw
 * IOException.
 */
package com.android.player.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.android.player.util.CryptoKeys;
import com.google.android.exoplayer.upstream.DataSpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opening an AES/CTR encrypted file at an offset (0, inside a 16-byte block, the end) reads the
 * plain bytes from there, through EncryptedFileDataSource and through DecryptingInputStream with
 * CryptoKeys.jumpToOffset; opening a missing file throws.
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptedFileDataSourceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsThePlainBytesFromAnOffset() throws Exception {
        byte[] plain = new byte[1500];
        // A fixed seed makes the plain bytes the same on every run.
        new Random(7).nextBytes(plain);
        SecretKeySpec key = new SecretKeySpec(CryptoKeys.key, "AES");
        Cipher encrypt = Cipher.getInstance("AES/CTR/NoPadding");
        encrypt.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[16]));
        File file = folder.newFile();
        Files.write(file.toPath(), encrypt.doFinal(plain));

        // 37 lies 5 bytes into the third 16-byte block (37 = 2 × 16 + 5), so the partial-block
        // step is exercised. 1500 is the end, where the expected array is empty and the first read
        // must already return -1.
        for (int offset : new int[] {0, 37, plain.length}) {
            byte[] expected = Arrays.copyOfRange(plain, offset, plain.length);

            EncryptedFileDataSource source = new EncryptedFileDataSource(Uri.parse(file.getPath()));
            // A length of -1 asks for everything up to the end of the file.
            source.open(new DataSpec(null, offset, -1));
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            byte[] buffer = new byte[100];
            // 100-byte reads cross block boundaries; from offset 37 the 1463 bytes take 15 reads.
            for (int n; (n = source.read(buffer, 0, buffer.length)) != -1; ) {
                read.write(buffer, 0, n);
            }
            source.close();
            assertArrayEquals("data source at " + offset, expected, read.toByteArray());

            InputStream in = new FileInputStream(file);
            // The ciphertext stream and the keystream must move to the same offset, or every
            // decrypted byte comes out wrong.
            in.skip(offset);
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            CryptoKeys.jumpToOffset(cipher, key, new IvParameterSpec(CryptoKeys.iv), offset);
            DecryptingInputStream stream = new DecryptingInputStream(in, cipher);
            assertArrayEquals("stream at " + offset, expected, stream.readAllBytes());
            // After readAllBytes, another read must still report the end.
            assertEquals(-1, stream.read());
            stream.close();
        }
    }

    @Test(expected = IOException.class)
    public void openingAMissingFileThrows() throws Exception {
        // The open call alone must throw, before any read happens.
        new EncryptedFileDataSource(Uri.parse(new File(folder.getRoot(), "missing").getPath())).open(new DataSpec(null, 0, -1));
    }
}
