/*
 * A small working replacement of the forked Volley core's memory-cache key: one key for each URL
 * at each requested size, scale type and rounding.
 */
package com.android.volley.toolbox;

import android.widget.ImageView;

public class ImageCacheKey {

    public static String getCacheKey(String url, int maxWidth, int maxHeight,
            ImageView.ScaleType scaleType, boolean rounded) {
        return url + "|" + maxWidth + "x" + maxHeight + "|" + scaleType + (rounded ? "|rounded" : "");
    }
}
