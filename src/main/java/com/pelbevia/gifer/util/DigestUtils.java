/*
 * Hashes a string with MD5 and renders the digest as lowercase hex.
 */
package com.pelbevia.gifer.util;

import java.security.MessageDigest;

public final class DigestUtils {

    public static String md5(String value) {
        String result = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset; a null value or a missing algorithm is
            // caught and yields null.
            digest.update(value.getBytes());
            result = toHex(digest.digest());
        } catch (Exception e) {
            // cannot recover
            // do nothing
        }
        return result;
    }


    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        int len = bytes.length;
        // Two characters per byte, high nibble first: a byte 0xAF yields "af", so a 16-byte digest
        // becomes 32 characters.
        StringBuilder buf = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++) {
            //每个字节输出两位十六进制
            buf.append(HEX.charAt((bytes[i] & 0xf0) >>> 4));
            buf.append(HEX.charAt(bytes[i] & 0x0f));
        }
        return buf.toString();
    }

    private static final String HEX = "0123456789abcdef";

}
