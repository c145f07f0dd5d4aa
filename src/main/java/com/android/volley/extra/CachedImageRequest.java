package com.android.volley.extra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageRequest;

import java.io.File;

public class CachedImageRequest extends ImageRequest {
    private final Context context;

    public CachedImageRequest(Context context, String url, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, Response.Listener<Bitmap> listener, Response.ErrorListener errorListener, boolean highDef) {
        super(url, listener, maxWidth, maxHeight, scaleType, null, errorListener);
        this.context = context;
        needCacheData = false;

        this.decodeFlag = highDef;
        setShouldCache(true);
    }

    @Override
    public void deliverError(VolleyError error) {
        // A null argument delivers the error stored during decoding. It is cleared so that it is
        // delivered only once.
        if (error == null) {
            error = this.error;
        }
        if (error != null) {
            super.deliverError(error);
            this.error = null;
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        BitmapFactory.Options options = decodeOptions;
        if (options != null) {
            // Asks a decode that is using these options to stop early.
            options.requestCancelDecode();
        }
    }

    private VolleyError error;

    private Bitmap decodedBitmap;

    private BitmapFactory.Options decodeOptions;

    private Bitmap loadFromDisk() {
        ImageLoader loader = ImageLoader.getInstance(context);
        DiskBasedCache cache = loader.getDiskCache();
        String cacheKey = getCacheKey();
        Bitmap bitmap = null;
        File file = cache.getDataFileForKey(cacheKey);
        // length() is 0 for a missing or empty file. The entry is then invalidated, an error is
        // stored and null is returned.
        if (file.length() == 0) {
            cache.invalidate(cacheKey, true);
            this.error = new ImageLoadError();
        } else {
            decodeOptions = new BitmapFactory.Options();
            // Decoding runs while holding sDecodeLock.
            synchronized (sDecodeLock) {
                try {
                    decodedBitmap = BitmapUtils.decodeFile(file, mMaxWidth, mMaxHeight, mScaleType,
                            decodeOptions, decodeFlag);
                    if (decodedBitmap == null) {
                        // When cancelled, the cache entry is kept and only an error is raised.
                        if (isCanceled()) {
                            throw new ImageLoadError();
                        } else {
                            cache.invalidate(cacheKey, true);
                            throw new RuntimeException();
                        }
                    }
                } catch (Throwable error) {
                    // Errors are stored rather than thrown, so this method returns null and
                    // deliverResponse(Bitmap) delivers the stored error.
                    this.error = new VolleyError(error);
                }
            }
            bitmap = decodedBitmap;
        }
        return bitmap;
    }

    private boolean decodeFlag;

    @Override
    protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
        //cache entry may be null.
        Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
        //Update cache time to add a week ahead.
        Response<Bitmap> result = Response.success(loadFromDisk(), cacheEntry);
        if (cacheEntry != null) {
            // One week in milliseconds.
            long longTime = System.currentTimeMillis() + 604800000L;

            // Zero values are left alone. Later times are never shortened.
            if (cacheEntry.ttl != 0 && cacheEntry.ttl < longTime) {
                cacheEntry.ttl = longTime;
            }
            if (cacheEntry.softTtl != 0 && cacheEntry.softTtl < longTime) {
                cacheEntry.softTtl = longTime;
            }
        }
        return result;
    }

    @Override
    protected void deliverResponse(Bitmap response) {
        if (response == null) {
            // Falls back to what onCacheHit() decoded. The field is cleared after delivery so the
            // bitmap is not retained.
            response = decodedBitmap;
        }
        if (response != null) {
            super.deliverResponse(response);
            decodedBitmap = null;
        } else if (error != null) {
            deliverError(error);
        }
    }

    @Override
    public void onCacheHit() {
        // Skips decoding if a bitmap is already held.
        if (decodedBitmap == null) {
            loadFromDisk();
        }
        super.onCacheHit();
    }

};
