package com.android.player.util;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES key and IV of the player's encrypted media. The first commit hides its key material,
 * so none is invented here: key and iv are 16 zero bytes each.
 */
public final class CryptoKeys {

    public static final byte[] key = new byte[16];
    public static final byte[] iv = new byte[16];

    private CryptoKeys() {
    }

    /**
     * Sets an AES/CTR cipher to decrypt from byte offset of the stream: the counter moves offset / 16
     * blocks past the IV, then offset % 16 bytes of that block are consumed.
     */
    public static void jumpToOffset(Cipher cipher, SecretKeySpec keySpec, IvParameterSpec ivSpec, long offset)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        byte[] sum = new BigInteger(1, ivSpec.getIV()).add(BigInteger.valueOf(offset / 16)).toByteArray();
        // The counter is the low 16 bytes of the sum, right-aligned.
        byte[] counter = new byte[16];
        int length = Math.min(sum.length, 16);
        System.arraycopy(sum, sum.length - length, counter, 16 - length, length);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(counter));
        cipher.update(new byte[(int) (offset % 16)]);
    }
}
