/*
 * Stand-in for ExoPlayer's audio capabilities. Nothing plays sound in the stand-in, so it holds none.
 */
package com.google.android.a.a;

import android.content.Context;

public final class a_2 {

    public static a_2 a(Context context) {
        return new a_2();
    }
}
