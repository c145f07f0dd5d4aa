/*
 * Plays a video chosen by the caller and lets the user pick a time window, and optionally a crop
 * rectangle, then runs ffmpeg to turn that window into a GIF and opens a preview screen with the
 * result. The activity sets up ffmpeg, the views, the intent data and the banner in onCreate. It
 * builds the player in onResume, and once the player first reports ready it learns the duration
 * and loads one thumbnail per second into a horizontal strip. Scrolling that strip and moves of
 * the dragger reach the activity through PlaybackHandler messages. They update shared pixel
 * positions, which toMillis turns into startTime and endTime together with the scroll offset in
 * fenceOffset. realConvert later reads those times, the crop, the GIF size and fps to build the
 * ffmpeg arguments.
 */
package com.pelbevia.gifer.video.encode;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.player.MediaSourceFactory;
import com.android.player.VideoPlayer;
import com.android.player.logging.EventLogger;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.android.exoplayer.util.Util;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pelbevia.gifer.MainApplication;
import com.pelbevia.gifer.dialog.DialogHelper;
import com.pelbevia.gifer.util.CommonUtils;
import com.pelbevia.gifer.util.DigestUtils;
import com.pelbevia.gifer.util.DimenUtil;
import com.pelbevia.gifer.util.FileUtils;
import com.pelbevia.gifer.util.Logger;
import com.pelbevia.gifer.video.bean.VideoData;
import com.pelbevia.gifer.video.share.PreviewShareActivity;
import com.pelbevia.myv2g.R;
import com.pelbevia.view.CropView;
import com.pelbevia.view.DraggerView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class VideoConvertActivity extends AppCompatActivity implements TextureView.SurfaceTextureListener, View.OnClickListener, VideoPlayer.EventListener
        , VideoPlayer.PlaybackListener, CropView.CropListener {

    /**
     * Width of one thumbnail slot, a twentieth of the display width. toMillis treats one slot
     * width as 1000 ms, so a 1080 px display gives 54 px per second, and 108 px maps to 2000 ms.
     */
    private static final int thumbWidth = DimenUtil.getDisplayWidth() / 20;

    private ImageView playButton;
    private EventLogger eventLogger;
    private TextureView textureView;
    private VideoPlayer player;
    private RecyclerView frameList;
    private CropView cropView;
    private FrameLayout videoRoot;
    private FrameLayout.LayoutParams videoRootParams;
    private TextView totalTimeText;
    private TextView startTimeText;
    private TextView endTimeText;
    private ImageView settingButton;

    /**
     * Cleared by every seekTo and set again by the first texture frame that follows it.
     */
    private boolean surfaceUpdated;

    private Surface surface;

    /**
     * Guards onPlayerReady so clip counting and the first thumbnail load run only once, even
     * though the ready state can be reported many times.
     */
    private boolean clipsLoaded = false;
    /**
     * Number of one-second thumbnail slots, the duration rounded up to whole seconds.
     */
    private int clipCount;
    private PlaybackHandler playbackHandler;

    private int startSlice; // the 1st visible frame
    private int startPosition; // of the start frame
    private int fenceOffset; // absolute offset of left side of the 1st frame
    private int startTime; // in millis
    private int endTime;
    private int endPosition; // of the end frame
    private DraggerView dragger;
    private VideoData videoData;
    private ThumbnailAdapter frameAdapter;
    private ThumbnailLoader thumbnailLoader;
    /**
     * Set only by onCropChanged; it decides whether realConvert adds a crop filter and so whether
     * the argument array has 14 entries or 12.
     */
    private boolean cropped = false;
    private int cropX, cropY, cropWidth, cropHeight; // crop rectangle in video pixels
    /**
     * Output size passed to ffmpeg as -s. It is set to 20% of the video or crop size, by the
     * settings dialog, or by computeGifSize when either value is still zero at conversion time.
     */
    private int gifWidth, gifHeight;
    /**
     * Last RecyclerView scroll state, kept so the settle-to-idle work runs once per transition
     * rather than on every idle callback.
     */
    private int scrollState;

    private int videoHeight;
    private int videoWidth;

    /**
     * Frame rate passed to ffmpeg as -r. The settings dialog changes it, and every
     * onVideoSizeChanged sets it back to 15.
     */
    private int fps = 15;
    private FFmpeg ffmpeg;
    private ProgressDialog progressDialog;
    private View guideView;

    private AdView adView;

    /**
     * Turns requests from the dragger into messages handled on the looper of the thread that
     * created it (the main thread, in initViews). The activity is held weakly, so queued messages
     * do not keep a finished activity alive; messages that arrive after it is collected are logged
     * and dropped.
     */
    public static final class PlaybackHandler extends Handler {
        private final WeakReference<VideoConvertActivity> activityRef;

        public PlaybackHandler(VideoConvertActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        public void requestPosition(int position) {
            // Code 1 carries an absolute time in milliseconds in arg1.
            sendMessage(obtainMessage(1, position, 0));
        }

        public void requestFence(int fence) {
            // Code 3 carries a slot offset relative to the first visible thumbnail; the handler
            // adds startSlice and scales by 1000.
            sendMessage(obtainMessage(3, fence, 0));
        }

        public void requestEndTime(int endTime) {
            // Code 4 carries a pixel position; setEndPosition turns it into milliseconds with
            // toMillis.
            sendMessage(obtainMessage(4, endTime, 0));
        }

        public void requestStartTime(int startTime) {
            // Code 5 mirrors code 4 for the start edge of the window.
            sendMessage(obtainMessage(5, startTime, 0));
        }

        @Override
        public void handleMessage(Message msg) {
            VideoConvertActivity activity = activityRef.get();
            if (activity == null) {
                Logger.debug("VideoConvertActivity", "Got message for dead activity");
                return;
            }

            // Code 2 reads arg1 as whole seconds. Codes 2 and 3 pause playback before seeking so
            // the preview stays on the chosen frame.
            switch (msg.what) {
                case 1:
                    activity.seekTo(msg.arg1);
                    break;
                case 2:
                    int fence = msg.arg1;
                    activity.setPlaying(false);
                    activity.seekTo(fence * 1000);
                    break;
                case 3:
                    int offset = msg.arg1;
                    Logger.debug("VideoConvertActivity", "seek_fence, mStartSlice: " + activity.startSlice + ", fence: " + offset);
                    activity.setPlaying(false);
                    // For example, with startSlice 4 and offset 2 this seeks to 6000 ms.
                    activity.seekTo((offset + activity.startSlice) * 1000);
                    break;
                case 4:
                    activity.setEndPosition(msg.arg1);
                    activity.updateTimeLabels();
                    Logger.debug("VideoConvertActivity", "seek_end, mEndTime: " + activity.endTime);
                    // Seeks to the new end so the user sees the frame at the end edge; code 5 does
                    // the same for the start edge.
                    activity.seekTo(activity.endTime);
                    break;
                case 5:
                    activity.setStartPosition(msg.arg1);
                    activity.updateTimeLabels();
                    Logger.debug("VideoConvertActivity", "seek_start, mstartTime: " + activity.startTime);
                    activity.seekTo(activity.startTime);
                    break;
            }

            super.handleMessage(msg);
        }
    }

    private void initFfmpeg() {
        // The binary is loaded asynchronously, and its callbacks only log. If the device is
        // unsupported the activity finishes, because every later conversion depends on this
        // instance.
        ffmpeg = FFmpeg.getInstance(this);
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    Logger.info("VideoConvertActivity", " ffmpeg load binary onFailure.");
                }

                @Override
                public void onSuccess() {
                    Logger.info("VideoConvertActivity", " ffmpeg load binary onSuccess.");
                }

                @Override
                public void onFinish() {
                    Logger.info("VideoConvertActivity", " ffmpeg load binary onFinish.");
                }
            });
        } catch (FFmpegNotSupportedException e) {
            e.printStackTrace();
            finish();
            Logger.info("VideoConvertActivity", " ffmpeg load binary failed. e = " + e.getMessage());
        }
    }

    private void initViews() {
        videoRoot = (FrameLayout) findViewById(R.id.video_root);
        videoRootParams = (FrameLayout.LayoutParams) videoRoot.getLayoutParams();

        textureView = (TextureView) findViewById(R.id.texture_view);
        // Without the texture view there is nothing to render into, so setup stops here and the
        // activity closes.
        if (textureView == null) {
            finish();
            return;
        }

        textureView.setSurfaceTextureListener(this);

        playButton = (ImageView) findViewById(R.id.play_btn);
        playButton.setOnClickListener(this);

        cropView = (CropView) findViewById(R.id.crop_view);
        cropView.setCropEnabled(true);
        cropView.setCropCallback(this);

        frameList = (RecyclerView) findViewById(R.id.frame_listview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        frameList.setLayoutManager(layoutManager);
        frameAdapter = new ThumbnailAdapter(thumbWidth);
        frameList.setAdapter(frameAdapter);
        // When a scroll settles, this recomputes the first visible slot and both times from the
        // stored pixel positions plus the new fenceOffset. It then pauses, reloads thumbnails,
        // seeks to the new start and gives the offset to the dragger.
        frameList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrollStateChanged(RecyclerView recyclerView, int state) {
                int prevState = scrollState;
                scrollState = state;
                // Only the change into idle counts; repeated idle callbacks would otherwise reload
                // thumbnails and seek again.
                if (state == RecyclerView.SCROLL_STATE_IDLE && prevState != state) {
                    startSlice = layoutManager.findFirstVisibleItemPosition();
                    startTime = toMillis(startPosition);
                    endTime = toMillis(endPosition);
                    Logger.debug("VideoConvertActivity", "seek_to,  mStartTime: " + startTime + ", mEndTime: " + endTime);
                    setPlaying(false);
                    extractFrames();
                    playbackHandler.requestPosition(startTime);
                    dragger.setFence(fenceOffset);
                }
            }

            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Sums horizontal scroll in pixels. After scrolling one slot width to the right
                // (54 px when thumbWidth is 54), toMillis(0) becomes 1000 instead of 0.
                fenceOffset = fenceOffset + dx;
            }
        });

        dragger = (DraggerView) findViewById(R.id.dragger);
        dragger.setPresenter(this);

        totalTimeText = (TextView) findViewById(R.id.total_time);
        startTimeText = (TextView) findViewById(R.id.start_time);
        endTimeText = (TextView) findViewById(R.id.end_time);

        // The handler must exist before it is given to the dragger, which uses it to send position
        // changes.
        playbackHandler = new PlaybackHandler(this);
        dragger.setHandler(playbackHandler);

        settingButton = (ImageView) findViewById(R.id.setting_btn);
        settingButton.setOnClickListener(this);
    }

    private void readIntent() {
        // Needs endTimeText from initViews, which is why onCreate calls initViews first.
        Intent intent = getIntent();
        if (intent != null) {
            videoData = intent.getParcelableExtra("extra_video_data_key");
            if (videoData != null) {
                videoWidth = videoData.getWidth();
                videoHeight = videoData.getHeight();

                // Here endTime briefly holds whole seconds, for the label only. A duration of
                // 12500 gives 12.5, which rounds to 13 and shows "00:13", while 7 shows "00:07".
                // It is replaced with milliseconds below once a path is present.
                endTime = roundHalfUp(videoData.getDuration() / 1000.0f);
                endTimeText.setText(endTime < 10 ? "00:0" + endTime : "00:" + endTime);

                Logger.info("VideoConvertActivity", "video width = " + videoWidth + "  video height = " + videoHeight);

                String path = videoData.getData();
                if (!TextUtils.isEmpty(path)) {
                    thumbnailLoader = new ThumbnailLoader();
                    try {
                        thumbnailLoader.setDataSource(path);
                        // Falls back to the size reported by the thumbnail loader when the intent
                        // carried no dimensions.
                        if (videoWidth == 0 || videoHeight == 0) {
                            readVideoSize();
                        }
                    } catch (Exception e) {
                        Logger.info("VideoConvertActivity", "set data source failed: " + path);
                        Toast.makeText(this, getString(R.string.video_crop_invalidate_video), Toast.LENGTH_SHORT).show();
                        setResult(RESULT_CANCELED);
                        finish();
                    }

                    // The end marker starts 20 slot widths from the left edge. endTime is taken
                    // from a tenth of that, so with fenceOffset 0 it is toMillis(2 * thumbWidth) =
                    // 2000 ms.
                    endPosition = thumbWidth * 20;
                    endTime = toMillis(endPosition / 10);
                }
            }
        }
    }

    private void adjustLayout() {
        if (videoRoot != null && videoRootParams != null) {
            // Fits the video area into the screen width and the screen height minus 194dp. A
            // portrait video fills the height and scales its width; otherwise the area fills the
            // width and scales its height. For example, 1920x1080 on a 1080 px wide screen gives a
            // height of 607 px.
            if (videoWidth != 0 && videoHeight != 0) {
                int screenWidth = CommonUtils.getScreenWidth(MainApplication.getInstance());
                int screenHeight = CommonUtils.getScreenHeight(MainApplication.getInstance()) - DimenUtil.dpToPx(194f);

                int newWidth = screenWidth;
                int newHeight = screenHeight;

                if (videoWidth < videoHeight) {
                    // For example, a 720x1280 video with 1500 px of usable height gets a width of
                    // 843 px.
                    newWidth = (int) ((videoWidth * 1.0f / videoHeight) * screenHeight * 1.0f);
                } else {
                    newHeight = (int) ((videoHeight * 1.0f / videoWidth) * screenWidth * 1.0f);
                }

                videoRootParams.width = newWidth;
                videoRootParams.height = newHeight;
                videoRootParams.gravity = Gravity.CENTER;

                Logger.info("VideoConvertActivity", "new width = " + newWidth + "  new height = " + newHeight);

                videoRoot.setLayoutParams(videoRootParams);
            } else {
                // With the size unknown, the layout keeps its own size and only gets 24dp side
                // margins.
                videoRootParams.leftMargin = videoRootParams.rightMargin = DimenUtil.dpToPx(24f);
                videoRootParams.gravity = Gravity.CENTER;
                videoRoot.setLayoutParams(videoRootParams);
            }
        }
    }

    private void readVideoSize() {
        videoWidth = thumbnailLoader.getVideoWidth();
        videoHeight = thumbnailLoader.getVideoHeight();
    }

    private void togglePlay() {
        if (player != null) {
            // Uses the player's own play-when-ready flag as the current state, so the icon and the
            // dragger follow the player.
            setPlaying(!player.isPlayWhenReady());
        }
    }

    private void seekTo(int timeMillis) {
        surfaceUpdated = false;
        if (player != null) {
            player.seek(timeMillis);
        }
    }

    private void setPlaying(boolean playing) {
        updatePlayIcon(playing);
        if (player != null) {
            if (playing) {
                // Starting playback always rewinds to the window start and passes endTime to
                // setRepeatMode. The icon and the dragger are updated even when no player exists
                // yet.
                seekTo(startTime);
                player.setRepeatMode(endTime);
            }
            player.setPlayWhenReady(playing);
        }
        dragger.setPlaying(playing);
    }

    private VideoPlayer.SourceProvider buildSourceProvider() {
        // Requires videoData to be non-null; its data string is parsed as the media Uri.
        Logger.debug("VideoConvertActivity", "getRenderBuilder, videoData: " + videoData.getData());
        String userAgent = Util.getUserAgent(MainApplication.getInstance(), "V2G-ExoPlayer");
        Uri uri = Uri.parse(videoData.getData());
        return new MediaSourceFactory(MainApplication.getInstance(), userAgent, uri, 0);
    }

    private void preparePlayer(boolean playWhenReady) {
        // The player is built only once, but prepare runs on every onResume. If the surface is not
        // ready yet, onSurfaceTextureAvailable attaches it later.
        if (player == null) {
            player = new VideoPlayer(buildSourceProvider(), true);
            eventLogger = new EventLogger();
            eventLogger.start();
            player.addListener(eventLogger);
            player.setDecoderListener(eventLogger);
            player.setErrorListener(eventLogger);
            player.setPlaybackListener(this);
            player.addListener(this);
            if (surface != null) {
                player.setVideoSurface(surface);
            }
            player.seek(0L);
        }
        player.prepare();
        player.setMuted(false);
        player.setPlayWhenReady(playWhenReady);
    }

    private void updatePlayIcon(boolean playing) {
        if (playButton != null) {
            playButton.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
        }
    }

    private void onPlayerReady() {
        if (!clipsLoaded) {
            clipsLoaded = true;

            // get clip count
            int duration = player.getPlayerWrapper().getDuration();
            // Caps the initial window at 20 s, which matches the 20 slots across the display. A
            // duration of 12500 ms gives endTime 12500 and clipCount 13, and 45000 ms gives
            // endTime 20000 and clipCount 45.
            endTime = Math.min(20 * 1000, duration);
            clipCount = (duration + 999) / 1000;
            updateTimeLabels();

            // The dragger and the adapter both need the slot count before any frames arrive.
            dragger.setMaxClip(clipCount);
            if (frameAdapter != null) {
                frameAdapter.reset(clipCount);
            }

            extractFrames();
        }
    }

    private void extractFrames() {
        List<String> list = new ArrayList<String>();
        // One request per second of video: the i-th entry is i * 1,000,000, so for clipCount 3 the
        // list is 0, 1000000 and 2000000. This runs again after every scroll settle, and the new
        // subscription is handed to replaceSubscription.
        for (int i = 0; i <= clipCount - 1; i++) {
            list.add(String.valueOf(i * 1000 * 1000));
        }

        thumbnailLoader.replaceSubscription(extractClips(list));
    }

    private Subscription extractClips(List<String> list) {
        // Frames are delivered on the main thread because the adapter updates views. Errors are
        // only logged, so the strip may stay partly empty.
        return thumbnailLoader.loadThumbnails(list)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ThumbnailLoader.FrameInfo>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.info("VideoConvertActivity", "clipsSubscription --> onError e = " + e.getMessage());
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(ThumbnailLoader.FrameInfo frameInfo) {
                        if (frameAdapter != null) {
                            frameAdapter.addFrame(frameInfo);
                        }
                    }
                });
    }

    /**
     * 根据视频宽高得出 GIF 的宽高
     */
    private void computeGifSize(int videoWidth, int videoHeight) {
        // Fixes the shorter side at 150 px and scales the other by the aspect ratio. 720x1280
        // gives 150x266, 1920x1080 gives 266x150, and an unknown size gives 150x150.
        if (videoWidth != 0 && videoHeight != 0) {
            if (videoWidth < videoHeight) {   // 手机视频
                gifWidth = 150;
                gifHeight = (int) ((1.0f * videoHeight / videoWidth) * gifWidth);
                if (gifHeight == 0) {
                    gifHeight = 10;
                }
            } else {
                gifHeight = 150;
                gifWidth = (int) ((1.0f * videoWidth / videoHeight) * gifHeight);
                if (gifWidth == 0) {
                    gifWidth = 10;
                }
            }
        } else {
            gifWidth = 150;
            gifHeight = 150;
        }
    }

    private int toMillis(int pos) {
        // Adds the scroll offset to the pixel position, then converts slot widths to milliseconds
        // with integer division. With thumbWidth 54, fenceOffset 0 and pos 81, this returns 1500.
        return (fenceOffset + pos) * 1 * 1000 / thumbWidth;
    }

    private void setGifSize(int width, int height) {
        gifWidth = width;
        gifHeight = height;
        Logger.info("VideoConvertActivity", "gif width = " + gifWidth + " gif height = " + gifHeight);
    }

    private void showFpsDialog() {
        // The dialog gets the current crop size. Its callbacks only change fps and the GIF size,
        // which take effect at the next conversion; reset does nothing.
        DialogHelper.showSettingDialog(this, cropWidth, cropHeight, new DialogHelper.SettingListener() {

            @Override
            public void onReset() {

            }

            @Override
            public void onFpsChanged(int fps) {
                setFps(fps);
                Logger.info("VideoConvertActivity", " fps = " + fps);
            }

            @Override
            public void onResolutionChanged(int width, int height) {
                setGifSize(width, height);
                Logger.info("VideoConvertActivity", " onResolutionChanged : width = " + width + "  height = " + height);
            }
        });
    }

    private void setFps(int fps) {
        this.fps = fps;
    }

    private void updateTimeLabels() {
        // Each value is rounded up to whole seconds. Start 1500 and end 9200 show a total of
        // "00:08", a start of "00:02" and an end of "00:10".
        int totalTime = (endTime - startTime + 999) / 1000;
        totalTimeText.setText(totalTime < 10 ? "00:0" + totalTime : "00:" + totalTime);
        int startTimeSeconds = (startTime + 999) / 1000;
        startTimeText.setText(startTimeSeconds < 10 ? "00:0" + startTimeSeconds : "00:" + startTimeSeconds);
        int endTimeSeconds = (endTime + 999) / 1000;
        endTimeText.setText(endTimeSeconds < 10 ? "00:0" + endTimeSeconds : "00:" + endTimeSeconds);
    }

    private void setStartPosition(int position) {
        // The raw pixel position is kept so a later scroll can recompute the time against a new
        // fenceOffset.
        startPosition = position;
        startTime = toMillis(position);
        Logger.info("VideoConvertActivity", " start time = " + startTime);
    }

    private void setEndPosition(int position) {
        endPosition = position;
        endTime = toMillis(position);
        Logger.info("VideoConvertActivity", " end time = " + endTime);
    }

    @Override
    public void onCropChanged(float leftCoord, float topCoord, float rightCoord, float bottomCoord, float windowWidth, float windowHeight) {
        Logger.debug("VideoConvertActivity", "leftTopX = " + leftCoord + "  leftTopY = " + topCoord + " rightBottomX = " + rightCoord + " rightBottomY = " + bottomCoord);

        // One ratio, taken from the widths, maps both axes into video pixels; this relies on
        // adjustLayout keeping the view at the video's aspect ratio. With a 1080 px video in a 540
        // px window the ratio is 2, so a left edge at 100 becomes cropX 200.
        float relativeRatio = videoWidth / windowWidth;
        cropped = true;
        cropX = (int) (leftCoord * relativeRatio);
        cropY = (int) (topCoord * relativeRatio);
        cropWidth = (int) ((rightCoord - leftCoord) * relativeRatio);
        cropHeight = (int) ((bottomCoord - topCoord) * relativeRatio);

        // 根据截图的尺寸计算合适的长宽
        setGifSize((int) (cropWidth * 0.2), (int) (cropHeight * 0.2));
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // The player's reported size replaces the intent values. The crop size resets to the full
        // frame, the GIF size to 20% of it and fps to 15, which overrides earlier dialog choices.
        videoWidth = width;
        cropWidth = width;
        videoHeight = height;
        cropHeight = height;
        adjustLayout();
        setGifSize((int) (videoWidth * 0.2), (int) (videoHeight * 0.2));
        setFps(15);
    }

    @Override
    public void onPlayerError(Exception e) {

    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        String stateString;
        // Only state 4 (ready) does any work; the other states are just named for the log.
        switch (playbackState) {
            case 1:
                stateString = "idle";
                break;
            case 2:
                stateString = "preparing";
                break;
            case 3:
                stateString = "buffering";
                break;
            case 4:
                stateString = "ready";
                onPlayerReady();
                break;
            case 5:
                stateString = "ended";
                break;
            default:
                stateString = "unknown";
                break;
        }
        Logger.debug("VideoConvertActivity", "onStateChanged: " + ("playWhenReady=" + playWhenReady + ", playbackState=") + stateString + ", clip: " + clipCount);
    }

    @Override
    public void onBuffering() {
        // Pauses whenever the player buffers, so the icon and the dragger never show playing
        // during a stall.
        setPlaying(false);
    }

    @Override
    public void onIdle() {

    }

    public float getPlaybackPosition() {
        // Returns 0 when no player or wrapper exists yet.
        if (player != null && player.getPlayerWrapper() != null) {
            return player.getPlayerWrapper().getCurrentPosition();
        }
        return 0;
    }

    public void onAbandon(View ignored) {
        // Finishes only after the user confirms; cancelling leaves everything as it was.
        DialogHelper.showCancelRecordDialog(this, R.string.video_crop_abandon_title, R.string.video_crop_abandon_tips, new DialogHelper.ConfirmListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                VideoConvertActivity.this.finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The first back press closes the guide overlay if it is showing; only then does back ask
        // to abandon.
        if (guideView != null && guideView.getVisibility() == View.VISIBLE) {
            guideView.setVisibility(View.GONE);
        } else {
            DialogHelper.showCancelRecordDialog(this, R.string.video_crop_abandon_title, R.string.video_crop_abandon_tips, new DialogHelper.ConfirmListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onConfirm() {
                    VideoConvertActivity.this.finish();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_btn:
                showFpsDialog();
                break;
            case R.id.play_btn:
                togglePlay();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView. initViews has to run
        // before readIntent, which writes to the time labels.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_covert);
        initFfmpeg();
        initViews();
        readIntent();
        initAd();
    }

    private void initAd() {
        adView = (AdView) findViewById(R.id.ad_banner);
        AdRequest request = new AdRequest.Builder().build();
        // The listener is attached after loadAd and only logs, so ad failures do not affect the
        // editor.
        adView.loadAd(request);
        Logger.info("VideoConvertActivity", "start to load ad.");
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Logger.info("VideoConvertActivity", "onAdClosed");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Logger.info("VideoConvertActivity", "onAdFailedToLoad . error code = " + errorCode);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                Logger.info("VideoConvertActivity", "onAdLeftApplication");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Logger.info("VideoConvertActivity", "onAdLoaded");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                Logger.info("VideoConvertActivity", "onAdOpened");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the ad, the player and the thumbnail loader; the player field is cleared so
        // nothing uses the released instance.
        if (adView != null) {
            adView.destroy();
        }
        if (player != null) {
            player.release();
            player = null;
        }
        if (thumbnailLoader != null) {
            thumbnailLoader.release();
        }
    }

    public void onGuide(View view) {
        if (guideView == null) {
            // A ViewStub can inflate only once, so the inflated view is cached and reused for
            // later calls.
            guideView = ((ViewStub) findViewById(R.id.guide_layout)).inflate();
        }

        guideView.setVisibility(View.VISIBLE);
        guideView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                guideView.setVisibility(View.GONE);

                return true;
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Prepares without autoplay every time the activity comes back, and builds the player on
        // the first call.
        preparePlayer(false);
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Releases any earlier Surface wrapper before wrapping the new texture. The surface is
        // attached now if the player exists; otherwise preparePlayer attaches it.
        if (surface != null) {
            surface.release();
        }
        surface = new Surface(surfaceTexture);
        if (player != null) {
            player.setVideoSurface(surface);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (surface != null) {
            surface.release();
        }

        // Returning true lets TextureView release the SurfaceTexture, which nothing else holds.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // Marks that a frame has been drawn since the last seekTo cleared the flag.
        if (!surfaceUpdated) {
            surfaceUpdated = true;
        }
    }

    public void realConvert(View view) {
        int duration = endTime - startTime;
        // Times are rounded half up to whole seconds, so a start of 1500 ms becomes 2, and 7700 ms
        // of duration becomes 8.
        int realStartTime = roundHalfUp(startTime / 1000.0f);
        int realDuration = roundHalfUp(duration / 1000.0f);

        // A zero size can remain if no size callback or dialog set one; computeGifSize then
        // derives it from the crop size.
        if (gifWidth == 0 || gifHeight == 0) {
            computeGifSize(cropWidth, cropHeight);
        }

        StringBuilder sb = new StringBuilder();
        sb.append(videoData.getData()).append(System.currentTimeMillis());
        // Hashing the source path with the current time gives each conversion its own output name.
        String fileName = DigestUtils.md5(sb.toString());
        String path = new File(FileUtils.getGifDir(MainApplication.getInstance()), fileName + ".gif").getPath();

        // The base arguments take 12 slots: seven for input and trim, five for rate, size and
        // output. The crop filter adds two more. A sample result is -y -i src -ss 2 -t 8 -r 15 -s
        // 216x384 out.
        String[] params = new String[cropped ? 14 : 12];
        int index = 0;
        params[index++] = "-y";
        params[index++] = "-i";
        params[index++] = videoData.getData();  // 原视频
        params[index++] = "-ss";
        params[index++] = realStartTime + ""; // 从哪里开始
        params[index++] = "-t";
        params[index++] = realDuration + ""; // 总共多少秒
        if (cropped) {
            params[index++] = "-vf";
            params[index++] = "crop=" + cropWidth + ":" + cropHeight + ":" + cropX + ":" + cropY; // 裁剪
        }
        params[index++] = "-r";
        params[index++] = fps + ""; // 帧率
        params[index++] = "-s"; // 压缩后的尺寸
        params[index++] = gifWidth + "x" + gifHeight;
        // The output path goes in the last slot, so index is not advanced here.
        params[index] = path;        // 输出

        ffmpeg.execute(params)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Long>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        // The progress dialog is built on first use and shown again for each later
                        // conversion.
                        if (progressDialog == null) {
                            progressDialog = new ProgressDialog(VideoConvertActivity.this);
                            progressDialog.setMessage(getString(R.string.gif_converting_tips));
                        }
                        progressDialog.show();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.info("VideoConvertActivity", "realConvert onError e = " + e.getMessage());
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onCompleted() {
                        Logger.info("VideoConvertActivity", "realConvert onCompleted");
                        Intent intent = new Intent(VideoConvertActivity.this, PreviewShareActivity.class);
                        intent.putExtra("extra_preview_gif_path", path);
                        Logger.debug("VideoConvertActivity", "ffmpeg onCompleted path = " + path);
                        CommonUtils.startActivitySafely(VideoConvertActivity.this, intent);
                        finish();
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onNext(Long elapsedMillis) {
                        Logger.info("VideoConvertActivity", "realConvert onNext along = " + elapsedMillis);
                    }
                });
    }

    private int roundHalfUp(float value) {
        // Rounds to the nearest integer with halves going up, so 2.5 becomes 3 and 2.4 becomes 2.
        BigDecimal decimal = new BigDecimal(value);
        decimal = decimal.setScale(0, BigDecimal.ROUND_HALF_UP);
        return (int) decimal.doubleValue();
    }
}
