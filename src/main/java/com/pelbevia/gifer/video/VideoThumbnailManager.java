/*
 * Finds the file path of a video's mini thumbnail in the media store, asking the platform to
 * generate one when no usable row exists yet. loadThumbnail is the entry point: it refuses a
 * second concurrent request for the same video id and looks the path up on BackgroundThread. If
 * nothing is found, it falls back to decodeThumbnail and a second lookup, then reports the outcome
 * on the UI thread. runningIds is touched from the caller's thread and from the UI thread, so
 * every access goes through lock, and thumbnailPaths records each path found, keyed by video id.
 */
package com.pelbevia.gifer.video;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.pelbevia.gifer.MainApplication;
import com.pelbevia.gifer.util.BackgroundThread;
import com.pelbevia.gifer.util.FileUtils;
import com.pelbevia.gifer.util.ThreadUtils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Description:视频缩略图显示管理类
 */

public class VideoThumbnailManager {
    public static String[] PROJECTION = {MediaStore.Video.Thumbnails.DATA};
    /**
     * Holds the video ids with a request in flight. SparseArray is not thread-safe, which is why
     * each access holds the lock.
     */
    private SparseArray<Integer> runningIds = new SparseArray<>();
    private ConcurrentHashMap<Integer, String> thumbnailPaths =
            new ConcurrentHashMap<>();
    private static VideoThumbnailManager instance;
    private final Object lock = new Object();

    private VideoThumbnailManager() {
    }

    /**
     * Lazily creates the single shared instance; synchronized keeps two threads from each building
     * one.
     */
    public static synchronized VideoThumbnailManager getInstance() {
        if (instance == null) {
            instance = new VideoThumbnailManager();
        }
        return instance;
    }

    private boolean isRunning(int id) {
        synchronized (lock) {
            Integer value = runningIds.get(id);
            return value != null ? true : false;
        }
    }

    private void markRunning(int id) {
        synchronized (lock) {
            runningIds.put(id, id);
        }
    }

    public void clearRunning(int id) {
        synchronized (lock) {
            runningIds.remove(id);
        }
    }

    /**
     * Returns the DATA path of the first thumbnail row for the video. It returns null when there
     * is no row, the path is empty, the file does not exist or the query throws, and the cursor is
     * closed in each of these cases.
     */
    private String findThumbnailPath(Context context, int videoId) {
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(
                    MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                    PROJECTION,
                    MediaStore.Video.Thumbnails.VIDEO_ID + " = " + videoId,
                    null,
                    null);
            if (cursor != null &&
                    cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndex(
                        MediaStore.Video.Thumbnails.DATA));
                if (!TextUtils.isEmpty(path) && FileUtils.fileExists(path)) {
                    return path;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Log.i("VideoInfoCacheManager", "close cursor failed");
                }
            }
        }
        return null;
    }

    /**
     * Asks MediaStore for a MINI_KIND thumbnail through the application's content resolver.
     * RGB_565 uses two bytes per pixel instead of the four of ARGB_8888.
     */
    private Bitmap decodeThumbnail(int videoId) {
        Bitmap result = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        result = MediaStore.Video.Thumbnails.getThumbnail(
                MainApplication.getInstance().getContentResolver(), videoId,
                MediaStore.Video.Thumbnails.MINI_KIND,
                options
        );
        return result;
    }

    public interface ThumbnailCallback {
        public void onThumbnailLoaded(String path);

        public void onThumbnailFailed(String error);
    }

    /**
     * A request for an id that is already running fails at once, on the caller's thread, with
     * "already running task". Otherwise the result is posted to the UI thread, and clearRunning
     * runs just before the callback so the same id can be requested again.
     */
    public void loadThumbnail(final Context context, final int videoId,
                              final ThumbnailCallback callback) {
        if (isRunning(videoId)) {
            callback.onThumbnailFailed("already running task");
        } else {
            markRunning(videoId);
            BackgroundThread.post(new Runnable() {
                @Override
                public void run() {
                    String path = findThumbnailPath(context, videoId);
                    if (!TextUtils.isEmpty(path)) {
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                clearRunning(videoId);
                                thumbnailPaths.put(videoId, path);
                                callback.onThumbnailLoaded(path);
                            }
                        });
                    } else {
                        // Generating the thumbnail makes the media store index it, so query again afterwards
                        Bitmap bitmap = decodeThumbnail(videoId);
                        // Only the side effect of generating the thumbnail matters here, so the
                        // bitmap is released at once instead of being kept.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                        String retryPath = findThumbnailPath(context, videoId);
                        if (!TextUtils.isEmpty(retryPath)) {
                            ThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    clearRunning(videoId);
                                    thumbnailPaths.put(videoId, retryPath);
                                    callback.onThumbnailLoaded(retryPath);
                                }
                            });
                        } else {
                            ThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    clearRunning(videoId);
                                    callback.onThumbnailFailed("load failed");
                                }
                            });
                        }
                    }
                }
            });
        }
    }
}
