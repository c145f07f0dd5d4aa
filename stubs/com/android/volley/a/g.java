/*
 * A small working replacement of the forked Volley core's image request: a request for a bitmap
 * of at most d x e pixels, delivered to its listener, and the sizing rules its decoders use.
 * Subclasses parse the response.
 */
package com.android.volley.a;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;

public abstract class g extends Request<Bitmap> {

    /**
     * Decoders hold this lock, so one bitmap is decoded at a time.
     */
    protected static final Object g = new Object();

    /** The largest width wanted, 0 for any. */
    protected final int d;

    /** The largest height wanted, 0 for any. */
    protected final int e;

    protected final ImageView.ScaleType f;

    private final Response.Listener<Bitmap> listener;

    public g(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight,
            ImageView.ScaleType scaleType, Bitmap.Config config, Response.ErrorListener errorListener) {
        super(url, errorListener);
        this.listener = listener;
        this.d = maxWidth;
        this.e = maxHeight;
        this.f = scaleType;
    }

    @Override
    protected void deliverResponse(Bitmap response) {
        listener.onResponse(response);
    }

    /**
     * The size of one side of an image of actualPrimary x actualSecondary once it is scaled for
     * a view of maxPrimary x maxSecondary (0: no limit on that side). The aspect ratio is kept:
     * the image fits inside the limits, or with CENTER_CROP covers them; FIT_XY takes each limit
     * as it is.
     */
    public static int a(int maxPrimary, int maxSecondary, int actualPrimary, int actualSecondary,
            ImageView.ScaleType scaleType) {
        if (maxPrimary == 0 && maxSecondary == 0) {
            return actualPrimary;
        }
        if (scaleType == ImageView.ScaleType.FIT_XY) {
            return maxPrimary == 0 ? actualPrimary : maxPrimary;
        }
        if (maxPrimary == 0) {
            return (int) (actualPrimary * ((double) maxSecondary / actualSecondary));
        }
        if (maxSecondary == 0) {
            return maxPrimary;
        }
        double primaryScale = (double) maxPrimary / actualPrimary;
        double secondaryScale = (double) maxSecondary / actualSecondary;
        double scale = scaleType == ImageView.ScaleType.CENTER_CROP
                ? Math.max(primaryScale, secondaryScale) : Math.min(primaryScale, secondaryScale);
        return (int) (actualPrimary * scale);
    }

    /**
     * The sample size to decode a width x height image with: the largest power of two that still
     * leaves both sides at least the desired size.
     */
    public static int a(int width, int height, int desiredWidth, int desiredHeight) {
        if (desiredWidth <= 0 || desiredHeight <= 0) {
            return 1;
        }
        double ratio = Math.min((double) width / desiredWidth, (double) height / desiredHeight);
        int sampleSize = 1;
        while (sampleSize * 2 <= ratio) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
