/*
 * Stand-in for ExoPlayer's allocator. The stand-in reads media into plain arrays, so it hands out
 * nothing.
 */
package com.google.android.a.f;

public final class h {

    public h(int individualAllocationSize) {
    }
}
