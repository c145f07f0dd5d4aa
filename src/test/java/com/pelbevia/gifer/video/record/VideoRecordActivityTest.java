/*
 * Runs the record screen through its touch flow under Robolectric. setUp pauses frames and fakes a
 * back camera and a 1080p camcorder profile. open builds the activity and, when permissions are
 * granted, hands its texture listener a surface. record long-presses the record button, copies an
 * ffmpeg clip to the recorder's output path and registers its duration. Tests then press OK or
 * cancel, or withhold permission, and read the private fields mediaRecorder, outputPath and
 * recording by reflection. Time moves both by real sleeps and by idling the main looper, since the
 * screen mixes background work with posted callbacks.
 */
package com.pelbevia.gifer.video.record;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.pelbevia.gifer.video.bean.VideoData;
import com.pelbevia.gifer.video.encode.VideoConvertActivity;
import com.pelbevia.myv2g.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The record screen under Robolectric's camera, camcorder-profile and recorder shadows. The
 * recorder writes nothing, so each test puts a real mp4 made by ffmpeg at the path it was given.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRecordActivityTest {

    /**
     * Compared exactly in the permission test, so the order must match the screen's request.
     */
    private static final String[] BOTH = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private VideoRecordActivity activity;

    @Before
    public void setUp() {
        // Frames run only as the test moves the clock: else the ring runs to its 10 s end in one
        // idle. A pending frame then holds back posted work until the clock moves.
        ShadowChoreographer.setPaused(true);
        // One back camera as id 0 at 90 degrees; the first test checks that id 0 is the one
        // opened.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // Camera 0 gets a 30 s 1080p profile. Video is H.264 at 8 Mbit/s, 30 fps and 1920x1080;
        // audio is AAC stereo at 128 kbit/s and 44.1 kHz.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_1080P, ShadowCamcorderProfile.createProfile(30,
                CamcorderProfile.QUALITY_1080P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 8000000,
                30, 1920, 1080, MediaRecorder.AudioEncoder.AAC, 128000, 2, 44100));
    }

    /** Opens the screen as HomeActivity does, and hands it its preview surface. */
    private void open(boolean granted) {
        // Granting before the build lets the screen skip its permission request, which the last
        // test exercises instead.
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BOTH);
        }
        activity = Robolectric.buildActivity(VideoRecordActivity.class).setup().get();
        TextureView preview = activity.findViewById(R.id.disPlayView);
        if (granted) {
            // Robolectric makes no real surface, so the listener is called by hand with a 720x1280
            // portrait size.
            preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        }
    }

    /** A 2 s mp4 with video and audio. */
    private File clip() throws Exception {
        File out = tmp.newFile("clip.mp4");
        // A 160x120, 10 fps test pattern and a sine tone, both 2 s, encoded as H.264 in yuv420p
        // plus AAC. -shortest ends at the shorter stream, keeping the file near 2 s.
        Process ffmpeg = new ProcessBuilder("/usr/bin/ffmpeg", "-y", "-v", "error",
                "-f", "lavfi", "-i", "testsrc=duration=2:size=160x120:rate=10", "-f", "lavfi", "-i", "sine=duration=2",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", out.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        return out;
    }

    /**
     * Long-presses the record button for holdMs of real time. The recorder's file is a copy of
     * clip, reporting the given duration (none if null).
     */
    private String record(long holdMs, File clip, String duration) throws Exception {
        View button = activity.findViewById(R.id.btn_recording);
        long down = SystemClock.uptimeMillis();
        // Only DOWN is sent here; 600 ms of looper time lets the long press fire and recording
        // start before the recorder field is read.
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Held down while it records, the button shows on the screen's black background.
        int shown = ((GradientDrawable) button.getBackground().getCurrent()).getColor().getDefaultColor();
        assertTrue(Color.alpha(shown) == 255 && shown != Color.BLACK);
        // The shadow only records the path given to the recorder and writes nothing there, hence
        // the copy below.
        MediaRecorder recorder = ReflectionHelpers.getField(activity, "mediaRecorder");
        String path = shadowOf(recorder).getOutputPath();
        // Copied, not moved, so one clip can back several snippets.
        Files.copy(clip.toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (duration != null) {
            // Metadata is keyed by path; without it the file reports no duration, which is how the
            // rules test gets a snippet dropped.
            ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_DURATION, duration);
        }
        Thread.sleep(holdMs);
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        return path;
    }

    /**
     * Movie-header duration divided by timescale gives seconds, e.g. 2000 units at a timescale of
     * 1000 is 2.0 s.
     */
    private static double seconds(File mp4) throws Exception {
        IsoFile iso = new IsoFile(mp4.getPath());
        MovieHeaderBox header = iso.getMovieBox().getMovieHeaderBox();
        double seconds = (double) header.getDuration() / header.getTimescale();
        iso.close();
        return seconds;
    }

    @Test
    public void twoSnippetsAreJoinedIntoOneVideoForConversion() throws Exception {
        open(true);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        File clip = clip();
        String first = record(1300, clip, "2000");
        String second = record(1300, clip, "2000");

        // The join runs off the main thread. The loop polls outputPath up to 200 times, idling 50
        // ms of looper time and sleeping 50 ms each round, until the screen sets it.
        activity.findViewById(R.id.btn_ok).performClick();
        String out = null;
        for (int i = 0; i < 200 && (out = ReflectionHelpers.getField(activity, "outputPath")) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Joined snippets are deleted. The result lasts about two clips, within 0.1 s, so both
        // were appended in full.
        assertFalse(new File(first).exists() || new File(second).exists());
        assertEquals(2 * seconds(clip), seconds(new File(out)), 0.1);

        // The joined file's metadata shows up as a media scan would; the screen's retry finds it.
        ShadowMediaMetadataRetriever.addMetadata(out, METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(out, METADATA_KEY_VIDEO_HEIGHT, "120");
        // 300 ms of looper time gives the retry its chance to read width and height. It then
        // starts conversion with the joined path and finishes this screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoConvertActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(out, ((VideoData) started.getParcelableExtra("extra_video_data_key")).getData());
        assertTrue(activity.isFinishing());
    }

    /**
     * A file reporting a duration is required to keep a snippet. Yet the 850 ms hold still counts
     * as under 1 s, though its file reports 2000 ms.
     */
    @Test
    public void snippetRules() throws Exception {
        open(true);
        File clip = clip();
        View ok = activity.findViewById(R.id.btn_ok);
        record(1100, clip, null); // its file reports no duration: dropped
        assertEquals(View.GONE, ok.getVisibility());
        record(0, clip, "2000"); // durationMs under 500: dropped
        assertEquals(View.GONE, ok.getVisibility());

        record(850, clip, "2000"); // kept, but under 1 s in all
        assertEquals(View.VISIBLE, ok.getVisibility());
        ok.performClick();
        assertEquals(activity.getString(R.string.video_to_short), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aRecorderWhoseStopFailsIsStillReleased() {
        open(true);
        View button = activity.findViewById(R.id.btn_recording);
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // As a recorder with no usable data does.
        ReflectionHelpers.setField(activity, "mediaRecorder", new MediaRecorder() {
            @Override
            public void stop() {
                throw new RuntimeException("stop failed");
            }
        });
        // Releasing the button calls stop on the swapped-in recorder, which throws. The screen
        // must still clear mediaRecorder and the recording flag.
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        assertNull(ReflectionHelpers.getField(activity, "mediaRecorder"));
        assertFalse(((AtomicBoolean) ReflectionHelpers.getField(activity, "recording")).get());
    }

    @Test
    public void cancelWithSnippetsAsksThenDeletesThemAndCloses() throws Exception {
        open(true);
        String path = record(1100, clip(), "2000");
        // With a kept snippet, cancel asks first: the screen stays open until the dialog's
        // positive button deletes the file and finishes it.
        activity.findViewById(R.id.btn_cancel).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());

        dialog.findViewById(R.id.btn_positive).performClick();
        assertFalse(new File(path).exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutGrantItAsksForBothAndTheGrantStartsTheScreen() {
        open(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The result below must reuse request code 2 for the screen to handle it.
        assertEquals(2, request.requestCode);
        assertArrayEquals(BOTH, request.requestedPermissions);
        TextureView preview = activity.findViewById(R.id.disPlayView);
        // Without the grant no listener is set, so the preview never starts.
        assertNull(preview.getSurfaceTextureListener());

        // The grant is applied before the callback, so any permission check made there also
        // passes. The results of 0 are PERMISSION_GRANTED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BOTH);
        activity.onRequestPermissionsResult(2, BOTH, new int[]{0, 0});
        assertSame(activity, preview.getSurfaceTextureListener());
    }
}
