package com.android.player.util;

/**
 * The first commit hides some of its strings behind this decoder. It decodes none: decode hands
 * its argument back unchanged.
 */
public final class StringDecoder {

    private StringDecoder() {
    }

    public static String decode(String encoded) {
        return encoded;
    }
}
