/*
 * Opens the GIF preview with the same path extra the other screens send, then checks display, save
 * and share. The image must become a GifDrawable holding the file's bytes. Save copies the file
 * under the public pictures directory, and share sends it as image/gif, possibly inside a chooser.
 * makeGif and waitFor come from the My GIFs test.
 */
package com.pelbevia.gifer.video.share;

import static com.pelbevia.gifer.video.gif.MyGifsActivityTest.makeGif;
import static com.pelbevia.gifer.video.gif.MyGifsActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.pelbevia.gifer.util.FileUtils;
import com.pelbevia.myv2g.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PreviewShareActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The intent My GIFs and the convert screen build. */
    private static PreviewShareActivity open(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewShareActivity.class)
                .putExtra("extra_preview_gif_path", path);
        return Robolectric.buildActivity(PreviewShareActivity.class, intent).setup().get();
    }

    @Test
    public void showsSavesAndSharesGif() throws Exception {
        File gif = makeGif(tmp.getRoot(), "made.gif");
        // A file where the gif dir should be: the watermark can't be saved, the preview still opens.
        File gifDir = FileUtils.getGifDir(RuntimeEnvironment.getApplication());
        // Replacing the gif directory with a plain file makes writes there fail. delete only
        // succeeds on an empty directory, so the assert catches a leftover one.
        assertTrue(gifDir.delete() && gifDir.createNewFile());
        PreviewShareActivity preview = open(gif.getPath());

        ImageView image = preview.findViewById(R.id.preview_gif);
        // Glide decodes off the main thread, so waitFor runs real and looper time until the
        // drawable is a GifDrawable.
        waitFor(() -> image.getDrawable() instanceof GifDrawable);
        byte[] bytes = Files.readAllBytes(gif.toPath());
        // Equal bytes show the file is displayed as it is, not re-encoded.
        assertArrayEquals(bytes, ((GifDrawable) image.getDrawable()).getData());

        Button save = preview.findViewById(R.id.save_btn);
        save.performClick();
        // The saved copy lands in a pictures folder apart from the blocked gif dir, so saving
        // still succeeds. A single file means one save makes one copy.
        File[] copies = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Gif Beau").listFiles();
        assertEquals(1, copies.length);
        assertArrayEquals(bytes, Files.readAllBytes(copies[0].toPath()));
        assertEquals(preview.getString(R.string.save_succeed), save.getText().toString());
        assertEquals(preview.getString(R.string.save_gif_successfully), ShadowToast.getTextOfLatestToast());

        ((ViewGroup) save.getParent()).getChildAt(1).performClick();
        // The view clicked above is the second child of the save button's parent. The started
        // intent may be a chooser, so its inner intent is unwrapped first.
        Intent sent = shadowOf(preview).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
            sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/gif", sent.getType());
        // The shared stream is a file URI of the original gif, not of the saved copy.
        assertEquals(Uri.fromFile(gif), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void emptyOrMissingPathClosesPreview() {
        // Both an empty string and a missing extra finish the activity during setup.
        assertTrue(open("").isFinishing());
        assertTrue(open(null).isFinishing());
    }
}
