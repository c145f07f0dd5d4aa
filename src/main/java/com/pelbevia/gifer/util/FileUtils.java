/*
 * Picks locations for recorded videos, GIFs and app cache folders, and wraps small file tasks:
 * copying, saving a logo PNG, reading video metadata and deleting. Output files go in a subfolder
 * of the public Pictures directory. When that folder cannot be created, they fall back to an app
 * folder from getAppCacheDir. resolveCacheDir prefers an external app folder created with a
 * .nomedia marker, and otherwise uses the internal files directory. Failures are mostly logged and
 * turned into null, false or a silent return rather than thrown.
 */
package com.pelbevia.gifer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.text.TextUtils;

import com.pelbevia.gifer.MainApplication;
import com.pelbevia.gifer.video.bean.VideoData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 文件工具类，主要是文件的读写
 */

public class FileUtils {

    public static File createVideoFile() {

        File videoParentDir = null;

        videoParentDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Gif Beau");

        if (!videoParentDir.exists()) {
            // The fallback applies only when the folder is missing and mkdirs fails; an existing
            // folder is used as is.
            if (!videoParentDir.mkdirs()) {
                Logger.info("FileUtils", "failed to picture directory");
                videoParentDir = getVideoDir(MainApplication.getInstance());
            }
        }
        // Names are stamped to the second in the default locale, so two calls in the same second
        // return the same path. Only the path is built; the file is not created.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        return new File(videoParentDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
    }

    public static File createGifFile() {

        File videoParentDir = null;

        videoParentDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Gif Beau");

        if (!videoParentDir.exists()) {
            if (!videoParentDir.mkdirs()) {
                Logger.info("FileUtils", "failed to picture directory");
                videoParentDir = getGifDir(MainApplication.getInstance());
            }
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // GIF names also use the VID_ prefix and differ from video names only by extension.
        return new File(videoParentDir.getPath() + File.separator + "VID_" + timeStamp + ".gif");
    }

    public static File getVideoDir(Context context) {
        File file = getAppCacheDir(context, "video");
        // mkdir creates one level and its result is ignored, so the returned folder may not exist.
        if (!file.exists()) {
            file.mkdir();
        }
        return file;
    }

    public static File getGifDir(Context context) {
        File file = getAppCacheDir(context, "gif");
        if (!file.exists()) {
            file.mkdir();
        }
        return file;
    }

    /**
     * 获取字幕cache文件夹
     *
     * @param context
     * @return cache文件夹
     */
    public static File getSubtitleDir(Context context) {
        // Unlike the video and GIF helpers, this does not create the folder.
        return getAppCacheDir(context, "subtitle");
    }

    /**
     * 存储app缓存文件（{optional_cache_dir}/）
     *
     * @param context
     * @param cacheDirName
     * @return
     */
    public static File getAppCacheDir(Context context, String cacheDirName) {
        return resolveCacheDir(context, cacheDirName, true);
    }

    /**
     * 通过指定的目录名 获取对应适合存储的路径
     *
     * @param context
     * @param cacheDirName   缓存目录的名称
     * @param preferExternal true优先使用外部存储，false 优先内部存储
     * @return 返回相应的目录 {optional_cache_dir}/{cacheDirName}/ or new File(/data/data/{packageName}/file/{optional_cache_dir}/{cacheDirName}/)
     */

    public static File resolveCacheDir(Context context, String cacheDirName, boolean preferExternal) {
        File appCacheDir = null;
        String extenalStorageState = "";
        try {
            extenalStorageState = Environment.getExternalStorageState();
        } catch (final NullPointerException | IncompatibleClassChangeError e) {
            // 忽略，按外部存储不可用处理
        }

        // "mounted" is the value of Environment.MEDIA_MOUNTED. External storage is used only when
        // it is also emulated, and a null from getExternalCacheDir drops through to internal
        // storage.
        if (preferExternal && "mounted".equals(extenalStorageState) && Environment.isExternalStorageEmulated()) {
            appCacheDir = getExternalCacheDir(context, cacheDirName);
        }

        if (appCacheDir == null) {
            // Falls back to a subfolder of the internal files directory, which is not created
            // here.
            appCacheDir = new File(context.getFilesDir(), cacheDirName);
        }

        if (appCacheDir == null) {
            String cacheDirPath = "/data/data/" + context.getPackageName() + "/file/";
            Logger.info("FileUtils", "Can't define system cache directory" + cacheDirPath);
            appCacheDir = new File(cacheDirPath, cacheDirName);
        }
        return appCacheDir;
    }

    /**
     * 使用外部存储以获取缓存，新建目录时同时创建 .nomedia 文件
     *
     * @param context
     * @param cacheDirName 缓存目录的名字
     * @return {@code {path_to_external_storage}/Android/data/{app_package_name}/files/{cacheDirName}/ } or null if the directory can't be created.
     */
    private static File getExternalCacheDir(Context context, String cacheDirName) {
        // The path is built by hand as Android/data/<package>/files/<name> under the external
        // storage root.
        File dataDir = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");
        File appCacheDir = new File(new File(dataDir, context.getPackageName()), "files");
        appCacheDir = new File(appCacheDir, cacheDirName);

        if (!appCacheDir.exists()) {
            // mkdirs creates missing parents; on failure null is returned so the caller uses
            // internal storage.
            if (!appCacheDir.mkdirs()) {
                Logger.info("FileUtils", "Unable to create external cache directory");
                return null;
            }
            try {
                // The .nomedia marker keeps the media scanner from indexing the folder. It is
                // written only when the folder is new, and failing to create it still returns the
                // folder.
                new File(appCacheDir, ".nomedia").createNewFile();
            } catch (IOException e) {
                Logger.info("FileUtils", "Can't create \".nomedia\" file in application external cache directory");
            }
        }
        return appCacheDir;
    }


    private static final int EOF = -1;

    /**
     * 复制单个文件，源文件不存在时什么也不做
     *
     * @param srcFileName
     * @param copyFileName
     */
    public static void copyFile(String srcFileName, String copyFileName) {
        // A missing source returns quietly, and an existing destination is truncated and
        // overwritten. Errors are logged and swallowed, so callers cannot tell a failed copy from
        // a good one.
        int byteRead;// 读取的字节数
        InputStream in = null;
        OutputStream out = null;

        try {

            File oldfile = new File(srcFileName);
            if (oldfile.exists()) {
                in = new FileInputStream(srcFileName);
                out = new FileOutputStream(copyFileName);
                // A 1444-byte buffer; each pass writes exactly the count the read returned.
                byte[] buffer = new byte[1024 + 420];

                while ((byteRead = in.read(buffer)) != EOF) {
                    out.write(buffer, 0, byteRead);
                }
            }

        } catch (Exception e) {
            Logger.error("FileUtils", "复制单个文件操作出错");
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 判断文件是否存在
     *
     * @param path
     * @return
     */
    public static boolean fileExists(String path) {
        // A null or empty path gives false without touching the file system.
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * 保存logo
     *
     * @param logoBitmap
     * @return
     */
    public static String saveLogoBitmap(Bitmap logoBitmap) {
        // Always writes logo.png in the GIF folder, replacing any earlier logo.
        File file = new File(FileUtils.getGifDir(MainApplication.getInstance()), "logo.png");
        String logoPath = file.getPath();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // The path is returned even though nothing was written, so callers should not assume
            // the file exists.
            return logoPath;
        }
        // PNG is lossless, so the quality value 100 is ignored.
        logoBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        try {
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return logoPath;
    }

    /**
     * 获取视频基础信息
     *
     * @param videoPath
     * @return
     */
    public static VideoData loadVideoData(String videoPath) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            // A bad path makes setDataSource throw, which is caught and turns into a null result.
            mmr.setDataSource(videoPath);
            VideoData video = new VideoData();
            // 宽、高、title、mimetype
            int width = Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            String displayName = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String mimeType = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);

            video.setWidth(width);
            video.setHeight(height);
            video.setData(videoPath);
            video.setMimeType(mimeType);
            video.setDisplayName(displayName);
            return video;
        } catch (Exception e) {
            Logger.debug("FileUtils", "query failed :" + e.getMessage());
            return null;
        } finally {
            try {
                // Release runs on every path, including both returns above.
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean deleteFile(String path) {

        File file = new File(path);
        // False when the path is missing or delete fails; File.delete also fails on a non-empty
        // directory.
        if (!file.exists()) {
            return false;
        }
        return file.delete();
    }
}
