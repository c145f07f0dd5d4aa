/*
 * Drives VideoConvertActivity under Robolectric on a 4 s, 320x240 clip that /usr/bin/ffmpeg makes
 * before each test. Four 32x24 frames are registered in the metadata retriever shadow at whole
 * seconds. Tests drag the range handles and the crop box by dispatching touches through the
 * window, set fps and size in the setting dialog, and then check either the GIF written for
 * PreviewShareActivity or the exact argument arrays that RecordingFfmpeg captures once it replaces
 * the activity's ffmpeg field. Others cover a failed conversion, an unreadable video, the back and
 * abandon dialogs, and how the setting bars map to fps and size. open stores controller, which the
 * first test uses to destroy the activity.
 */
package com.pelbevia.gifer.video.encode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.player.VideoPlayer;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.pelbevia.gifer.MainApplication;
import com.pelbevia.gifer.dialog.DialogHelper;
import com.pelbevia.gifer.util.FileUtils;
import com.pelbevia.gifer.video.bean.VideoData;
import com.pelbevia.gifer.video.share.PreviewShareActivity;
import com.pelbevia.myv2g.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import rx.Observable;
import rx.Subscription;

/** Robolectric's default screen, 320 px wide: 16 px of strip per second. */
@RunWith(RobolectricTestRunner.class)
public class VideoConvertActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String video;
    private ActivityController<VideoConvertActivity> controller;

    @Before
    public void makeVideo() throws Exception {
        // A fresh clip per test in the temporary folder; ffmpeg's output goes to a log file there,
        // and a nonzero exit fails setup.
        video = new File(tmp.getRoot(), "clip.mp4").getPath();
        Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-y", "-f", "lavfi", "-i",
                "testsrc=duration=4:size=320x240:rate=10", "-pix_fmt", "yuv420p", video)
                .redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "log")).start();
        assertEquals(0, p.waitFor());
        // Frames at 0, 1, 2 and 3 s, given in microseconds, give the retriever shadow one bitmap
        // per second of the strip.
        for (int s = 0; s < 4; s++) {
            ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(video), s * 1000000L,
                    Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        }
    }

    /**
     * The VideoData carries the clip's path, size and 4000 ms duration. With ready true, open also
     * waits until total_time reads 00:04.
     */
    private VideoConvertActivity open(boolean ready) throws InterruptedException {
        VideoData data = new VideoData();
        data.setData(video);
        data.setWidth(320);
        data.setHeight(240);
        data.setDuration(4000);
        Intent intent = new Intent(MainApplication.getInstance(), VideoConvertActivity.class)
                .putExtra("extra_video_data_key", data);
        controller = Robolectric.buildActivity(VideoConvertActivity.class, intent).setup();
        VideoConvertActivity activity = controller.get();
        if (ready) {
            waitFor(() -> "00:04".equals(text(activity, R.id.total_time)));
        }
        return activity;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round idles the main looper and sleeps 20 ms, up to 500 rounds (about 10 s), so
        // background work can post results; the condition is asserted at the end.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(VideoConvertActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A touch at (x, y) of the view, dispatched through the activity's window. */
    private static void touch(View view, int action, float x, float y) {
        // Window coordinates are the view's location plus the offset, so (x, y) is relative to the
        // view's top left corner. The event enters at the decor view and reaches the view through
        // normal dispatch.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        ((Activity) view.getContext()).getWindow().getDecorView()
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + x, at[1] + y, 0));
    }

    private static int icon(VideoConvertActivity activity) {
        // The drawable's resource id tells the play icon from the pause icon.
        return shadowOf(((ImageView) activity.findViewById(R.id.play_btn)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void convertsTheChosenRangeAndAreaToAGif() throws Exception {
        VideoConvertActivity activity = open(true);
        assertEquals("00:04", text(activity, R.id.end_time));
        ThumbnailAdapter strip = (ThumbnailAdapter) ((RecyclerView) activity.findViewById(R.id.frame_listview)).getAdapter();
        // A 4 s video gives four strip items, one per second.
        assertEquals(4, strip.getItemCount());
        RecyclerView list = activity.findViewById(R.id.frame_listview);
        // Binds each of the four positions to a fresh holder and succeeds only when every one
        // shows a drawable.
        waitFor(() -> {
            for (int i = 0; i < 4; i++) {
                ThumbnailAdapter.ThumbnailHolder holder = strip.createHolder(list, 0);
                strip.bindThumbnail(holder, i);
                if (holder.thumbView.getDrawable() == null) {
                    return false;
                }
            }
            return true;
        });

        // Each click on play_btn flips the icon between pause and play.
        activity.findViewById(R.id.play_btn).performClick();
        assertEquals(R.drawable.ic_pause, icon(activity));
        activity.findViewById(R.id.play_btn).performClick();
        assertEquals(R.drawable.ic_play, icon(activity));

        // The left handle (at 6) dragged to 30: 30 * 1000 / 16 = 1875 ms.
        View dragger = activity.findViewById(R.id.dragger);
        touch(dragger, MotionEvent.ACTION_DOWN, 6, 20);
        touch(dragger, MotionEvent.ACTION_MOVE, 30, 20);
        touch(dragger, MotionEvent.ACTION_UP, 30, 20);
        shadowOf(Looper.getMainLooper()).idle();
        // The 1875 ms start shows as 00:02, and playback is expected at that position within 1 ms.
        assertEquals("00:02", text(activity, R.id.start_time));
        assertEquals(1875f, activity.getPlaybackPosition(), 1f);

        // The video box is 320x240 like the video; the crop keeps 160x120 of it.
        View crop = activity.findViewById(R.id.crop_view);
        // 240 px high, the same as the 320x240 video, so crop-view pixels match video pixels.
        assertEquals(240, crop.getHeight());
        touch(crop, MotionEvent.ACTION_DOWN, 40, 30);
        touch(crop, MotionEvent.ACTION_MOVE, 100, 100);
        touch(crop, MotionEvent.ACTION_UP, 200, 150);

        activity.findViewById(R.id.setting_btn).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        // Before the change the dialog shows 32x24 for this crop; with both bars at 50 it shows
        // 88x66, the size the GIF header must carry.
        assertEquals("32x24", ((TextView) settings.findViewById(R.id.resolution_tv)).getText().toString());
        ((SeekBar) settings.findViewById(R.id.resolution_sb)).setProgress(50);
        ((SeekBar) settings.findViewById(R.id.fps_sb)).setProgress(50);
        assertEquals("88x66", ((TextView) settings.findViewById(R.id.resolution_tv)).getText().toString());
        settings.findViewById(R.id.btn_positive).performClick();

        // The wait below polls until the preview screen has been started.
        activity.realConvert(null);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewShareActivity.class.getName(), preview.getComponent().getClassName());
        File gif = new File(preview.getStringExtra("extra_preview_gif_path"));
        // The GIF goes into the app's GIF folder under a .gif name.
        assertEquals(FileUtils.getGifDir(MainApplication.getInstance()), gif.getParentFile());
        assertTrue(gif.getName().endsWith(".gif"));
        // A GIF begins with the ASCII signature and version, then the logical screen width and
        // height as 16-bit little-endian values in bytes 6 to 9.
        try (RandomAccessFile in = new RandomAccessFile(gif, "r")) {
            byte[] head = new byte[10];
            in.readFully(head);
            assertEquals("GIF", new String(head, 0, 3, "US-ASCII"));
            assertEquals(88, (head[6] & 0xff) | (head[7] & 0xff) << 8);
            assertEquals(66, (head[8] & 0xff) | (head[9] & 0xff) << 8);
        }
        // A successful conversion finishes the convert screen.
        assertTrue(activity.isFinishing());

        // Destroyed, the screen lets go of its player and its thumbnail work.
        VideoPlayer player = ReflectionHelpers.getField(activity, "player");
        // Read by reflection before destroy, so the same objects can be checked after it.
        Subscription thumbnails = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "thumbnailLoader"), "subscriptions");
        controller.pause().stop().destroy();
        // After destroy, the player's playback state must read 1 and the thumbnail loader's
        // subscriptions must be unsubscribed.
        assertEquals(1, player.getPlaybackState());
        assertTrue(thumbnails.isUnsubscribed());
    }

    @Test
    public void failedConvertDismissesProgressAndStays() throws Exception {
        // Overwriting the clip with text makes the conversion fail; open(false) skips the wait for
        // the duration label.
        Files.write(new File(video).toPath(), "not a video".getBytes());
        VideoConvertActivity activity = open(false);
        activity.realConvert(null);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog realConvert showed must be dismissed, the activity left open and
        // nothing started.
        waitFor(() -> !progress.isShowing());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unreadableVideoToastsAndCloses() {
        // The retriever shadow throws for this path, and only create runs, so the invalid-video
        // toast and finish must happen during creation.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(video), new IllegalArgumentException());
        VideoData data = new VideoData();
        data.setData(video);
        Intent intent = new Intent(MainApplication.getInstance(), VideoConvertActivity.class)
                .putExtra("extra_video_data_key", data);
        VideoConvertActivity activity = Robolectric.buildActivity(VideoConvertActivity.class, intent).create().get();
        assertEquals(activity.getString(R.string.video_crop_invalidate_video), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAndAbandonAskFirst() throws Exception {
        VideoConvertActivity activity = open(false);
        // The first back only closes the guide.
        activity.onGuide(null);
        activity.onBackPressed();
        // No dialog yet, because the first back only dismissed the guide.
        assertNull(ShadowDialog.getLatestDialog());
        activity.onAbandon(null);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.video_crop_abandon_title),
                ((TextView) ask.findViewById(R.id.dialog_title)).getText().toString());
        // A negative answer keeps the screen open; the following back asks again, and the positive
        // answer finishes it.
        ask.findViewById(R.id.btn_negative).performClick();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Records each argument array and returns an Observable that never emits or ends, so no
     * conversion completes and no GIF is written; runs.get(n) holds the nth call's arguments.
     */
    static class RecordingFfmpeg extends FFmpeg {
        final List<String[]> runs = new ArrayList<>();

        @Override
        public Observable<Long> execute(String[] args) {
            runs.add(args);
            return Observable.never();
        }
    }

    /**
     * Varargs helper for writing expected argument arrays inline.
     */
    private static String[] args(String... parts) {
        return parts;
    }

    @Test
    public void labelsRoundingAndFfmpegArguments() throws Exception {
        VideoConvertActivity activity = open(true);
        RecordingFfmpeg ffmpeg = new RecordingFfmpeg();
        // Set by reflection, so every later realConvert hands its arguments to the recorder
        // instead of running a conversion.
        Field field = VideoConvertActivity.class.getDeclaredField("ffmpeg");
        field.setAccessible(true);
        field.set(activity, ffmpeg);
        // Calls on this handler set the start and end times in strip pixels.
        VideoConvertActivity.PlaybackHandler handler = new VideoConvertActivity.PlaybackHandler(activity);

        activity.realConvert(null);
        // The output path is generated, so it is taken from the recorded call: index 11 without a
        // crop filter, 13 with one.
        String out = ffmpeg.runs.get(0)[11];
        // Unchanged settings give start 0, length 4 s, 15 fps and 64x48, which is 20% of 320x240,
        // with no crop filter.
        assertArrayEquals(args("-y", "-i", video, "-ss", "0", "-t", "4", "-r", "15", "-s", "64x48", out),
                ffmpeg.runs.get(0));

        // toMillis truncates (25 px is 1562.5 ms), labels round up, -ss/-t round half up.
        handler.requestStartTime(25);
        // The start label shows 1562 ms rounded up as 00:02.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1562f, activity.getPlaybackPosition(), 0.1f);
        // 200 px is 200 * 1000 / 16 = 12500 ms, shown as 00:13. The span 12500 - 1562 = 10938 ms
        // shows as 00:11.
        handler.requestEndTime(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:02", text(activity, R.id.start_time));
        assertEquals("00:13", text(activity, R.id.end_time));
        assertEquals("00:11", text(activity, R.id.total_time));
        // 24 px is 1500 ms and 64 px is 4000 ms, so -ss 1.5 rounds half up to 2 and the 2500 ms
        // length gives -t 3.
        handler.requestStartTime(24);
        handler.requestEndTime(64);
        shadowOf(Looper.getMainLooper()).idle();
        // A 320x240 crop at (40, 20) in a 640x480 box. Halved to the 320x240 video, that is
        // 160x120 at (20, 10), and 20% of 160x120 is 32x24.
        activity.onCropChanged(40, 20, 360, 260, 640, 480);
        activity.realConvert(null);
        out = ffmpeg.runs.get(1)[13];
        assertArrayEquals(args("-y", "-i", video, "-ss", "2", "-t", "3", "-vf", "crop=160:120:20:10",
                "-r", "15", "-s", "32x24", out), ffmpeg.runs.get(1));

        // A crop too small for a 20% GIF falls back to 150 px on the short side.
        activity.onCropChanged(0, 0, 8, 16, 640, 480);
        // An 8x16 box is 4x8 of video, and 20% of that is 0.8x1.6. The short side goes to 150 with
        // the ratio kept, giving 150x300 at index 12, right after -s.
        activity.realConvert(null);
        assertEquals("150x300", ffmpeg.runs.get(2)[12]);
        activity.onCropChanged(0, 0, 16, 8, 640, 480);
        activity.realConvert(null);
        // The mirrored 16x8 crop gives 300x150.
        assertEquals("300x150", ffmpeg.runs.get(3)[12]);
    }

    @Test
    public void settingBarsMapToFpsAndSize() throws Exception {
        // open(false) is enough, since the dialog comes straight from DialogHelper for a 1280x720
        // source.
        VideoConvertActivity activity = open(false);
        List<String> seen = new ArrayList<>();
        DialogHelper.showSettingDialog(activity, 1280, 720, new DialogHelper.SettingListener() {
            public void onFpsChanged(int fps) {
                seen.add(fps + "fps");
            }

            public void onResolutionChanged(int width, int height) {
                seen.add(width + "x" + height);
            }

            public void onReset() {
                seen.add("reset");
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBar fps = dialog.findViewById(R.id.fps_sb);
        SeekBar size = dialog.findViewById(R.id.resolution_sb);
        // Before any bar moves, the label shows 256x144, which is 20% of 1280x720.
        assertEquals("256x144", ((TextView) dialog.findViewById(R.id.resolution_tv)).getText().toString());
        // Each setProgress reports through the listener: the fps bar at 0 and 100 gives 2 and 20
        // fps. The size bar at 0, 50 and 100 gives 128x72, 704x396 and the full 1280x720.
        fps.setProgress(0);
        fps.setProgress(100);
        size.setProgress(0);
        size.setProgress(50);
        size.setProgress(100);
        // Reset calls onReset, then reports the defaults 15 fps and 358x201; the fps label shows
        // the 15 afterwards.
        dialog.findViewById(R.id.setting_reset).performClick();
        assertEquals(List.of("2fps", "20fps", "128x72", "704x396", "1280x720", "reset", "15fps", "358x201"), seen);
        assertEquals("15 fps", ((TextView) dialog.findViewById(R.id.fps_tv)).getText().toString());
    }
}
