/*
 * Describes one video entry with remote URLs, local paths, MD5 strings, a playback range, display
 * flags and timestamps, and moves it across Android Parcels. writeToParcel writes all thirty-two
 * instance fields in a fixed sequence, and CREATOR rebuilds an instance through the private
 * constructor, which must read them in that same sequence. Identity rests on videoId alone: equals
 * and hashCode both use it, so videoId must be set before either runs. The public static ints
 * supply the 1 and 0 values stored in several of the is-prefixed flag fields.
 */
package com.pelbevia.gifer.video.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoInfo implements Parcelable {
    private long id;
    private String videoId;
    private String videoDownloadUrl;
    private String videoShareUrl;
    private String videoFrameUrl;
    private String videoLocalPath;
    /**
     * Starts at 10 on new instances and is still parceled, so dropping it means removing the write
     * and the read together.
     */
    @Deprecated
    private int playTime = 10;//播放时长
    private int state;//视频状态
    private String videoFileMd5;
    private int videoType;//视频类型
    private String videoFrameColor;

    /**
     * Flags stored as ints; isCollected, isCurrent, isLocal, isSaved, isHistory and isRecommend
     * have 1/0 constant pairs below, while isTop has none.
     */
    private int isCollected;
    private String coverUrl;
    private int isTop;
    private long updateTime;

    private int isCurrent;//是否是当前选中
    private int startTime;//开始时间
    private int endTime;//结束时间
    private int isLocal;//是否是本地视频

    private int isSaved;//视频是否已保存到手机

    /**
     * Public, static and not final, so any assignment changes the value seen by every reader in
     * the process.
     */
    public static int limit = 5;

    /**
     * Example: a collected video holds isCollected equal to collected, which is 1; an uncollected
     * one holds notCollected, which is 0.
     */
    public static int collected = 1;
    public static int notCollected = 0;
    public static int current = 1;
    public static int notCurrent = 0;
    public static int local = 1;
    public static int notLocal = 0;
    public static int saved = 1;
    public static int notSaved = 0;
    public static int recommend = 1;
    public static int notRecommend = 0;
    public static int history = 1;
    public static int notHistory = 0;

    private int score;//评分

    @Deprecated
    private int isRecommend;
    private int isHistory;
    private long historyTime;

    private String uploadUrl;

    private int encryptedVersion;
    private int categoryId;
    private int truncate;

    private String video480Url;
    private String video480FileMd5;
    private String video480LocalPath;

    private long firstShowTime;

    /**
     * Leaves references null and numbers zero except playTime, so videoId must be set before
     * equals or hashCode is called.
     */
    public VideoInfo() {

    }

    /**
     * Mirrors writeToParcel read for read: the long id, then strings and ints in the same slots.
     * Parcel stores no field names, so a read of the wrong width, such as readInt for the long
     * updateTime, shifts every later field.
     */
    private VideoInfo(Parcel in) {
        id = in.readLong();
        videoId = in.readString();
        videoDownloadUrl = in.readString();
        videoShareUrl = in.readString();
        videoFrameUrl = in.readString();
        videoLocalPath = in.readString();
        playTime = in.readInt();
        state = in.readInt();
        videoFileMd5 = in.readString();
        videoType = in.readInt();
        videoFrameColor = in.readString();
        isCollected = in.readInt();
        isCurrent = in.readInt();
        updateTime = in.readLong();
        startTime = in.readInt();
        endTime = in.readInt();
        isLocal = in.readInt();
        isSaved = in.readInt();

        score = in.readInt();
        coverUrl = in.readString();
        isTop = in.readInt();
        isRecommend = in.readInt();
        isHistory = in.readInt();
        historyTime = in.readLong();
        uploadUrl = in.readString();
        encryptedVersion = in.readInt();
        categoryId = in.readInt();
        truncate = in.readInt();
        video480Url = in.readString();
        video480FileMd5 = in.readString();
        video480LocalPath = in.readString();

        firstShowTime = in.readLong();

    }

    public String getVideoId() {
        return videoId;
    }

    public static final Creator<VideoInfo> CREATOR = new Creator<VideoInfo>() {
        @Override
        public VideoInfo createFromParcel(Parcel in) {
            return new VideoInfo(in);
        }

        @Override
        public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
        }
    };


    public String getCoverUrl() {
        return coverUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Matches on videoId ignoring case, so "AbC" equals "abc"; null gives false, and any other
     * non-null argument is cast to VideoInfo, which throws ClassCastException for other types.
     */
    @Override
    public boolean equals(Object o) {
        if (null == o) {
            return false;
        } else {
            VideoInfo info = (VideoInfo) o;
            return videoId.equalsIgnoreCase(info.getVideoId());
        }
    }

    /**
     * Hashes videoId, so an instance with a null videoId cannot go into a hash-based collection.
     */
    @Override
    public int hashCode() {
        return videoId.hashCode();
    }

    @Override
    public String toString() {
        return "VideoInfo{" +
                "id=" + id +
                ", videoId=" + videoId +
                ", videoDownloadUrl='" + videoDownloadUrl + '\'' +
                ", videoShareUrl='" + videoShareUrl + '\'' +
                ", videoFrameUrl='" + videoFrameUrl + '\'' +
                ", videoLocalPath='" + videoLocalPath + '\'' +
                ", playTime=" + playTime +
                ", state=" + state +
                ", videoFileMd5='" + videoFileMd5 + '\'' +
                ", videoType=" + videoType +
                ", videoFrameColor='" + videoFrameColor + '\'' +
                ", isCollected =" + isCollected +
                ", isCurrent =" + isCurrent +
                ", startTime =" + startTime +
                ", endTime =" + endTime +
                ", isLocal =" + isLocal +
                ", score =" + score +
                ", isRecommend =" + isRecommend +
                ", isHistory =" + isHistory +
                ", historyTime =" + historyTime +
                ", uploadUrl =" + uploadUrl +
                ", encryptedVersion =" + encryptedVersion +
                ", categoryId =" + categoryId +
                ", truncate =" + truncate +
                ", video480Url =" + video480Url +
                ", video480FileMd5 =" + video480FileMd5 +
                ", video480LocalPath =" + video480LocalPath +
                ", firstShowTime =" + firstShowTime +
                '}';
    }

    /**
     * The order here defines the Parcel layout; a new field must be appended here and read at the
     * same position in the Parcel constructor, for example after firstShowTime.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(videoId);
        dest.writeString(videoDownloadUrl);
        dest.writeString(videoShareUrl);
        dest.writeString(videoFrameUrl);
        dest.writeString(videoLocalPath);
        dest.writeInt(playTime);
        dest.writeInt(state);
        dest.writeString(videoFileMd5);
        dest.writeInt(videoType);
        dest.writeString(videoFrameColor);
        dest.writeInt(isCollected);
        dest.writeInt(isCurrent);
        dest.writeLong(updateTime);
        dest.writeInt(startTime);
        dest.writeInt(endTime);
        dest.writeInt(isLocal);
        dest.writeInt(isSaved);

        dest.writeInt(score);
        dest.writeString(coverUrl);
        dest.writeInt(isTop);
        dest.writeInt(isRecommend);
        dest.writeInt(isHistory);
        dest.writeLong(historyTime);
        dest.writeString(uploadUrl);

        dest.writeInt(encryptedVersion);
        dest.writeInt(categoryId);
        dest.writeInt(truncate);
        dest.writeString(video480Url);
        dest.writeString(video480FileMd5);
        dest.writeString(video480LocalPath);

        dest.writeLong(firstShowTime);
    }
}
