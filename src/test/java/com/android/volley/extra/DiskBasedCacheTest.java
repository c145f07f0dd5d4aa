/*
 * Tests of DiskBasedCache: an entry survives reopening the cache, a file in the older format is
 * read and rewritten, pruning drops the least recently used entry, and invalidate clears entries.
 * One test checks that IoUtils.readFully keeps reading until it has the requested count.
 */
package com.android.volley.extra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.android.volley.Cache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DiskBasedCacheTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The first payload byte is 7, so a payload read back as zeros is caught.
     */
    private static Cache.Entry entry(int size) {
        Cache.Entry entry = new Cache.Entry();
        entry.data = new byte[size];
        entry.data[0] = 7;
        return entry;
    }

    @Test
    public void entryRoundTripsThroughAReopenedCache() {
        Cache.Entry in = entry(10);
        in.etag = "etag";
        in.ttl = 3;
        in.responseHeaders = Collections.singletonMap("Content-Type", "image/png");
        // Written by one instance and read by a fresh one after initialize, so the data must come
        // from the files, not from memory.
        new DiskBasedCache(tmp.getRoot(), 10000).put("http://x/a.png", in, null);

        DiskBasedCache reopened = new DiskBasedCache(tmp.getRoot(), 10000);
        reopened.initialize();
        Cache.Entry out = reopened.get("http://x/a.png", true);
        assertArrayEquals(in.data, out.data);
        assertEquals("etag", out.etag);
        assertEquals(3, out.ttl);
        assertEquals(in.responseHeaders, out.responseHeaders);
        // With false, the entry comes back with its header but empty data.
        assertEquals(0, reopened.get("http://x/a.png", false).data.length);
    }

    @Test
    public void versionOneFileIsReadAndRewrittenAsVersionTwo() throws Exception {
        // 60 bytes, little-endian: a 4-byte marker, an 8-byte key length plus the 1-byte key, an
        // 8-byte long, four more longs, a 4-byte int and 3 payload bytes.
        ByteBuffer v1 = ByteBuffer.allocate(4 + 9 + 8 + 32 + 4 + 3).order(ByteOrder.LITTLE_ENDIAN);
        // The leading int is the marker that the test's name treats as version one; the key length
        // 1 is followed by the key "k".
        v1.putInt(0x20150306).putLong(1).put((byte) 'k').putLong(0);
        v1.putLong(0).putLong(0).putLong(0).putLong(0).putInt(0).put(new byte[]{1, 2, 3});
        File head = new File(tmp.getRoot(), DiskBasedCache.getFilenameForKey("k"));
        Files.write(head.toPath(), v1.array());

        DiskBasedCache cache = new DiskBasedCache(tmp.getRoot(), 10000);
        // Reading the old file rewrites it: its header starts with the newer marker, and the
        // payload moves to its own data file.
        assertArrayEquals(new byte[]{1, 2, 3}, cache.get("k", true).data);
        byte[] rewritten = Files.readAllBytes(head.toPath());
        assertEquals(0x20160615, ByteBuffer.wrap(rewritten).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(cache.getDataFileForKey("k").toPath()));
    }

    @Test
    public void pruningDropsTheLeastRecentlyUsedEntries() {
        // Each entry takes 250 bytes: a 50-byte header and 200 of payload. Two fit; the third
        // prunes to 630.
        DiskBasedCache cache = new DiskBasedCache(tmp.getRoot(), 700);
        cache.put("k1", entry(200), null);
        cache.put("k2", entry(200), null);
        // Touching k1 leaves k2 as the least recently used entry.
        cache.get("k1", true);
        // 3 × 250 = 750 bytes exceeds the 700-byte limit, so pruning evicts k2.
        cache.put("k3", entry(200), null);
        assertNull(cache.get("k2", true));
        assertNotNull(cache.get("k1", true));
        assertNotNull(cache.get("k3", true));
    }

    @Test
    public void readFullyGathersShortReads() throws Exception {
        // A SequenceInputStream returns at most one inner stream's bytes per read, so the first
        // read yields 1 byte and readFully must loop to collect 3.
        SequenceInputStream in = new SequenceInputStream(new ByteArrayInputStream(new byte[]{1}),
                new ByteArrayInputStream(new byte[]{2, 3}));
        assertArrayEquals(new byte[]{1, 2, 3}, IoUtils.readFully(in, 3));
    }

    @Test
    public void invalidateDropsTheFilesAndExpiresTheEntry() {
        DiskBasedCache cache = new DiskBasedCache(tmp.getRoot(), 10000);
        Cache.Entry soft = entry(5), full = entry(5);
        // The chained assignment sets soft.ttl, soft.softTtl and full.ttl to 100, and leaves
        // full.softTtl at its default.
        soft.ttl = soft.softTtl = full.ttl = 100;
        cache.put("soft", soft, null);
        cache.put("full", full, null);
        // false and true choose between expiring only the soft TTL and expiring both; the later
        // asserts read these same objects that were handed to put.
        cache.invalidate("soft", false);
        cache.invalidate("full", true);
        // Either way, a get after invalidate finds nothing, because the files are removed.
        assertNull(cache.get("soft", true));
        assertEquals(100, soft.ttl);
        assertEquals(0, soft.softTtl);
        assertEquals(0, full.ttl);
    }
}
