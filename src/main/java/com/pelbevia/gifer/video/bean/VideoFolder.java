/*
 * Groups VideoData items under a name and moves the group across Parcels. The Parcel constructor
 * reads the name and then the typed list, the order writeToParcel writes them, using
 * VideoData.CREATOR for each item. The comparator is never written and is rebuilt on both
 * construction paths. sortVideos reorders the list in place by descending dateAdded.
 */
package com.pelbevia.gifer.video.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoFolder implements Parcelable {

    private List<VideoData> videos;
    private DateAddedComparator dateComparator;
    private String name;

    public VideoFolder() {
        videos = new ArrayList<VideoData>();
        dateComparator = new DateAddedComparator();
    }

    protected VideoFolder(Parcel in) {
        this.name = in.readString();
        videos = in.createTypedArrayList(VideoData.CREATOR);
        dateComparator = new DateAddedComparator();
    }

    public static final Creator<VideoFolder> CREATOR = new Creator<VideoFolder>() {
        @Override
        public VideoFolder createFromParcel(Parcel in) {
            return new VideoFolder(in);
        }

        @Override
        public VideoFolder[] newArray(int size) {
            return new VideoFolder[size];
        }
    };

    /**
     * Returns the live list, so a caller's changes affect the folder and what later gets parceled.
     */
    public List<VideoData> getVideos() {
        return videos;
    }

    public void addVideo(VideoData videoData) {
        videos.add(videoData);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void sortVideos() {
        // A null list, as from parceling a null list, is skipped, as is an empty one.
        if (videos != null && !videos.isEmpty()) {
            Collections.sort(videos, dateComparator); //根据添加时间排序
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeTypedList(videos);
    }
}
