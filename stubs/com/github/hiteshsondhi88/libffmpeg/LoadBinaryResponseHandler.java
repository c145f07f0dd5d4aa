/*
 * Part of the small working replacement of the FFmpeg wrapper (see FFmpeg): what loading the
 * program tells its caller.
 */
package com.github.hiteshsondhi88.libffmpeg;

public interface LoadBinaryResponseHandler {

    /** The program is missing. */
    void onFailure();

    /** The program is there. */
    void onSuccess();

    /** Loading is over. */
    void onFinish();
}
