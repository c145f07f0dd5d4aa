/*
 * An ImageView that shows a bitmap for a URL through the shared ImageLoader, sized to the view's
 * current dimensions. setImageUrl, onLayout and onAttachedToWindow all route into loadImage.
 * loadImage first checks the loader's memory cache under a key built from URL, size, scale type
 * and rounding, and otherwise starts a load whose Future is kept in pendingRequest. Results return
 * through WeakImageCallback to onBitmapLoaded or onLoadError, which clear pendingRequest.
 * Detaching cancels any pending load and clears the image.
 */
package com.android.volley.extra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageCacheKey;
import com.android.volley.toolbox.RequestFuture;

import java.lang.ref.WeakReference;
import java.util.concurrent.Future;

public class VolleyImageView extends ImageView {
	
	/**
	 * In showDefaultImage this takes precedence over defaultImageResId. showErrorImage does not
	 * consult it.
	 */
	private Drawable defaultImageDrawable;
	
	private int defaultImageResId;
	
	/**
	 * The last requested URL, kept so layout and reattach can retry the load. It is null after
	 * setImageUrl(null).
	 */
	private String imageUrl;
	
	/**
	 * Non-null while a load started here has not reported back. loadImage uses it to skip
	 * duplicate loads of the same URL.
	 */
	private Future pendingRequest;
	
	/**
	 * 0 means none, and showErrorImage then falls back to defaultImageResId.
	 */
	private int errorImageResId;
	
	public VolleyImageView(Context context) {
		super(context);
	}
	
	public VolleyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public VolleyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * The animate flag must be read before pendingRequest is cleared. It is true only for a
	 * RequestFuture wrapping a LocalImageRequest. A null bitmap shows the default image.
	 */
	private void onBitmapLoaded(Bitmap bitmap) {
		boolean animate = false;
		if (this.pendingRequest instanceof RequestFuture) {
			Request request = ((RequestFuture) pendingRequest).getRequest();
			animate = request instanceof LocalImageRequest && ((LocalImageRequest) request).animate;
		}
		this.pendingRequest = null;
		if (bitmap != null) {
			showBitmap(bitmap, animate);
		} else {
			showDefaultImage();
		}
	}
	
	private void onLoadError(Throwable error) {
		this.pendingRequest = null;
		showErrorImage(new VolleyError(error));
	}
	
	private boolean hasWrapContentHeight() {
		ViewGroup.LayoutParams params = getLayoutParams();
		return params != null && params.height == ViewGroup.LayoutParams.WRAP_CONTENT;
	}
	
	private boolean hasWrapContentWidth() {
		ViewGroup.LayoutParams params = getLayoutParams();
		return params != null && params.width == ViewGroup.LayoutParams.WRAP_CONTENT;
	}
	
	/**
	 * Runs when a load starts, so the previous image is not left visible while the new one loads.
	 */
	private void showFallbackImage() {
		showDefaultImage();
	}
	
	protected void showDefaultImage() {
		if (this.defaultImageDrawable != null) {
			setImageDrawable(this.defaultImageDrawable);
		} else if (this.defaultImageResId != 0) {
			setImageResource(this.defaultImageResId);
		} else {
			setImageBitmap(null);
		}
	}
	
	/**
	 * The base class ignores animate, and subclasses may use it.
	 */
	protected void showBitmap(Bitmap bitmap, boolean animate) {
		setImageBitmap(bitmap);
	}
	
	/**
	 * Priority is the error resource, then the default resource, then no image.
	 */
	protected void showErrorImage(VolleyError error) {
		if (this.errorImageResId != 0) {
			setImageResource(this.errorImageResId);
		} else if (this.defaultImageResId != 0) {
			setImageResource(this.defaultImageResId);
		} else {
			setImageBitmap(null);
		}
	}
	
	/**
	 * After a successful load pendingRequest is null, so each repeat call for the same URL goes
	 * back through the cache check. With immediateCache, the cached bitmap is posted to the
	 * message queue instead of being set inside the layout or attach callback.
	 */
	protected void loadImage(String imageUrl, boolean immediateCache) {
		if (imageUrl == null) {
			return;
		}
		if (!imageUrl.equals(this.imageUrl) || this.pendingRequest == null) {
			cancelPendingRequest();
			this.imageUrl = imageUrl;
			int width = getWidth();
			int height = getHeight();
			boolean wrapWidth = hasWrapContentWidth();
			boolean wrapHeight = hasWrapContentHeight();
			// Without a size, only load when both dimensions wrap their content
			if (width == 0 && height == 0 && !(wrapWidth && wrapHeight)) {
				// imageUrl is already recorded, so a later onLayout retries once the view has a
				// size.
				return;
			}
			// A wrap_content axis is reported as 0. For example, a 300px-wide view with
			// wrap_content height uses 300x0 here and in the cache key.
			int maxWidth = getImageWidth();
			int maxHeight = getImageHeight();
			ScaleType scaleType = getScaleType();
			ImageLoader imageLoader = ImageLoader.getInstance(getContext());
			BitmapLruCache cache = imageLoader.getMemoryCache();
			boolean rounded = isRounded();
			// The key includes size, scale type and rounding, so the same URL at different sizes
			// is cached separately.
			String key = ImageCacheKey.getCacheKey(imageUrl, maxWidth, maxHeight, scaleType, rounded);
			Bitmap cached = cache.getBitmap(key);
			if (cached != null) {
				if (immediateCache) {
					final Bitmap image = cached;
					post(new Runnable() {
						
						@Override
						public void run() {
							VolleyImageView.this.setImageBitmap(image);
						}
					});
				} else {
					setImageBitmap(cached);
				}
			} else {
				// The callback holds the view weakly, so a pending load does not keep a discarded
				// view alive.
				this.pendingRequest = imageLoader.load(this.imageUrl, maxWidth, maxHeight, scaleType, new WeakImageCallback(this), rounded);
			}
		}
	}
	
	public void cancelPendingRequest() {
		if (this.pendingRequest != null) {
			// cancel(false) does not interrupt work already running. The field is cleared so the
			// next loadImage starts fresh.
			pendingRequest.cancel(false);
			this.pendingRequest = null;
		}
	}
	
	protected boolean isRounded() {
		return false;
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Redraws so the current drawable reflects the new state.
		invalidate();
	}
	
	protected int getImageHeight() {
		if (hasWrapContentHeight()) {
			return 0;
		}
		return getHeight();
	}
	
	protected int getImageWidth() {
		if (hasWrapContentWidth()) {
			return 0;
		}
		return getWidth();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (this.imageUrl != null) {
			// Reloads because detaching cleared the image. The cached bitmap is posted rather than
			// set during attach.
			loadImage(imageUrl, true);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		if (this.pendingRequest != null) {
			cancelPendingRequest();
		}
		// Releases the bitmap while detached, and onAttachedToWindow reloads it from cache or
		// network.
		setImageBitmap(null);
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (this.imageUrl != null) {
			// Runs on every layout pass, but loadImage does nothing while a load for the same URL
			// is pending.
			loadImage(imageUrl, true);
		}
	}
	
	public void setDefaultImageDrawable(Drawable defaultImageDrawable) {
		this.defaultImageDrawable = defaultImageDrawable;
	}
	
	public void setDefaultImageResId(int defaultImageResId) {
		this.defaultImageResId = defaultImageResId;
	}
	
	/**
	 * A null URL cancels any load and shows the default image. Otherwise a cached bitmap is set
	 * synchronously.
	 */
	public void setImageUrl(String imageUrl) {
		if (imageUrl == null) {
			cancelPendingRequest();
			this.imageUrl = null;
			showDefaultImage();
		} else {
			loadImage(imageUrl, false);
		}
	}
	
	/**
	 * If the view has been garbage-collected, each callback is silently dropped.
	 */
	private static class WeakImageCallback implements ImageLoader.Callback {
		
		private WeakReference<VolleyImageView> viewRef;
		
		public WeakImageCallback(VolleyImageView view) {
			viewRef = new WeakReference<VolleyImageView>(view);
		}
		
		@Override
		public void onLoadStarted() {
			VolleyImageView view = viewRef.get();
			if (view != null) {
				view.showFallbackImage();
			}
		}
		
		@Override
		public void onLoaded(Bitmap bitmap) {
			VolleyImageView view = viewRef.get();
			if (view != null) {
				view.onBitmapLoaded(bitmap);
			}
		}
		
		@Override
		public void onLoadFailed(Throwable error) {
			VolleyImageView view = viewRef.get();
			if (view != null) {
				view.onLoadError(error);
			}
		}
	}
}
