/*
 * A small working replacement of the forked Volley core's image request: a request for a bitmap
 * of at most mMaxWidth x mMaxHeight pixels, delivered to its listener, and the sizing rules its
 * decoders use. Subclasses parse the response.
 */
package com.android.volley.toolbox;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;

public abstract class ImageRequest extends Request<Bitmap> {

    /**
     * Decoders hold this lock, so one bitmap is decoded at a time.
     */
    protected static final Object sDecodeLock = new Object();

    /** The largest width wanted, 0 for any. */
    protected final int mMaxWidth;

    /** The largest height wanted, 0 for any. */
    protected final int mMaxHeight;

    protected final ImageView.ScaleType mScaleType;

    private final Response.Listener<Bitmap> mListener;

    public ImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight,
            ImageView.ScaleType scaleType, Bitmap.Config config, Response.ErrorListener errorListener) {
        super(url, errorListener);
        this.mListener = listener;
        this.mMaxWidth = maxWidth;
        this.mMaxHeight = maxHeight;
        this.mScaleType = scaleType;
    }

    @Override
    protected void deliverResponse(Bitmap response) {
        mListener.onResponse(response);
    }

    /**
     * The size of one side of an image of actualPrimary x actualSecondary once it is scaled for
     * a view of maxPrimary x maxSecondary (0: no limit on that side). The aspect ratio is kept:
     * the image fits inside the limits, or with CENTER_CROP covers them; FIT_XY takes each limit
     * as it is.
     */
    public static int getResizedDimension(int maxPrimary, int maxSecondary, int actualPrimary,
            int actualSecondary, ImageView.ScaleType scaleType) {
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
    public static int findBestSampleSize(int width, int height, int desiredWidth, int desiredHeight) {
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
