/*
 * Runs VolleyImageView under Robolectric against an HttpServer on a free loopback port. It checks
 * three things: a downloaded PNG lands in the loader's disk cache with its full byte count, a
 * second view gets it without a new request once the memory cache is emptied, and a cancelled load
 * never reaches its view while a later load of the same URL still shows. The second test feeds
 * CachedImageRequest an empty 200 body and expects exactly one VolleyError at its listeners. The
 * helpers build a view, test it for a bitmap and pump the main looper until a condition holds.
 */
package com.android.volley.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** An http image through the loader, from a server of the test's own on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class VolleyImageViewTest {

    /**
     * Sets wrap-content layout params, then the URL; the bitmap only appears once the caller pumps
     * the main looper, as idleUntil does.
     */
    private static VolleyImageView load(String url) {
        VolleyImageView view = new VolleyImageView(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setImageUrl(url);
        return view;
    }

    /**
     * Only a BitmapDrawable that actually holds a bitmap counts as loaded; any other drawable, or
     * none, does not.
     */
    private static boolean hasBitmap(VolleyImageView view) {
        return view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    /**
     * Each round runs main-looper tasks due within 50 ms of fake time, then sleeps 10 ms of real
     * time so background threads can post results. After at most 200 rounds the condition is
     * asserted, so a load that never ends fails here.
     */
    private static void idleUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void httpImageIsServedFromTheDiskCacheAndACancelledLoadNeverShows() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        byte[] image = png.toByteArray();
        // Counts every hit on the server; the second hit is held back to leave a window for the
        // cancel.
        AtomicInteger requests = new AtomicInteger();
        CountDownLatch slowAnswer = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // Only the second request waits, up to 10 s, for the latch; every other request
                // answers at once.
                if (requests.incrementAndGet() == 2) {
                    slowAnswer.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // A 600 s max-age makes the response cacheable, so a repeat load can be served from
            // the disk cache.
            exchange.getResponseHeaders().add("Cache-Control", "max-age=600");
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            VolleyImageView first = load(base + "/a.png");
            idleUntil(() -> hasBitmap(first));
            ImageLoader loader = ImageLoader.getInstance(RuntimeEnvironment.getApplication());
            assertEquals(image.length, loader.getDiskCache().getDataFileForKey(base + "/a.png").length());

            // Emptying the memory cache sends the second view through the disk cache; requests
            // staying at 1 shows no new download.
            loader.getMemoryCache().evictAll();
            VolleyImageView second = load(base + "/a.png");
            idleUntil(() -> hasBitmap(second));
            assertEquals(1, requests.get());

            VolleyImageView cancelled = load(base + "/b.png");
            // Waits until the server holds the b.png request in its latch, so the cancel lands
            // mid-request.
            idleUntil(() -> requests.get() == 2);
            cancelled.cancelPendingRequest();
            // The latch is released only after the cancel, so the response arrives after the view
            // has dropped it.
            slowAnswer.countDown();
            // Queued behind the cancelled one, and answered from the file it left in the cache.
            VolleyImageView after = load(base + "/b.png");
            idleUntil(() -> hasBitmap(after));
            // Checked once the later view shows; a count of 2 means the later view made no request
            // of its own.
            assertFalse(hasBitmap(cancelled));
            assertEquals(2, requests.get());
        } finally {
            // stop(0) shuts the server without delay even when an assertion failed.
            server.stop(0);
        }
    }

    @Test
    public void downloadWithNoBytesIsDeliveredAsAnError() {
        List<Object> heard = new ArrayList<>();
        // Both listener arguments add to the same list, so whichever callback fires leaves its
        // value in heard.
        CachedImageRequest request = new CachedImageRequest(RuntimeEnvironment.getApplication(),
                "http://127.0.0.1/empty.png", 0, 0, null, heard::add, heard::add, false);
        // An empty body leaves no file in the disk cache.
        request.deliverResponse(request.parseNetworkResponse(
                new NetworkResponse(200, new byte[0], new HashMap<>())).result);
        // Exactly one callback, and it is the error: a zero-byte body must not reach the listener
        // as a result.
        assertEquals(1, heard.size());
        assertTrue(heard.get(0) instanceof VolleyError);
    }
}
