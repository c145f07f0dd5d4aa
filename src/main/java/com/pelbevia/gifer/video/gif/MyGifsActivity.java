/*
 * Lists saved GIFs from the app's GIF directory in a three-column grid. When there are none, an
 * empty view with a button to start recording is shown instead. onCreate builds the views, the
 * toolbar, an interstitial ad and the filename filter, then loadGifs scans the directory on an IO
 * thread and delivers the path list on the main thread, which fills the adapter and switches
 * between the empty and content views. Deletions reported by the adapter shrink the local list and
 * refresh the grid. A spinning ad button appears only after the interstitial loads, and is hidden
 * again when the ad opens, closes or leaves the app.
 */
package com.pelbevia.gifer.video.gif;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.pelbevia.gifer.AdConfig;
import com.pelbevia.gifer.MainApplication;
import com.pelbevia.gifer.util.CommonUtils;
import com.pelbevia.gifer.util.FileUtils;
import com.pelbevia.gifer.util.ToolbarUtils;
import com.pelbevia.gifer.video.record.VideoRecordActivity;
import com.pelbevia.myv2g.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * my gifs of mine
 *
 */
public class MyGifsActivity extends AppCompatActivity
        implements View.OnClickListener, GifPreviewAdapter.GifListener{

    /**
     * Minimum time in milliseconds between two taps on the empty-view button that are acted on.
     */
    private static final long SWITCH_TIME_INTERVAL = 1000;
    private View emptyView;
    private Button emptyOkButton;
    private View contentView;
    private RecyclerView gifList;
    private GifPreviewAdapter gifAdapter;
    // 用来过滤出gif
    private FilenameFilter gifFilter;
    // gif文件 -- list
    private List<String> gifPaths = new ArrayList<>();
    /**
     * Time of the last empty-view tap that was acted on, used with SWITCH_TIME_INTERVAL.
     */
    private long lastClickTime;
    // 广告相关内容
    private static int[] adDrawables = { R.drawable.ad1, R.drawable.ad2, R.drawable.ad3, R.drawable.ad4,
            R.drawable.ad5, R.drawable.ad6} ;

    /**
     * Shown from the ad button only once isLoaded is true.
     */
    private InterstitialAd iad;
    private ImageView adImage;
    /**
     * Stays null until the first onAdLoaded. Each load then creates a new animator in
     * startAdAnimation.
     */
    private ObjectAnimator rotateAnimator;
    private FrameLayout adButton;


    /**
     * once content show --- hide empty, vice versa.
     */
    private void setContentVisible(boolean hasContent) {
        if (emptyView != null) {
            emptyView.setVisibility(hasContent ? View.GONE : View.VISIBLE);
        }

        if (contentView != null) {
            contentView.setVisibility(hasContent ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The match is case-sensitive, so "clip.GIF" is rejected, and null or empty names are rejected
     * as well.
     */
    private boolean isGifFile(String fileName) {
        return !TextUtils.isEmpty(fileName) && fileName.endsWith(".gif");
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ToolbarUtils.setUp(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyGifsActivity.this.onBackPressed();
            }
        });
    }

    private void setupAd() {
        iad = new InterstitialAd(this);
        iad.setAdUnitId(AdConfig.INTERSTITIAL_AD_UNIT_ID);

        AdRequest adRequest = new AdRequest.Builder().build();
        iad.loadAd(adRequest);

        iad.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // 广告关闭时 取消动画并且隐藏
                stopAdAnimation();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                // 广告点击时 隐藏显示出来的广告界面
                stopAdAnimation();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // 广告加载完成时 显示广告界面并开启动画
                startAdAnimation();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                stopAdAnimation();
            }
        });
    }

    /**
     * gifFilter must be set before listGifFiles runs File.list. onCreate calls setupFilter before
     * loadGifs for this reason.
     */
    private void setupFilter(){
        gifFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return isGifFile(filename);
            }
        };
    }

    /**
     * An error hides the list and shows the empty view. Completion needs no action because onNext
     * has already updated the UI.
     */
    private void loadGifs(){
        listGifFiles().subscribe(new Subscriber<List<String>>(){
            @Override
            public void onError(Throwable e) {
                setContentVisible(false);
            }

            @Override
            public void onNext(List<String> paths) {
                // 根据获取gif列表更新ui
                gifPaths.clear();
                gifPaths.addAll(paths);

                // An empty result shows the empty view and hides the grid.
                boolean hasFiles = (paths.size() > 0);
                setContentVisible(hasFiles);
                if (gifAdapter != null) {
                    gifAdapter.setPaths(gifPaths);
                }
            }

            @Override
            public void onCompleted() {

            }
        });
    }

    /**
     * random.nextInt(6) returns an index from 0 to 5, so each visit shows one of the six ad
     * drawables.
     */
    private void setupViews(){
        adButton = (FrameLayout) findViewById(R.id.ad_btn);
        adButton.setOnClickListener(this);
        Random random = new Random();
        adImage = (ImageView) findViewById(R.id.ad_iv);
        adImage.setBackgroundResource(adDrawables[random.nextInt(adDrawables.length)]);

        emptyView = findViewById(R.id.empty_view);
        emptyOkButton = (Button) findViewById(R.id.empty_ok_btn);
        emptyOkButton.setOnClickListener(this);
        contentView = findViewById(R.id.content_view);

        gifList = (RecyclerView) findViewById(R.id.gif_list);
        gifList.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
        gifAdapter = new GifPreviewAdapter(this);
        gifList.setAdapter(gifAdapter);
        // Registers this activity so that deletions come back to onGifDeleted.
        gifAdapter.setListener(this);

    }

    /**
     * 获取gif文件列表
     */
    private Observable<List<String>> listGifFiles(){
        // Emits one list and then completes. File.list returns null when the directory is missing
        // or cannot be read, and that case yields an empty list, so the empty view is shown. Each
        // entry is a full path, the directory path plus a separator plus the file name.
        return Observable.create(new Observable.OnSubscribe<List<String>>(){
            @Override
            public void call(Subscriber<? super List<String>> subscriber) {
                subscriber.onStart();
                File path = FileUtils.getGifDir(MainApplication.getInstance());
                String[] files = path.list(gifFilter);
                List<String> result = new ArrayList<String>();
                String dir = path.getPath() + File.separator;
                if (files != null) {
                    for (int i = 0, size = files.length; i < size; i++) {
                        result.add(dir + files[i]);
                    }
                }
                subscriber.onNext(result);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * setupViews runs first because setupAd's callbacks use adButton and adImage, and loadGifs'
     * onNext uses gifAdapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_gifs);

        setupViews();
        setupToolbar();
        setupAd();
        setupFilter();
        loadGifs();
    }

    @Override
    public void onGifSelected(String filePath) {
        // click gif item -- to play detail page
        // do nothing.
    }

    /**
     * The path is matched by string equality with entries built in listGifFiles. The size check
     * runs even when the path is not found, so an already-empty list still shows the empty view.
     */
    @Override
    public void onGifDeleted(String filePath) {

        // reload gifs
        if (gifPaths.contains(filePath)) {
            gifPaths.remove(filePath);
            gifAdapter.setPaths(gifPaths);
        }
        if (gifPaths.size() == 0){
            setContentVisible(false);
        }
    }

    /**
     * An empty-view tap is acted on only when more than 1000 ms have passed since the last one. It
     * then opens the recorder and finishes this screen. The ad button does nothing until the
     * interstitial has loaded.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.empty_ok_btn) {
            long current = System.currentTimeMillis();
            if (current - lastClickTime > SWITCH_TIME_INTERVAL) {
                lastClickTime = current;
                CommonUtils.startActivitySafely(MyGifsActivity.this, new Intent(this, VideoRecordActivity.class));
                finish();
            }
        } else if (v.getId() == R.id.ad_btn) {
            if (iad != null && iad.isLoaded())
                iad.show();
        }
    }

    /**
     * Clears the adapter's listener so that later callbacks do not reach a destroyed activity, and
     * stops any running spin.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (gifAdapter != null) {
            gifAdapter.setListener(null);
        }

        if (rotateAnimator != null) {
            rotateAnimator.cancel();
        }
    }

    /**
     * The spin is paused only while the ad button is visible. onResume starts it again, and
     * start() begins from 0 after the 200 ms delay.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (adButton.getVisibility() == View.VISIBLE && rotateAnimator != null) {
            rotateAnimator.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adButton.getVisibility() == View.VISIBLE && rotateAnimator != null) {
            rotateAnimator.start();
        }
    }

    /**
     * 开始广告界面动画
     */
    private void startAdAnimation() {
        // The guard checks adImage, but setupViews assigns adButton just before adImage, so
        // adButton is set whenever adImage is. Each rotation turns 0 to 360 degrees around Y over
        // 3000 ms and repeats without end.
        if (adImage != null) {
            adButton.setVisibility(View.VISIBLE);
            rotateAnimator = ObjectAnimator.ofFloat(adImage, View.ROTATION_Y, 0f, 360f);
            rotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
            rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            rotateAnimator.setDuration(3000);
            rotateAnimator.setStartDelay(200);
            rotateAnimator.start();
        }
    }

    /**
     * 结束广告界面动画
     */
    private void stopAdAnimation() {
        // The rotation is reset to 0 so the image is flat when the animation is next started.
        if (adButton != null) {
            adButton.setVisibility(View.GONE);
        }
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
            adImage.setRotationY(0f);
        }
    }
}
