/*
 * A small working replacement of the forked Volley core's cache-header parser: the cache entry
 * for a network response, from its Date, Cache-Control max-age or Expires, ETag and Last-Modified
 * headers.
 */
package com.android.volley.toolbox;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Unlike Volley's parser, this one ignores no-cache, no-store, must-revalidate and
 * stale-while-revalidate, and it sets softTtl equal to ttl; without max-age or a usable Expires,
 * ttl stays 0.
 */
public class HttpHeaderParser {

    public static Cache.Entry parseCacheHeaders(NetworkResponse response) {
        Map<String, String> headers = response.headers;
        long now = System.currentTimeMillis();
        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.etag = headers.get("ETag");
        entry.serverDate = parseDate(headers.get("Date"));
        entry.lastModified = parseDate(headers.get("Last-Modified"));
        long expires = 0;
        String cacheControl = headers.get("Cache-Control");
        if (cacheControl != null && cacheControl.contains("max-age=")) {
            String maxAge = cacheControl.substring(cacheControl.indexOf("max-age=") + 8).split(",")[0].trim();
            try {
                expires = now + Long.parseLong(maxAge) * 1000;
            } catch (NumberFormatException e) {
                expires = 0;
            }
        } else if (headers.get("Expires") != null && entry.serverDate > 0) {
            // Measured against the server's clock, then moved onto ours.
            expires = now + Math.max(0, parseDate(headers.get("Expires")) - entry.serverDate);
        }
        entry.ttl = expires;
        entry.softTtl = expires;
        entry.responseHeaders = headers;
        return entry;
    }

    private static long parseDate(String value) {
        if (value == null) {
            return 0;
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(value).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
