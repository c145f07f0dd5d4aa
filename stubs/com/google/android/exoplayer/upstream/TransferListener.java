/*
 * Stand-in for ExoPlayer's transfer listener: a transfer starts, bytes went through, it ends.
 */
package com.google.android.exoplayer.upstream;

public interface TransferListener {

    void onTransferStart();

    void onBytesTransferred(int bytesTransferred);

    void onTransferEnd();
}
