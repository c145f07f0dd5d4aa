/*
 * Part of the small working replacement of the FFmpeg wrapper (see FFmpeg): the "not supported"
 * exception its load declares.
 */
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
}
