/*
 * A small working replacement of the forked Volley core's request: a URL that RequestQueue runs,
 * with its cache use, cancellation and the hooks through which it parses and delivers.
 */
package com.android.volley;

public abstract class Request<T> {

    private final String url;

    private final Response.ErrorListener errorListener;

    private volatile boolean canceled;

    private boolean shouldCache = true;

    /**
     * Whether a cache hit reads the payload into memory; a request that reads the cache file
     * itself clears it.
     */
    protected boolean needCacheData = true;

    public Request(String url, Response.ErrorListener errorListener) {
        this.url = url;
        this.errorListener = errorListener;
    }

    public String getUrl() {
        return url;
    }

    public boolean shouldCache() {
        return shouldCache;
    }

    /**
     * Sets whether the response is kept in, and first looked up in, the queue's cache.
     */
    public void setShouldCache(boolean shouldCache) {
        this.shouldCache = shouldCache;
    }

    /**
     * The cache key: the URL.
     */
    public String getCacheKey() {
        return url;
    }

    /**
     * Cancels the request: nothing is delivered for it afterwards.
     */
    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Delivers an error to the error listener, on the main thread.
     */
    public void deliverError(VolleyError error) {
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }

    /**
     * Turns the server's answer into a result, on a worker thread. The response is null for a
     * URL that is not fetched over the network.
     */
    protected abstract Response<T> parseNetworkResponse(NetworkResponse response) throws Exception;

    /**
     * Delivers a result on the main thread. After a cache hit the response is null and the
     * request delivers what onCacheHit() prepared.
     */
    protected abstract void deliverResponse(T response);

    /**
     * Called on a worker thread after a cache hit, before deliverResponse(null) delivers the
     * result.
     */
    public void onCacheHit() {
    }
}
