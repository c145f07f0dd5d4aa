/*
 * Drives the My GIFs screen end to end under Robolectric. Real GIFs and a text file are put in the
 * app's gif directory, and the list is opened from home. A tap opens the preview, and a long press
 * then delete removes each row until the empty view shows. The static helpers makeGif and waitFor
 * are also imported by the preview test.
 */
package com.pelbevia.gifer.video.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelbevia.gifer.HomeActivity;
import com.pelbevia.gifer.util.FileUtils;
import com.pelbevia.gifer.video.record.VideoRecordActivity;
import com.pelbevia.gifer.video.share.PreviewShareActivity;
import com.pelbevia.myv2g.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MyGifsActivityTest {

    /** A real GIF made by ffmpeg. */
    public static File makeGif(File dir, String name) throws Exception {
        File gif = new File(dir, name);
        // The lavfi testsrc pattern needs no input file: 1 s at 5 fps and 64x48 makes a tiny GIF.
        // -y overwrites any file of that name.
        Process ffmpeg = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-y", "-f", "lavfi",
                "-i", "testsrc=duration=1:size=64x48:rate=5", gif.getPath()).inheritIO().start();
        // Fails at once on a non-zero ffmpeg exit, rather than letting a broken file reach later
        // asserts.
        assertEquals(0, ffmpeg.waitFor());
        return gif;
    }

    /** Idles the main looper until done holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds, each a 50 ms real sleep for background threads plus 50 ms of looper
        // time to run what they post back.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Checked again after the loop, so a timeout fails here instead of the caller going on.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void listsOpensAndDeletesGifs() throws Exception {
        File dir = FileUtils.getGifDir(RuntimeEnvironment.getApplication());
        makeGif(dir, "a.gif");
        makeGif(dir, "b.gif");
        // The text file in the same directory must be left out, which the count of 2 below proves.
        Files.write(new File(dir, "notes.txt").toPath(), "not a gif".getBytes());

        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        home.findViewById(R.id.home_my_gifs).performClick();
        MyGifsActivity gifs = Robolectric.buildActivity(MyGifsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView list = gifs.findViewById(R.id.gif_list);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());

        list.getChildAt(0).performClick();
        Intent preview = shadowOf(gifs).getNextStartedActivity();
        assertEquals(PreviewShareActivity.class.getName(), preview.getComponent().getClassName());
        // Item 0 at tap time must also be the first row deleted, since the loop asserts this file
        // is gone from the first round on.
        File tapped = new File(preview.getStringExtra("extra_preview_gif_path"));
        assertEquals(dir, tapped.getParentFile());

        // Each round waits for layout to settle, so getChildAt(0) is the current top row and not a
        // stale view.
        for (int left = 2; left > 0; left--) {
            final int items = left;
            waitFor(() -> !list.isLayoutRequested() && list.getChildCount() == items);
            View item = list.getChildAt(0);
            View delete = item.findViewById(R.id.item_gif_delete);
            assertEquals(View.GONE, delete.getVisibility());
            // performLongClick returns true only if a listener handled the press; that press is
            // what reveals the hidden delete button.
            assertTrue(item.performLongClick());
            assertEquals(View.VISIBLE, delete.getVisibility());
            delete.performClick();
            assertEquals(left - 1, list.getAdapter().getItemCount());
            // The directory must shrink too, so delete removes the file itself and not only the
            // row.
            assertEquals(left - 1, dir.list((d, name) -> name.endsWith(".gif")).length);
            assertFalse(tapped.exists());
        }
        assertEquals(View.VISIBLE, gifs.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, gifs.findViewById(R.id.content_view).getVisibility());

        // The empty view's button starts recording and closes this screen.
        gifs.findViewById(R.id.empty_ok_btn).performClick();
        assertEquals(VideoRecordActivity.class.getName(),
                shadowOf(gifs).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gifs.isFinishing());
    }
}
