/*
 * A small working replacement of the forked Volley core's cache: responses kept by key.
 */
package com.android.volley;

import java.io.InputStream;
import java.util.Map;

public interface b {

    /**
     * The entry for the key, or null; without needData its payload is left out.
     */
    a a(String key, boolean needData);

    /**
     * Prepares the cache; called once on the worker thread before any other call.
     */
    void a();

    /**
     * Stores the entry; its payload is read from ins when that is not null, else from the entry.
     */
    void a(String key, a entry, InputStream ins);

    class a {
        /** The payload. */
        public byte[] a;
        /** The ETag, or null. */
        public String b;
        /** The server's Date, in ms. */
        public long c;
        /** The Last-Modified time, in ms. */
        public long d;
        /** Time in ms until which the entry may be used without asking the server. */
        public long e;
        /** Soft expiry, in ms. */
        public long f;
        /** The response headers. */
        public Map<String, String> g;
    }
}
