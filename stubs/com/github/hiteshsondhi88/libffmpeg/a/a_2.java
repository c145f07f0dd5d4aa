/*
 * Part of the small working replacement of the FFmpeg wrapper (see d): the "not supported"
 * exception its load declares.
 */
package com.github.hiteshsondhi88.libffmpeg.a;

public class a_2 extends Exception {
}
