package com.android.volley.extra;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageCacheKey;

import java.io.File;
import java.util.concurrent.Future;

/**
 * Loads images for views: decoded bitmaps stay in a memory cache, downloads in a disk cache, and
 * one request queue does the work off the main thread. Local paths and URIs are decoded directly;
 * http(s) URLs go through CachedImageRequest and the disk cache.
 */
public class ImageLoader {

    private static final int DISK_CACHE_BYTES = 32 * 1024 * 1024;

    private static ImageLoader instance;

    private final Context context;

    private final BitmapLruCache memoryCache;

    private final DiskBasedCache diskCache;

    private final RequestQueue requestQueue;

    private ImageLoader(Context context) {
        this.context = context;
        memoryCache = new BitmapLruCache((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE));
        diskCache = new DiskBasedCache(new File(context.getCacheDir(), "images"), DISK_CACHE_BYTES);
        requestQueue = new RequestQueue(diskCache);
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context.getApplicationContext());
        }
        return instance;
    }

    public DiskBasedCache getDiskCache() {
        return diskCache;
    }

    public BitmapLruCache getMemoryCache() {
        return memoryCache;
    }

    /**
     * Starts loading the image at url for a view of maxWidth x maxHeight (0: any). The callback
     * hears onLoadStarted() at once, then, on the main thread, the bitmap (also kept in the memory
     * cache under the view's key) or the error; nothing once the returned Future is cancelled.
     * Rounding only tells cache keys apart.
     */
    public Future load(String url, int maxWidth, int maxHeight, ImageView.ScaleType scaleType,
            final Callback callback, boolean rounded) {
        final String key = ImageCacheKey.getCacheKey(url, maxWidth, maxHeight, scaleType, rounded);
        Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                if (response != null) {
                    memoryCache.putBitmap(key, response);
                }
                callback.onLoaded(response);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onLoadFailed(error);
            }
        };
        Request<Bitmap> request;
        if (UriUtils.isLocalResource(url)) {
            request = new LocalImageRequest(context, url, maxWidth, maxHeight, scaleType, listener, errorListener);
        } else {
            request = new CachedImageRequest(context, url, maxWidth, maxHeight, scaleType, listener,
                    errorListener, false);
        }
        callback.onLoadStarted();
        return requestQueue.add(request);
    }

    public interface Callback {

        /**
         * The load has started: the view shows its placeholder.
         */
        void onLoadStarted();

        void onLoaded(Bitmap bitmap);

        void onLoadFailed(Throwable error);
    }
}
