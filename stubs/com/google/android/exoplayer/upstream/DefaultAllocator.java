/*
 * Stand-in for ExoPlayer's allocator. The stand-in reads media into plain arrays, so it hands out
 * nothing.
 */
package com.google.android.exoplayer.upstream;

public final class DefaultAllocator {

    public DefaultAllocator(int individualAllocationSize) {
    }
}
