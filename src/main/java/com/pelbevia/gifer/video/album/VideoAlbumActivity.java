/*
 * Shows the device's mp4 videos grouped by folder, along with a spinning ad button and a way to
 * switch to video recording. onCreate builds the views, toolbar and interstitial ad, then starts
 * VideoFolderLoader. The loader's result arrives on the main thread, is sorted with
 * FolderNameComparator and is handed to VideoFolderAdapter, while updateListVisibility switches
 * between the loading, empty and list views. The ad button is shown and starts rotating when the
 * interstitial finishes loading, and is hidden when the ad opens, closes or leaves the app.
 * onResume and onPause restart and cancel that animation while the button is visible.
 */
package com.pelbevia.gifer.video.album;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.pelbevia.gifer.AdConfig;
import com.pelbevia.gifer.util.CommonUtils;
import com.pelbevia.gifer.util.Logger;
import com.pelbevia.gifer.util.ToolbarUtils;
import com.pelbevia.gifer.video.VideoFolderLoader;
import com.pelbevia.gifer.video.bean.FolderNameComparator;
import com.pelbevia.gifer.video.bean.VideoFolder;
import com.pelbevia.gifer.video.record.VideoRecordActivity;
import com.pelbevia.myv2g.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Description:展示手机上本地的视频资源
 */

public class VideoAlbumActivity extends AppCompatActivity implements View.OnClickListener {
    private RecyclerView albumRecycler;
    private VideoFolderAdapter albumAdapter;

    //广告相关
    private FrameLayout adButton;
    private ImageView adImage;
    private InterstitialAd interstitialAd;
    private ObjectAnimator adAnimator;
    /**
     * One of these images is picked at random for the ad button each time the views are built.
     */
    private static int[] AD_IMAGES = {R.drawable.ad1, R.drawable.ad2, R.drawable.ad3,
        R.drawable.ad4, R.drawable.ad5, R.drawable.ad6};
    private View loadingView;
    private View emptyView;
    /**
     * Time of the last accepted camera click. It starts at 0, so the first click always passes the
     * 1000 ms check.
     */
    private long lastCameraClickTime;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_album);
        // initViews must come first, because the ad listener and the loader callbacks use the
        // views and adapter it creates.
        initViews();
        initToolbar();
        initAd();
        loadAlbumData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The animator exists only after onAdLoaded, so before that there is nothing to restart.
        if (adButton.getVisibility() == View.VISIBLE && adAnimator != null) {
            adAnimator.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adButton.getVisibility() == View.VISIBLE && adAnimator != null) {
            adAnimator.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adAnimator != null) {
            adAnimator.cancel();
        }
    }

    /**
     * Hides the loading view once a result or error arrives, then shows either the list or the
     * empty view. Each view is null-checked because findViewById returns null when the layout
     * lacks that id.
     */
    private void updateListVisibility(boolean hasData) {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(hasData ? View.GONE : View.VISIBLE);
        }
        if (albumRecycler != null) {
            albumRecycler.setVisibility(hasData ? View.VISIBLE : View.GONE);
        }
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ToolbarUtils.setUp(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initViews() {
        loadingView = findViewById(R.id.loading_view);
        emptyView = findViewById(R.id.empty_view);
        adButton = (FrameLayout)findViewById(R.id.ad_btn);
        adImage = (ImageView)findViewById(R.id.ad_iv);
        Random random = new Random();
        adImage.setImageResource(AD_IMAGES[random.nextInt(AD_IMAGES.length)]);
        adButton.setOnClickListener(this);
        albumRecycler = (RecyclerView)findViewById(R.id.video_album_rv);
        albumRecycler.setLayoutManager(new LinearLayoutManager(this));
        albumAdapter = new VideoFolderAdapter(this);
        albumRecycler.setAdapter(albumAdapter);
    }

    private void initAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(AdConfig.INTERSTITIAL_AD_UNIT_ID);
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                stopAdAnimation();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                stopAdAnimation();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                startAdAnimation();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                stopAdAnimation();
            }
        });
    }

    private void loadAlbumData() {
        Logger.log("VideoAlbumActivity", "loadDataFromAlbum ");
        // observeOn delivers the map and any error on the main thread, where the views and the
        // adapter can be changed.
        VideoFolderLoader.loadFolders(this)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Map<String, VideoFolder>>() {
                    @Override
                    public void onCompleted() {
                        Logger.log("VideoAlbumActivity", "onCompleted ");
                    }

                    @Override
                    public void onError(Throwable e) {
                        updateListVisibility(false);
                        Logger.log("VideoAlbumActivity", "onError ");
                    }

                    @Override
                    public void onNext(Map<String, VideoFolder> data) {
                        // An empty map means the scan worked but found no qualifying video; it
                        // gets the same empty view as an error.
                        if (data == null || data.isEmpty()) {
                            updateListVisibility(false);
                            Logger.log("VideoAlbumActivity", "onNext  no data");
                        } else {
                            updateListVisibility(true);
                            Set<String> folderNames = data.keySet();
                            List<VideoFolder> videoFolders = new ArrayList<VideoFolder>();
                            for (String folderName : folderNames) {
                                videoFolders.add(data.get(folderName));
                            }
                            // HashMap order is arbitrary, so the folders are copied into a list
                            // and sorted before they are displayed.
                            Collections.sort(videoFolders, new FolderNameComparator());
                            albumAdapter.setFolders(videoFolders);
                            Logger.log("VideoAlbumActivity", "onNext data size = " + videoFolders.size());
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        if (loadingView != null) {
                            loadingView.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Each call shows the button and builds a new animator. After a 200 ms delay, the animator
     * turns the image once around its Y axis every 3000 ms, repeating without end.
     */
    private void startAdAnimation() {
        if (adImage == null) {
            return;
        }
        adButton.setVisibility(View.VISIBLE);
        adAnimator = ObjectAnimator.ofFloat(adImage, View.ROTATION_Y, 0f, 360f);
        adAnimator.setRepeatMode(ObjectAnimator.RESTART);
        adAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        adAnimator.setDuration(3000);
        adAnimator.setStartDelay(200);
        adAnimator.start();
    }

    /**
     * Hides the button and cancels the spin, then resets the rotation so the image is not left
     * half-turned if it is shown again.
     */
    private void stopAdAnimation() {
        if (adButton != null) {
            adButton.setVisibility(View.GONE);
        }
        if (adAnimator != null) {
            adAnimator.cancel();
            adImage.setRotationY(0f);
        }
    }

    public void jumpToCamera(View view) {
        //1秒内只响应一次,避免多次打开视频录制Activity
        if (System.currentTimeMillis() - lastCameraClickTime > 1000) {
            lastCameraClickTime = System.currentTimeMillis();
            Intent intent = new Intent(VideoAlbumActivity.this, VideoRecordActivity.class);
            CommonUtils.startActivitySafely(VideoAlbumActivity.this, intent);
            // The album finishes after starting the recorder, so it is not left on the back stack
            // beneath it.
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ad_btn && interstitialAd != null) {
            // A tap before the interstitial has loaded does nothing.
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }
}
