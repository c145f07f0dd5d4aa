/*
 * Records video from the device camera in segments while the user holds the record button, then
 * joins the segments into one MP4 file and hands it to the conversion screen. A long press
 * prepares a MediaRecorder that writes to a fresh file. Releasing the button, or the limit button
 * reaching its end, stops the recorder and stores the result as a VideoSnippet in the snippets
 * list. Segments that are too short or report no duration are dropped at once. Confirming waits
 * until the last file reports a duration, appends the audio and video tracks of all segments with
 * mp4parser, deletes the segment files, requests a media scan and opens the conversion screen. The
 * camera is opened only after permissions are granted and the preview surface exists, and it is
 * released in onPause and onDestroy.
 */
package com.pelbevia.gifer.video.record;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.pelbevia.gifer.MainApplication;
import com.pelbevia.gifer.camera.CameraHelper;
import com.pelbevia.gifer.dialog.DialogHelper;
import com.pelbevia.gifer.util.CommonUtils;
import com.pelbevia.gifer.util.FileUtils;
import com.pelbevia.gifer.util.Logger;
import com.pelbevia.gifer.util.PermissionHelper;
import com.pelbevia.gifer.util.ThreadUtils;
import com.pelbevia.gifer.video.bean.VideoData;
import com.pelbevia.gifer.video.encode.VideoConvertActivity;
import com.pelbevia.myv2g.R;
import com.pelbevia.view.LimitProgressButton;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as its own surface-texture listener, as the click listener for the ok, cancel and flip
 * buttons, and as the counter listener of the limit button, so camera lifecycle, buttons and the
 * time limit all act on the same fields.
 */
public class VideoRecordActivity extends AppCompatActivity implements TextureView.SurfaceTextureListener, View.OnClickListener,
        LimitProgressButton.CounterListener {

    private static final String TAG = "VideoRecordActivity";

    /**
     * Values held in recordState; RECORD_DONE is read only by updateUiForState, which gives it the
     * same layout as RECORD_PAUSED.
     */
    private static final int RECORD_IDLE = 0;
    private static final int RECORD_RECORDING = 1;
    private static final int RECORD_PAUSED = 2;
    private static final int RECORD_DONE = 3;

    /**
     * Built in openCamera from the 1080p profile with frame size and bit rate overwritten;
     * prepareRecorder applies it to every new MediaRecorder.
     */
    private CamcorderProfile camcorderProfile;
    private TextureView previewView;
    private SurfaceTexture surfaceTexture;
    private boolean frontCamera;
    /**
     * Set from the surface callbacks and passed to findPreviewSize the next time openCamera runs.
     */
    private int previewWidth;
    private int previewHeight;
    private Camera camera;
    private LimitProgressButton limitButton;
    private Button recordButton;
    private GestureDetector gestureDetector;

    /**
     * Sensor orientation from CameraInfo, written into each recording as its orientation hint.
     */
    private int cameraOrientation;
    private ImageView flipButton;
    private String resolution;
    private MediaRecorder mediaRecorder;

    //used for media recorder start
    private String recordPath;

    private ImageView okButton;
    private ImageView cancelButton;
    private TextView timerText;
    /**
     * Path of the joined file; assigned at the start of each concatSnippets call and read by the
     * success callback.
     */
    private String outputPath;

    /**
     * True only between a successful mediaRecorder.start() and stopRecording; pauseRecording uses
     * it to tell whether a segment file was actually produced.
     */
    private AtomicBoolean recording = new AtomicBoolean(false);
    /**
     * Wall-clock start of the current segment; pauseRecording subtracts it to estimate the segment
     * length.
     */
    private long recordStartTime;

    /**
     * Set by the gesture detector's long press and cleared on each new touch, so only the release
     * that ends a long press pauses recording.
     */
    private boolean longPressing;
    /**
     * Read and written only through the synchronized accessors below.
     */
    private int recordState;

    private PermissionHelper permissionHelper;
    /**
     * Becomes true after permissions are granted; onSurfaceTextureAvailable opens the camera only
     * when it is set.
     */
    private boolean initialized;
    /**
     * Finished segments in recording order, which is also the order in which they are joined.
     */
    private List<VideoSnippet> snippets = new ArrayList<VideoSnippet>(4);
    private VideoSnippet currentSnippet;
    /**
     * A non-forced undo only arms this flag, and the next undo call removes the segment; tapCount
     * is reset together with it.
     */
    private boolean undoPending = false;
    private int lastShownSeconds = 0;
    private int tapCount;

    /**
     * Reports the outcome of concatSnippets; both methods are called synchronously on the thread
     * that ran the join.
     */
    public interface ConcatCallback {

        void onSuccess();

        void onFailure(String error);
    }

    /**
     * One recorded segment: durationMs is a wall-clock estimate used for length checks, and
     * realDurationMs is read from the file's metadata.
     */
    public class VideoSnippet {

        public String path = "";
        public long durationMs;
        public long realDurationMs;

        @Override
        public String toString() {

            StringBuilder result = new StringBuilder();
            result.append("path: ").append(path).append(", duration: ").append(durationMs).append("ms").append(", realDuration: ").append(realDurationMs).append("ms");
            return result.toString();
        }
    }

    //touch 事件监听器
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // Reset on every new press so a flag left over from an earlier gesture cannot
                    // pause recording.
                    longPressing = false;
                    break;
                case MotionEvent.ACTION_UP://长按后松手触发
                case MotionEvent.ACTION_CANCEL:
                    // A short tap never sets the flag, so only the end of a long press pauses; the
                    // tap itself is handled by the detector as a hint.
                    if (longPressing) {
                        longPressing = false;
                        pauseRecording();
                    }
                    break;
            }

            // The detector is fed after the switch; its onLongPress sets longPressing and starts
            // recording.
            gestureDetector.onTouchEvent(event);
            // Returning false leaves the event unconsumed, so the button still handles it itself.
            return false;
        }
    };

    private synchronized int getRecordState() {

        return recordState;
    }

    /**
     * Also reports the idle state through onStateChanged; the cancel button's visibility is left
     * as it was.
     */
    private void showIdleUi() {

        onStateChanged(RECORD_IDLE);
        okButton.setVisibility(View.GONE);
        flipButton.setVisibility(View.VISIBLE);
        recordButton.setBackgroundResource(R.drawable.btn_record_selector);
    }

    private void showPausedUi() {

        cancelButton.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.VISIBLE);
        recordButton.setBackgroundResource(R.drawable.btn_record_selector);
    }

    /**
     * The flip button becomes INVISIBLE rather than GONE, so it keeps its place in the layout
     * while recording.
     */
    private void showRecordingUi() {

        cancelButton.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        flipButton.setVisibility(View.INVISIBLE);
        recordButton.setBackgroundResource(R.drawable.btn_stop_record_selector);
    }

    /**
     * Blocks repeated taps on record, ok and cancel for 300 ms and re-enables them through a
     * delayed task.
     */
    private void disableButtons() {

        recordButton.setEnabled(false);
        okButton.setEnabled(false);
        cancelButton.setEnabled(false);

        ThreadUtils.postDelayed(new Runnable() {

            @Override
            public void run() {

                recordButton.setEnabled(true);
                cancelButton.setEnabled(true);
                okButton.setEnabled(true);
            }
        }, 300L);
    }

    private void showLongPressHint() {

        Toast.makeText(VideoRecordActivity.this, getString(R.string.long_press_to_record), Toast.LENGTH_SHORT).show();
    }

    /**
     * Sums the wall-clock estimates, not the metadata durations; for example, segments of 700 ms
     * and 600 ms total 1,300 ms and pass the one-second check below.
     */
    private long getTotalDuration() {

        long duration = 0;
        for (VideoSnippet snippet : snippets) {
            duration += snippet.durationMs;
        }
        return duration;
    }

    private boolean isTooShort() {

        return getTotalDuration() < 1000;
    }

    /**
     * Rejects a total under one second, then polls every 100 ms until the last segment's file
     * reports a positive duration and joins the segments on the main thread.
     */
    private void confirmRecording() {
        if (isTooShort()) {
            Toast.makeText(VideoRecordActivity.this, R.string.video_to_short, Toast.LENGTH_SHORT).show();
            onTooShort();
            return;
        }
        // wait for video to be finalized
        final MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();

        Observable.interval(100L, TimeUnit.MILLISECONDS)
                  .first(new Func1<Long, Boolean>() {

                      @Override
                      public Boolean call(Long t) {
                          boolean isVideoGenerated = false;
                          int realDuration = 0;
                          try {
                              // Reading can fail while the file is still being finalized; the
                              // exception leaves realDuration at 0, so the poll simply runs again.
                              metadataRetriever.setDataSource(currentSnippet.path);
                              String realDurationStr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                              realDuration = Integer.valueOf(realDurationStr);
                          } catch (Exception e) {
                              e.printStackTrace();
                          }
                          // The tick counter starts at 0, so t > 10 first holds on tick 11, about
                          // 1.2 s after confirming, and the join then proceeds even if no duration
                          // was read.
                          isVideoGenerated = realDuration > 0 || t > 10;
                          return isVideoGenerated;
                      }
                  })
                  .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {

            @Override
            public void call(Long aLong) {

                try {
                    // Released before joining, because the retriever is not needed once polling
                    // ends.
                    metadataRetriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Runs synchronously here on the main thread, so the mp4 parsing and writing
                // happen before this callback returns.
                concatSnippets(new ConcatCallback() {

                    @Override
                    public void onSuccess() {

                        // Stops a recorder that is still active; in the paused state mediaRecorder
                        // is already null and this does nothing.
                        stopRecording();
                        disableButtons();
                        Logger.debug(TAG, "ok btn clicked");
                        if (outputPath != null) {
                            // The scan is requested before loading; if the first load returns
                            // null, one retry runs 200 ms later and a second null ends in
                            // onTooShort.
                            scanFile(outputPath);
                            final VideoData videoData = FileUtils.loadVideoData(outputPath);
                            if (videoData == null) {
                                ThreadUtils.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {

                                        VideoData videoData = FileUtils.loadVideoData(outputPath);
                                        Logger.error(TAG, "try query outPath seconed time");
                                        if (videoData == null) {
                                            onTooShort();
                                        } else {
                                            openConvertActivity(videoData);
                                        }
                                    }
                                }, 200L);
                            } else {
                                openConvertActivity(videoData);
                            }
                        }
                    }

                    @Override
                    public void onFailure(String error) {

                        Toast.makeText(VideoRecordActivity.this, getString(R.string.video_record_failed), Toast.LENGTH_SHORT).show();
                        Logger.error(TAG, " onConcatFailed : error = " + error);
                    }
                });
            }
        }, new Action1<Throwable>() {

            @Override
            public void call(Throwable throwable) {

                Logger.error(TAG, "generate all snippets failed: " + throwable.getMessage());
                Toast.makeText(VideoRecordActivity.this, getString(R.string.video_record_failed), Toast.LENGTH_SHORT).show();

            }
        });
    }

    private void onTooShort() {
    }

    /**
     * With recorded segments the user must confirm in a dialog; with none, the screen closes
     * immediately.
     */
    private void onCancelClicked() {
        if (snippets.size() > 0) {
            DialogHelper.showCancelRecordDialog(VideoRecordActivity.this, R.string.video_record_cancel_title, R.string.video_record_cancel_msg,
                    new DialogHelper.ConfirmListener() {

                        @Override
                        public void onCancel() {
                            //do nothing
                        }

                        @Override
                        public void onConfirm() {
                            exitRecording();
                        }
                    });
        } else {
            exitRecording();
        }
    }

    /**
     * Stops any active recorder before deleting the segment files and finishing, so the
     * stopRecording call in onPause then finds nothing to stop.
     */
    private void exitRecording() {
        disableButtons();
        Logger.debug(TAG, "back btn clicked");
        stopRecording();
        deleteSnippetFiles();
        finish();
    }

    private void deleteSnippetFiles() {
        for (VideoSnippet snippet : snippets) {
            File tmp = new File(snippet.path);
            // The result of delete is ignored; a file that cannot be removed stays on disk.
            tmp.delete();
        }
    }

    /**
     * Finishes after launching, so going back from the conversion screen does not return here.
     */
    private void openConvertActivity(VideoData videoData) {
        Intent intent = new Intent(VideoRecordActivity.this, VideoConvertActivity.class);
        intent.putExtra("extra_video_data_key", videoData);

        CommonUtils.startActivitySafely(VideoRecordActivity.this, intent);
        finish();
    }

    /**
     * Skips segments whose metadata duration is missing or not positive, and builds Movies from
     * the others. It appends all audio tracks and all video tracks in segment order and writes the
     * result to a new file. It deletes the segments only after that write succeeds.
     */
    private void concatSnippets(ConcatCallback concatCallback) {
        final String method = "appendMp4";
        File file = FileUtils.createVideoFile();
        outputPath = file.getAbsolutePath();

        try {
            // Sized for every segment, but movieIndex advances only on success, so skipped
            // segments leave null slots at the end; for example, if the middle of three reports 0,
            // the array is [m0, m2, null].
            Movie[] inMovies = new Movie[snippets.size()];
            int movieIndex = 0;
            long fullDuration = 0;
            String realDuration;
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            for (VideoSnippet snippet : snippets) {
                Logger.debug(TAG, "sourceFile : " + snippet);
                //将pause之后 修正时间<=0的视频过滤掉 避免合并操作导致crash
                try {
                    metadataRetriever.setDataSource(snippet.path);
                    realDuration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    long long_realDuration = Long.valueOf(realDuration);
                    if (long_realDuration <= 0) {
                        continue;
                    }

                    fullDuration += long_realDuration;

                    Logger.debug(TAG, "real duration: " + metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    inMovies[movieIndex++] = MovieCreator.build(snippet.path);
                } catch (Exception e) {
                    Logger.error(TAG, method + ", error: " + e.getMessage());
                }
            }
            metadataRetriever.release();

            Logger.debug(TAG, "outputFile : " + outputPath);
            List<Track> videoTracks = new LinkedList<Track>();
            List<Track> audioTracks = new LinkedList<Track>();

            for (Movie m : inMovies) {
                if (m != null) {
                    for (Track t : m.getTracks()) {
                        // "vide" and "soun" are the MP4 handler types of video and audio tracks.
                        if (t.getHandler().equals("vide")) {
                            videoTracks.add(t);
                        }
                    }
                }
            }
            for (Movie m : inMovies) {
                if (m != null) {
                    for (Track t : m.getTracks()) {
                        if (t.getHandler().equals("soun")) {
                            audioTracks.add(t);
                        }
                    }
                }
            }

            Movie result = new Movie();

            // Each kind becomes one track spanning all segments; a kind missing from every segment
            // is simply left out of the result.
            if (audioTracks.size() > 0) {
                result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            }
            if (videoTracks.size() > 0) {
                result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
            }

            Container out = new DefaultMp4Builder().build(result);
            // The output file comes from createVideoFile above; the container is written through
            // this channel and the channel is closed before the sources are deleted.
            FileChannel fc = new RandomAccessFile(outputPath, "rw").getChannel();
            out.writeContainer(fc);
            fc.close();

            // The source segments are removed only after a successful write; when an IOException
            // occurs they stay on disk, and the list still refers to them.
            for (VideoSnippet snippet : snippets) {
                new File(snippet.path).delete();
            }

            if (concatCallback != null) {
                concatCallback.onSuccess();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (concatCallback != null) {
                concatCallback.onFailure(e.getMessage());
            }

        }
    }

    private void scanFile(String path) {
        // Broadcasts the media-scanner request for this single file so the system media store
        // picks it up.
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(new File(path)));
        sendBroadcast(scanIntent);
    }

    private void onStateChanged(int state) {

    }

    /**
     * Works only in the paused state. Without force, the first call just arms undoPending and the
     * next call removes the last segment and deletes its file; a forced call removes it at once.
     * An empty list afterwards switches the UI back to idle.
     */
    private void undoLastSnippet(boolean forceUndo) {
        if (getRecordState() != RECORD_PAUSED) {
            return; // can not undo while recording
        }

        if (!undoPending && !forceUndo) {
            undoPending = true;
        } else {
            if (snippets.size() < 1) {
                return;
            }
            FileUtils.deleteFile(snippets.remove(snippets.size() - 1).path);
            if (snippets.size() == 0) {
                updateUiForState(RECORD_IDLE);
            }

            undoPending = false;
            tapCount = 0;
            onStateChanged(RECORD_IDLE);
        }
    }

    /**
     * The segment is added first and then removed again by a forced undo when its estimated length
     * is under 500 ms or its file reports no positive duration. For example, a press held for 700
     * ms gives durationMs 450 and is dropped.
     */
    private void finishSnippet() {
        snippets.add(currentSnippet);
        //将pause之后 修正时间<=0的视频过滤掉 避免合并操作导致crash
        if (currentSnippet.durationMs < 500) {
            undoLastSnippet(true);
        } else {
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            try {
                metadataRetriever.setDataSource(currentSnippet.path);
                String realDuration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // A null or non-numeric duration makes valueOf throw, and the catch below drops
                // the segment as well.
                int int_realDuration = Integer.valueOf(realDuration);
                if (int_realDuration <= 0) {
                    undoLastSnippet(true);
                } else {
                    currentSnippet.realDurationMs = int_realDuration;
                }

                Logger.debug(TAG, "finish snippet path: " + currentSnippet.path + ", duration: " + int_realDuration);
            } catch (Exception e) {
                undoLastSnippet(true);
                e.printStackTrace();
            } finally {
                try {
                    metadataRetriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Synchronized so the state written here is seen by getRecordState.
     */
    private synchronized void setRecordState(int state) {
        recordState = state;
    }

    /**
     * Stores the state before changing views, so checks made during the UI update already see the
     * new state.
     */
    private void updateUiForState(int state) {
        setRecordState(state);
        switch (state) {

            case RECORD_RECORDING:
                showRecordingUi();
                break;
            case RECORD_PAUSED:
                showPausedUi();
                break;
            case RECORD_DONE:
                showPausedUi();
                break;
            case RECORD_IDLE:
                showIdleUi();
                break;
            default:
                break;
        }
    }

    /**
     * The callback is empty; a grant that comes through the system dialog is handled in
     * onRequestPermissionsResult.
     */
    private void requestPermissionAndInit() {
        permissionHelper = new PermissionHelper(this, new PermissionHelper.PermissionCallback() {
        });
        if (permissionHelper.checkPermissions()) {
            Logger.info(TAG, " has permission");
            onPermissionGranted();
        } else {
            Logger.info(TAG, " no permission");
            permissionHelper.requestPermissions();
        }
    }

    /**
     * PermissionHelper asks with request code 2. Once both are granted the screen starts as if
     * checkPermissions had passed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2 && permissionHelper.checkPermissions()) {
            onPermissionGranted();
        }
    }

    /**
     * The surface listener is attached only in initViews, so the camera is opened by the first
     * onSurfaceTextureAvailable that follows, once initialized is already true.
     */
    private void onPermissionGranted() {
        initViews();
        initState();
        initialized = true;
    }

    private void initViews() {

        previewView = (TextureView) findViewById(R.id.disPlayView);
        timerText = (TextView) findViewById(R.id.txt_timer);
        recordButton = (Button) findViewById(R.id.btn_recording);
        // A single tap only shows the long-press hint; a long press marks longPressing and starts
        // a segment.
        gestureDetector = new GestureDetector(VideoRecordActivity.this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {

                showLongPressHint();
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                longPressing = true;
                startRecording();
            }
        });
        recordButton.setOnTouchListener(touchListener);
        cancelButton = (ImageView) findViewById(R.id.btn_cancel);
        okButton = (ImageView) findViewById(R.id.btn_ok);
        flipButton = (ImageView) findViewById(R.id.btn_camera_flip);

        previewView.setSurfaceTextureListener(this);
        cancelButton.setOnClickListener(VideoRecordActivity.this);
        okButton.setOnClickListener(VideoRecordActivity.this);
        flipButton.setOnClickListener(VideoRecordActivity.this);

        limitButton = (LimitProgressButton) findViewById(R.id.btn_record_limit);
        // The limit button reports progress to onProgress, which updates the timer, and reports
        // the end of its time to onEnd, which pauses recording.
        limitButton.setCounterListener(this);
    }

    private void initState() {

        frontCamera = false;
        onStateChanged(RECORD_IDLE);
    }

    /**
     * Goes full screen and keeps the screen on before the layout is set, then asks for permissions
     * before any view is initialized.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video_record);

        requestPermissionAndInit();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        stopRecording();
        releaseCamera();
    }

    /**
     * Stops the recorder before releasing the camera, because releaseRecorder re-locks the camera
     * for this activity. The camera is opened again only by onSurfaceTextureAvailable or
     * switchCamera.
     */
    @Override
    protected void onPause() {

        super.onPause();
        stopRecording();
        releaseCamera();
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * The new size is used only when openCamera next chooses a preview size.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        previewWidth = width;
        previewHeight = height;

    }

    /**
     * Does nothing until a surface texture exists; failures are logged and preview stays off.
     */
    private void startPreview() {

        if (surfaceTexture != null) {
            try {
                camera.setPreviewTexture(surfaceTexture);
                camera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.info(TAG, "camera startPreview: " + e.getMessage());
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

        // Returning true lets the TextureView release the texture, which nothing else holds.
        surfaceTexture = null;
        return true;
    }

    /**
     * Releases any current camera and tries the selected facing, then any camera. If none opens,
     * it shows a toast and finishes the activity. It then chooses a preview size near the surface
     * size and a video size near 1280x720, turns on continuous autofocus and builds the recording
     * profile.
     */
    private void openCamera() {

        if (camera != null) {
            camera.stopPreview();
            camera.release();
            Logger.debug(TAG, "mCamera released");
        }
        Logger.debug(TAG, "mCamera: " + camera);
        try {
            if (frontCamera) {
                camera = CameraHelper.openFrontCamera();
            } else {
                camera = CameraHelper.openBackCamera();
            }
            if (camera == null) {
                camera = CameraHelper.openCamera();
            }
            if (camera == null) {
                Logger.info(TAG, " open camera failed " + " is front:" + frontCamera);
                Toast.makeText(MainApplication.getInstance().getApplicationContext(), R.string.open_camera_failed_try_later, Toast.LENGTH_SHORT).show();
                finish();
            } else {

                Camera.Parameters parameters = camera.getParameters();

                Camera.Size previewSize = CameraHelper.findPreviewSize(parameters, previewWidth, previewHeight);
                Camera.Size videoSize = CameraHelper.findVideoSize(parameters, 1280, 720);

                CameraHelper.enableContinuousAutoFocus(parameters);

                // The 1080p profile supplies the codec, audio and frame-rate settings; only the
                // frame size and the video bit rate are replaced, here 4 * 1024 * 1024 = 4,194,304
                // bit/s.
                camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
                camcorderProfile.videoFrameWidth = videoSize.width;
                camcorderProfile.videoFrameHeight = videoSize.height;
                camcorderProfile.videoBitRate = 4 * 1024 * 1024;
                // Orientation is set before setParameters, and it also records the sensor
                // orientation used later as the recorder's hint.
                setDisplayOrientation();
                Logger.debug(TAG, "preview w:" + previewSize.width + " preview h:" + previewSize.height + " video w:" + videoSize.width + " video h:"
                        + videoSize.height + " is front:" + frontCamera);
                resolution = camcorderProfile.videoFrameWidth + "x" + camcorderProfile.videoFrameHeight;
                parameters.setPreviewSize(previewSize.width, previewSize.height);
                parameters.set("orientation", "portrait");
                camera.setParameters(parameters);
            }

        } catch (Exception e) {
            Toast.makeText(MainApplication.getInstance(), R.string.open_camera_failed_try_later, Toast.LENGTH_SHORT).show();
            Logger.info(TAG, " init camera error:" + e.getMessage());
            finish();
        }

    }

    /**
     * Clears the field so repeated calls from onPause and onDestroy do nothing.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Combines display rotation and sensor orientation. For a back camera with sensor 90 and
     * rotation 0, (90 - 0 + 360) % 360 = 90. For a front camera with sensor 270 and rotation 0,
     * (270 + 0) % 360 = 270, then (360 - 270) % 360 = 90, which offsets the front preview's
     * mirroring.
     */
    private void setDisplayOrientation() {
        int degree = 0;

        WindowManager manager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        switch (manager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                degree = 0;
                break;
            case Surface.ROTATION_90:
                degree = 90;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 270;
                break;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = frontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        try {
            Camera.getCameraInfo(cameraId, info);
        } catch (Exception e) {
            Logger.debug(TAG, "Camera.getCameraInfo() >> Exception: " + e);
            // On failure, neither the display orientation nor cameraOrientation is changed.
            return;
        }

        // frontCamera is reset from the facing the camera reports.
        frontCamera = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        Logger.info(TAG, "display rotation:" + degree + " picture orientation:" + info.orientation + " is Front:" + frontCamera);

        int result = 0;

        if (frontCamera) {
            result = (info.orientation + degree) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degree + 360) % 360;
        }
        camera.setDisplayOrientation(result);
        Logger.info(TAG, "current degree :" + result + " is front:" + frontCamera);
        cameraOrientation = info.orientation;
    }

    /**
     * The call order follows MediaRecorder's state machine: the camera is unlocked and attached,
     * sources are set before the profile, and the output file is set before prepare. Any failure
     * releases the recorder, which re-locks the camera, and returns false.
     */
    private boolean prepareRecorder() {
        Logger.debug(TAG, "media recorder: prepare()");
        boolean result = true;
        try {
            mediaRecorder = new MediaRecorder();
            camera.unlock();
            mediaRecorder.setCamera(camera);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);

            mediaRecorder.setProfile(camcorderProfile);

            File file = FileUtils.createVideoFile();
            if (file != null) {
                recordPath = file.getAbsolutePath();
            }
            Logger.error(TAG, "out put path:" + recordPath);

            mediaRecorder.setOrientationHint(cameraOrientation);
            mediaRecorder.setOutputFile(recordPath);
            Logger.error(TAG, "out put recording:" + cameraOrientation);

            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            Log.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
            releaseRecorder();
            result = false;
        } catch (IOException e) {
            Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
            releaseRecorder();
            result = false;
        } catch (Exception e) {
            releaseRecorder();
            Log.d(TAG, "Exception happened while prepare recorder: " + e.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * Locks the camera again after release so the activity can keep using it for preview; does
     * nothing when no recorder exists.
     */
    private void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            if (camera != null) {
                camera.lock();
            }
        }
    }

    /**
     * When prepare or start fails, recording stays false but the recording UI and a new
     * currentSnippet are still set up, so the next pauseRecording takes its early path and
     * restores the idle or paused UI.
     */
    private void startRecording() {
        if (prepareRecorder()) {
            try {
                mediaRecorder.start();
                recording.set(true);
            } catch (Exception e) {
                Logger.error(TAG, "error happend when record start:" + e.getMessage());
                releaseRecorder();
                e.printStackTrace();
            }
            if (limitButton != null) {
                limitButton.startProgress();
            }
        } else {
            releaseRecorder();
        }
        // Taken after start() has returned, so the estimated length excludes recorder startup.
        recordStartTime = System.currentTimeMillis();
        currentSnippet = new VideoSnippet();
        updateUiForState(RECORD_RECORDING);
    }

    /**
     * Stops the limit progress and the recorder, then estimates the segment length as elapsed time
     * minus 250 ms, clamped at 0; for example, a hold of 1,800 ms gives 1,550 ms.
     */
    private void pauseRecording() {
        if (limitButton != null) {
            limitButton.stopProgress();
        }
        if (!recording.get()) {
            // Recording never started, so the UI leaves the recording state it was put in.
            updateUiForState(snippets.size() == 0 ? RECORD_IDLE : RECORD_PAUSED);
            return;
        }
        stopRecording();
        long duration = System.currentTimeMillis() - recordStartTime;
        Logger.debug(TAG, "pauseRecording: ");
        currentSnippet.path = recordPath;
        currentSnippet.durationMs = Math.max(0, duration - 250);
        // The paused state must be set before finishSnippet, because undoLastSnippet returns early
        // in any other state and could not drop a short segment.
        updateUiForState(RECORD_PAUSED);
        finishSnippet();
    }

    /**
     * Does nothing when no recorder exists, so every lifecycle and exit path can call it.
     */
    private void stopRecording() {
        if (mediaRecorder != null) {
            try {
                // The listeners are detached before stop(). The recorder is released and the flag
                // cleared even when stop() throws.
                mediaRecorder.setOnErrorListener(null);
                mediaRecorder.setOnInfoListener(null);
                mediaRecorder.setPreviewDisplay(null);
                mediaRecorder.stop();
            } catch (Exception e) {
                Logger.error(TAG, "exception happened while stop record:" + e.getMessage());
                e.printStackTrace();
            } finally {
                releaseRecorder();
                recording.set(false);
            }
        }
    }

    /**
     * limitTime is in milliseconds; 7,400 becomes 7 and shows "00:07", and the text is redrawn
     * only when the whole second changes.
     */
    @Override
    public void onProgress(float limitTime) {

        int seconds = (int) (limitTime / 1000);
        if (seconds != lastShownSeconds && timerText != null) {
            StringBuilder time = new StringBuilder();
            time.append("00:");
            time.append((seconds < 10) ? "0" + seconds : seconds);
            timerText.setText(time.toString());
            lastShownSeconds = seconds;
        }
    }

    @Override
    public void onCancel(float limitTime) {

    }

    /**
     * After initialization it reopens the camera and restores the idle or paused UI depending on
     * whether segments exist. It then attaches this surface to any open camera and starts the
     * preview.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

        previewWidth = width;
        previewHeight = height;
        surfaceTexture = surface;
        if (initialized) {
            Logger.info(TAG, "onResume Camera");
            openCamera();
            if (snippets.size() == 0) {
                updateUiForState(RECORD_IDLE);
            } else {
                updateUiForState(RECORD_PAUSED);
            }
            startPreview();
        }
        if (camera != null) {
            try {
                camera.setPreviewTexture(surface);
                camera.startPreview();
            } catch (Exception e) {
                Logger.info(TAG, " error happend when suface available:" + e.getMessage());
            }
        }
    }

    /**
     * openCamera releases the old camera first; setDisplayOrientation may then reset frontCamera
     * from the facing the opened camera reports.
     */
    public void switchCamera() {

        disableButtons();
        Logger.debug(TAG, "switch btn clicked");
        frontCamera = !frontCamera;
        openCamera();
        startPreview();
    }

    @Override
    public void onCounterStart() {

    }

    /**
     * Reaching the time limit during a long press pauses as if the button were released; clearing
     * the flag keeps the later ACTION_UP from pausing a second time.
     */
    @Override
    public void onEnd() {

        if (longPressing) {
            longPressing = false;
            pauseRecording();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_ok:
                confirmRecording();
                break;
            case R.id.btn_cancel:
                onCancelClicked();
                break;
            // A tap routed here shows only the hint, because recording starts only through a long
            // press.
            case R.id.btn_recording:
                showLongPressHint();
                break;
            case R.id.btn_camera_flip:
                switchCamera();
                break;

        }
    }

}
