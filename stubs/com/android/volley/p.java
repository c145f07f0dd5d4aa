/*
 * A small working replacement of the forked Volley core's response: a parsed result with the
 * cache entry to keep for it, and the two listener types of a request.
 */
package com.android.volley;

public class p<T> {

    public final T result;

    /** The entry to cache for the result, or null. */
    public final Cache.Entry cacheEntry;

    private p(T result, Cache.Entry cacheEntry) {
        this.result = result;
        this.cacheEntry = cacheEntry;
    }

    public static <T> p<T> a(T result, Cache.Entry cacheEntry) {
        return new p<T>(result, cacheEntry);
    }

    /** Told of a failed request. */
    public interface a {
        void a(VolleyError error);
    }

    /** Told of a request's result. */
    public interface b<T> {
        void a(T response);
    }
}
