/*
 * Queries the external video media store on an io thread, keeps only mp4 rows that have an
 * existing file and a duration of at least 100 ms, and groups them into VideoFolder objects. The
 * key for each folder is the name of the file's parent directory. Each row is read by
 * readVideoData, filtered by isValidVideo and keyed by parentFolderName. Each folder's list is
 * then sorted by sortFolderVideos before the map is emitted once. Directories in different parents
 * that share a name end up in one entry, since only the last path segment is used.
 */
package com.pelbevia.gifer.video;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.pelbevia.gifer.util.FileUtils;
import com.pelbevia.gifer.util.Logger;
import com.pelbevia.gifer.video.bean.VideoData;
import com.pelbevia.gifer.video.bean.VideoFolder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Description:视频资源管理类
 */

public class VideoFolderLoader {

    /**
     * Columns requested by queryVideos. readVideoData looks each one up with
     * getColumnIndexOrThrow, so a column read there but missing here makes every row fail and be
     * skipped.
     */
    public static final String[] PROJECTION = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DATE_MODIFIED,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.WIDTH,
            MediaStore.Video.Media.HEIGHT,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.RESOLUTION};

    /**
     * Scans the media store once and groups playable mp4 videos by their parent directory name.
     * The map is emitted once, then onCompleted() is called. A null cursor or any exception is
     * reported through onError(Throwable), and onCompleted() is not called then.
     */
    public static Observable<Map<String, VideoFolder>> loadFolders(final Context context) {
        // Nothing runs until a subscriber subscribes, and subscribeOn below moves the cursor walk
        // and file checks onto an io thread. The caller picks the thread that receives the
        // results.
        return Observable.create(new Observable.OnSubscribe<Map<String, VideoFolder>>() {
            @Override
            public void call(Subscriber<? super Map<String, VideoFolder>> subscriber) {
                try {
                    subscriber.onStart();
                    Map<String, VideoFolder> folderData = new HashMap<>();
                    Cursor query = queryVideos(context);
                    if (query == null) {
                        subscriber.onError(
                                new RuntimeException("query cursor is null"));
                    } else {
                        // Rows arrive in DATE_ADDED order from queryVideos, so each folder first
                        // collects its videos in that order before sortFolderVideos reorders them.
                        while (query.moveToNext()) {
                            VideoData videoData = readVideoData(query);
                            // readVideoData already gives null for non-mp4 rows and read errors;
                            // isValidVideo adds the file-exists and minimum-duration checks.
                            if (videoData == null || !isValidVideo(videoData)) {
                                continue;
                            }
                            String name = parentFolderName(videoData.getData());
                            // A path with no separator gives null, and a file directly under the
                            // root, such as /a.mp4, gives an empty name; both are skipped.
                            if (TextUtils.isEmpty(name)) {
                                continue;
                            }
                            if (!folderData.containsKey(name)) {
                                VideoFolder videoFolder = new VideoFolder();
                                videoFolder.setName(name);
                                folderData.put(name, videoFolder);
                            }
                            VideoFolder videoFolder = folderData.get(name);
                            videoFolder.addVideo(videoData);
                            Logger.log("AlbumData", " Video Data = " + videoData.toString());
                        }
                        // Every value was already copied into VideoData objects, so the cursor is
                        // not needed once the loop ends.
                        query.close();
                        sortFolderVideos(folderData);
                        subscriber.onNext(folderData);
                        subscriber.onCompleted();
                    }
                } catch (Exception e) {
                    // Any exception in the try block, including one thrown from the subscriber's
                    // onNext, is wrapped so that only its message survives and the original stack
                    // trace is not attached.
                    subscriber.onError(new RuntimeException(
                            "error happened:" + e.getMessage()
                    ));
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Builds a VideoData from the cursor's current row only when the MIME type is exactly
     * video/mp4, and returns null for other types. An exception while reading a column, such as a
     * missing column from getColumnIndexOrThrow, is logged and also gives null, so one bad row
     * does not stop the scan.
     */
    private static VideoData readVideoData(Cursor cursor) {
        VideoData video = null;
        try {
            String mimeType = cursor.getString(
                    cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE)
            );
            if (mimeType != null && mimeType.equals("video/mp4")) {
                video = new VideoData();
                video.setId(cursor.getInt(
                        cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID))
                );
                video.setSize(cursor.getInt(
                        cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE))
                );
                video.setDateAdded(cursor.getInt(
                        cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED))
                );
                video.setDateModified(cursor.getInt(
                        cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED))
                );
                video.setWidth(cursor.getInt(
                        cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH))
                );
                video.setHeight(cursor.getInt(
                        cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT))
                );
                video.setData(cursor.getString(
                        cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA))
                );
                video.setDisplayName(cursor.getString(
                        cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME))
                );
                video.setTitle(cursor.getString(
                        cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE))
                );
                video.setDuration(cursor.getLong(
                        cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION))
                );
                video.setMimeType(mimeType);
                video.setResolution(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION)));
            }
        } catch (Exception e) {
            Logger.log("SEE_THIS", "AlbumDataHelper Exception = " + e.getMessage());
            video = null;
        }
        return video;
    }

    /**
     * Returns the last directory segment of a path, or null for an empty path or one without a
     * separator. Example: in /storage/emulated/0/DCIM/Camera/a.mp4 the last separator comes before
     * a.mp4 and the previous one before Camera, so the result is Camera. For dir/a.mp4 the second
     * search finds nothing, so the whole prefix dir is returned.
     */
    private static String parentFolderName(String filePath) {
        String name = null;
        if (TextUtils.isEmpty(filePath)) {
            return name;
        }
        int lastIndex = filePath.lastIndexOf(File.separator);
        // With lastIndex at -1 or 0 the start index is negative, and lastIndexOf then returns -1
        // instead of throwing.
        int nextLastIndex = filePath.lastIndexOf(File.separator, lastIndex - 1);
        if (lastIndex == -1) {
            return name;
        }
        if (nextLastIndex == -1) {
            name = filePath.substring(0, lastIndex);
        } else {
            name = filePath.substring(nextLastIndex + 1, lastIndex);
        }
        return name;
    }

    private static void sortFolderVideos(Map<String, VideoFolder> folders) {
        if (folders == null || folders.isEmpty()) {
            return;
        }
        Set<String> folderNames = folders.keySet();
        for (String name : folderNames) {
            VideoFolder folder = folders.get(name);
            folder.sortVideos();
        }
    }

    /**
     * TimeUnit.MILLISECONDS.toMillis(100) is simply 100, so a video needs a duration of 100 ms or
     * more and an existing file at its DATA path.
     */
    private static boolean isValidVideo(VideoData video) {
        return (video != null
                && TextUtils.equals(video.getMimeType(), "video/mp4")
                && FileUtils.fileExists(video.getData())
                && TimeUnit.MILLISECONDS.toMillis(100) <= video.getDuration());
    }

    /**
     * Queries all external videos with no selection, sorted by DATE_ADDED ascending since no
     * direction is given. The resolver may return null, which loadFolders reports as an error.
     */
    private static Cursor queryVideos(Context context) {
        String sortOrder = MediaStore.Video.Media.DATE_ADDED;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION, null, null, sortOrder);
        return cursor;
    }
}
