/*
 * A small working replacement of the forked Volley core's cache: responses kept by key.
 */
package com.android.volley;

import java.io.InputStream;
import java.util.Map;

public interface Cache {

    /**
     * The entry for the key, or null; without needData its payload is left out.
     */
    Entry get(String key, boolean needData);

    /**
     * Prepares the cache; called once on the worker thread before any other call.
     */
    void initialize();

    /**
     * Stores the entry; its payload is read from ins when that is not null, else from the entry.
     */
    void put(String key, Entry entry, InputStream ins);

    class Entry {
        /** The payload. */
        public byte[] data;
        /** The ETag, or null. */
        public String etag;
        /** The server's Date, in ms. */
        public long serverDate;
        /** The Last-Modified time, in ms. */
        public long lastModified;
        /** Time in ms until which the entry may be used without asking the server. */
        public long ttl;
        /** Soft expiry, in ms. */
        public long softTtl;
        /** The response headers. */
        public Map<String, String> responseHeaders;
    }
}
