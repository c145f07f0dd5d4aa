package com.android.volley.extra;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Memory cache of decoded bitmaps, bounded by their size in bytes; the least recently used go
 * first.
 */
public class a_2 extends LruCache<String, Bitmap> {

    public a_2(int maxBytes) {
        super(maxBytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getByteCount();
    }

    public Bitmap a(String key) {
        return get(key);
    }

    public void b(String key, Bitmap bitmap) {
        put(key, bitmap);
    }
}
