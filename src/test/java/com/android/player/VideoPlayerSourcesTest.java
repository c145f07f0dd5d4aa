/*
 * Robolectric tests of VideoPlayer over MediaSourceFactory. The first makes a 2-second 320x240
 * clip with ffmpeg and plays it as a file, as a content URI and AES/CTR-encrypted. Each run must
 * end in state 4 with no error, a 2000 ms duration and a 320x240 size. The second feeds encrypted
 * text and expects an error, no state 4 and a last state of 1. play drives each run by pumping the
 * main looper until a stop condition holds.
 */
package com.android.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.android.player.util.CryptoKeys;
import com.google.android.exoplayer.util.Util;
import com.pelbevia.gifer.MainApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One mp4 played through VideoPlayer as VideoConvertActivity drives it, from each source type of
 * MediaSourceFactory: 0 a file, 1 a content:// uri, 2 an AES/CTR encrypted file.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerSourcesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Serves the file at the uri's path. */
    public static class FileProvider extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "video/mp4"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Listener that keeps every state in arrival order, the last video size and the last error, so
     * the assertions can inspect a finished run.
     */
    private static class Run implements VideoPlayer.EventListener {
        final List<Integer> states = new ArrayList<>();
        int width, height;
        Exception error;
        VideoPlayer player;

        @Override public void onPlayerError(Exception e) { error = e; }
        @Override public void onStateChanged(boolean playWhenReady, int state) { states.add(state); }
        @Override public void onVideoSizeChanged(int w, int h, int rotation, float ratio) { width = w; height = h; }
    }

    private Run play(Uri uri, int sourceType) throws InterruptedException {
        MainApplication app = MainApplication.getInstance();
        Run run = new Run();
        run.player = new VideoPlayer(new MediaSourceFactory(app, Util.getUserAgent(app, "V2G-ExoPlayer"), uri, sourceType), true);
        run.player.addListener(run);
        // playWhenReady is false, so the run waits for state 4 without starting playback.
        run.player.seek(0L);
        run.player.prepare();
        run.player.setMuted(false);
        run.player.setPlayWhenReady(false);
        // At most 100 rounds of 100 ms, about 10 seconds. Each round runs the tasks posted to the
        // main looper, which is where the listener callbacks arrive. A timeout ends the loop
        // quietly and leaves the assertions to fail.
        for (int i = 0; i < 100 && !run.states.contains(4) && run.error == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return run;
    }

    private File encrypt(byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        // CTR with NoPadding keeps the ciphertext as long as the plain bytes; the key is
        // CryptoKeys.key, shared with the data source under test.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CryptoKeys.key, "AES"), new IvParameterSpec(new byte[16]));
        File file = folder.newFile();
        Files.write(file.toPath(), cipher.doFinal(plain));
        return file;
    }

    @Test
    public void oneVideoPlaysAsFileContentAndEncrypted() throws Exception {
        File video = new File(folder.getRoot(), "clip.mp4");
        // Needs ffmpeg at /usr/bin/ffmpeg. The lavfi test pattern of 2 s at 10 fps and 320x240 is
        // what the 2000 ms and size assertions expect.
        Process ffmpeg = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=duration=2:size=320x240:rate=10", "-pix_fmt", "yuv420p", video.getPath())
                .inheritIO().start();
        // A non-zero exit means no clip was written, so the test stops here.
        assertEquals(0, ffmpeg.waitFor());
        Robolectric.setupContentProvider(FileProvider.class, "com.android.player.test");

        // The three runs happen one after another, each with its own player and listener.
        Run[] runs = {
                play(Uri.parse(video.getPath()), 0),
                play(Uri.parse("content://com.android.player.test" + video.getPath()), 1),
                play(Uri.parse(encrypt(Files.readAllBytes(video.toPath())).getPath()), 2)};
        for (Run run : runs) {
            assertNull(run.error);
            assertEquals(4, (int) run.states.get(run.states.size() - 1));
            assertEquals(2000, run.player.getPlayerWrapper().getDuration());
            assertArrayEquals(new int[] {320, 240}, new int[] {run.width, run.height});
        }
    }

    @Test
    public void encryptedBytesThatAreNoVideoReportAnErrorAndNeverReady() throws Exception {
        // Plain text, so after decryption there is no media container to parse.
        File file = encrypt("these bytes are not a video at all, only some text".getBytes("UTF-8"));

        Run run = play(Uri.parse(file.getPath()), 2);

        assertNotNull(run.error);
        assertFalse(run.states.contains(4));
        assertEquals(1, (int) run.states.get(run.states.size() - 1));
    }
}
