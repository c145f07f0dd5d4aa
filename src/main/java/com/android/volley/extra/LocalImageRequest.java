package com.android.volley.extra;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

/**
 * Request for a local image: an absolute path or a file, content or android.resource URI,
 * decoded with BitmapUtils on the queue's worker thread at the view's size. Nothing is cached on
 * disk for it.
 */
public class LocalImageRequest extends Request<Bitmap> {

    /**
     * Read by VolleyImageView: whether the bitmap is animated in. Nothing in the app sets it.
     */
    public boolean animate;

    private final Context context;

    private final int maxWidth;

    private final int maxHeight;

    private final ImageView.ScaleType scaleType;

    private final Response.Listener<Bitmap> listener;

    public LocalImageRequest(Context context, String url, int maxWidth, int maxHeight,
            ImageView.ScaleType scaleType, Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {
        super(url, errorListener);
        this.context = context;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.scaleType = scaleType;
        this.listener = listener;
        setShouldCache(false);
    }

    @Override
    protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) throws Exception {
        Uri uri = UriUtils.toUri(getUrl());
        Bitmap bitmap;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            bitmap = BitmapUtils.decodeScaled(uri.getPath(), maxWidth, maxHeight, scaleType, null, false);
        } else {
            bitmap = BitmapUtils.decodeUri(context, uri, maxWidth, maxHeight, scaleType, null, false);
        }
        if (bitmap == null) {
            throw new ImageLoadError();
        }
        return Response.success(bitmap, null);
    }

    @Override
    protected void deliverResponse(Bitmap response) {
        listener.onResponse(response);
    }
}
