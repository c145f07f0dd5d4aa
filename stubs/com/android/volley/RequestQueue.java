/*
 * A small working replacement of the forked Volley core's request queue: runs requests one at a
 * time on a worker thread. A fresh cache entry answers a request; otherwise an http(s) URL is
 * fetched with HttpURLConnection into the cache. Results are delivered on the main thread, and
 * never for a cancelled request.
 */
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs every request in turn on one daemon worker thread, which first calls cache.initialize(). A
 * request is answered from a cache entry whose ttl has not passed; otherwise an http(s) URL is
 * fetched, and results are posted to the main looper. Unlike Volley, there is no separate cache
 * thread, no pool of network threads, no retry policy and no conditional revalidation. add()
 * returns a future rather than the request, and a non-2xx status fails as a plain VolleyError
 * wrapping an IOException.
 */
public class RequestQueue {

    private static final int TIMEOUT_MS = 15000;

    private final Cache cache;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "RequestQueue");
            thread.setDaemon(true);
            return thread;
        }
    });

    public RequestQueue(final Cache cache) {
        this.cache = cache;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                cache.initialize();
            }
        });
    }

    public RequestFuture add(final Request<?> request) {
        final RequestFuture future = new RequestFuture(request);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                perform(request, future);
            }
        });
        return future;
    }

    private <T> void perform(Request<T> request, RequestFuture future) {
        if (request.isCanceled()) {
            future.finish();
            return;
        }
        try {
            String key = request.getCacheKey();
            Cache.Entry entry = request.shouldCache() ? cache.get(key, request.needCacheData) : null;
            if (entry != null && entry.ttl >= System.currentTimeMillis()) {
                request.onCacheHit();
                deliver(request, future, null, null);
                return;
            }
            String url = request.getUrl();
            NetworkResponse response = null;
            if (url.startsWith("http:") || url.startsWith("https:")) {
                response = fetch(url);
                if (request.shouldCache()) {
                    // The request may read its payload from the cache while it parses.
                    cache.put(key, HttpHeaderParser.parseCacheHeaders(response), null);
                }
            }
            Response<T> result = request.parseNetworkResponse(response);
            if (response != null && request.shouldCache() && result.cacheEntry != null) {
                // The request may have set other cache times.
                result.cacheEntry.data = response.data;
                cache.put(key, result.cacheEntry, null);
            }
            deliver(request, future, result.result, null);
        } catch (Throwable t) {
            deliver(request, future, null,
                    t instanceof VolleyError ? (VolleyError) t : new VolleyError(t));
        }
    }

    private static NetworkResponse fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    headers.put(header.getKey(), header.getValue().get(0));
                }
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            return new NetworkResponse(status, body.toByteArray(), headers);
        } finally {
            connection.disconnect();
        }
    }

    private <T> void deliver(final Request<T> request, final RequestFuture future, final T result,
            final VolleyError error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!request.isCanceled()) {
                    if (error != null) {
                        request.deliverError(error);
                    } else {
                        request.deliverResponse(result);
                    }
                }
                future.finish();
            }
        });
    }
}
