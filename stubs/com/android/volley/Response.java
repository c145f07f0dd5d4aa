/*
 * A small working replacement of the forked Volley core's response: a parsed result with the
 * cache entry to keep for it, and the two listener types of a request.
 */
package com.android.volley;

public class Response<T> {

    public final T result;

    /** The entry to cache for the result, or null. */
    public final Cache.Entry cacheEntry;

    private Response(T result, Cache.Entry cacheEntry) {
        this.result = result;
        this.cacheEntry = cacheEntry;
    }

    public static <T> Response<T> success(T result, Cache.Entry cacheEntry) {
        return new Response<T>(result, cacheEntry);
    }

    /** Told of a failed request. */
    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }

    /** Told of a request's result. */
    public interface Listener<T> {
        void onResponse(T response);
    }
}
