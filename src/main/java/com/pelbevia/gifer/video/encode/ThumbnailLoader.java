/*
 * Extracts frames from one video at the given microsecond times, scales each to a 128x128
 * thumbnail and emits it as a FrameInfo tagged with its whole-second position. setDataSource must
 * be called before the size getters or loadThumbnails, because all three read the same
 * MediaMetadataRetriever. Scaled bitmaps go into an LRU cache keyed by the original time string,
 * so a repeated time skips decoding. replaceSubscription keeps one active load at a time, and
 * release unsubscribes it and frees the retriever.
 */
package com.pelbevia.gifer.video.encode;

import rx.Observable;
import rx.Subscription;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.android.volley.extra.BitmapLruCache;
import com.pelbevia.gifer.util.Logger;

import java.io.IOException;
import java.util.List;

/**
 * RxThumbnailLoader
 */
public class ThumbnailLoader {

    private final BitmapLruCache bitmapCache;
    private final CompositeSubscription subscriptions;
    private final MediaMetadataRetriever retriever;

    public ThumbnailLoader() {
        bitmapCache = new BitmapLruCache(6 * 1024 * 1024);
        retriever = new MediaMetadataRetriever();
        subscriptions = new CompositeSubscription();
    }

    /**
     * Returns 0 when the width metadata is missing or not numeric. Integer.valueOf(null) also
     * throws NumberFormatException, so it is caught here too.
     */
    public int getVideoWidth() {
        int width = 0;
        try {
            width = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return width;
    }

    public int getVideoHeight() {
        int height = 0;
        try {
            height = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return height;
    }

    public void setDataSource(String path) {
        retriever.setDataSource(path);
    }

    public Observable<FrameInfo> loadThumbnails(List<String> timesUs){
        Logger.log("RxThumbnailLoader", "getBitmap --> list = " + timesUs.size());
        // subscribeOn(computation) at the end of the chain moves all of it, including
        // getFrameAtTime, onto a computation thread. Observable.from emits sequentially, so the
        // frames are decoded one after another.
        return Observable.from(timesUs).flatMap(new Func1<String, Observable<FrameInfo>>() {
            @Override
            public Observable<FrameInfo> call(String s) {
                // Integer division truncates to whole seconds, for example "2500000" gives 2. A
                // string that is not a number throws here and reaches the subscriber as onError.
                long time = Long.valueOf(s)/1000000;
                Logger.log("RxThumbnailLoader", "getBitmap --> position = " + time);

                if (bitmapCache.getBitmap(s) != null) {
                    // 发现缓存数据
                    FrameInfo frameInfo = new FrameInfo();
                    frameInfo.position = (int) time;
                    frameInfo.bitmap = bitmapCache.getBitmap(s);
                    return Observable.just(frameInfo);
                } else {
                    // 开始获取帧数
                    Bitmap frame = retriever.getFrameAtTime(Long.valueOf(s),
                            MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    Logger.log("RxThumbnailLoader", "getFrameAtTime --> timeUs = " +
                            Long.valueOf(s) + " bitmap = " + frame);

                    // A time with no decodable frame still emits its position, with a null bitmap,
                    // so the subscriber learns about every requested time.
                    if (frame == null){
                        FrameInfo frameInfo = new FrameInfo();
                        frameInfo.position = (int)time;
                        return Observable.just(frameInfo);
                    }
                    // 进行获取缩率图
                    Bitmap target = Bitmap.createScaledBitmap(frame, 128, 128, true);

                    // 将获取到的帧数转换为bitmap,并且添加到缓存中
                    bitmapCache.putBitmap(s, target);
                    frame.recycle();
                    // Times within the same second share a position. ThumbnailAdapter.addFrame
                    // keeps whichever non-null bitmap arrives first for that position.
                    FrameInfo frameInfo = new FrameInfo();
                    frameInfo.position = (int) time;
                    frameInfo.bitmap = target;
                    return Observable.just(frameInfo);
                }
            }
        }).subscribeOn(Schedulers.computation());
    }

    /**
     * CompositeSubscription.clear unsubscribes the previous load before the new one is added, so
     * two loads never write into the same adapter at once.
     */
    public void replaceSubscription(Subscription subscription) {
        subscriptions.clear();
        subscriptions.add(subscription);
    }

    /**
     * After unsubscribe, the composite immediately unsubscribes anything added later, so the
     * loader cannot be reused after release.
     */
    public void release() {
        subscriptions.unsubscribe();
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * bitmap stays null when no frame could be extracted for that time.
     */
    public static class FrameInfo {
        public int position;
        public Bitmap bitmap;
    }
}
