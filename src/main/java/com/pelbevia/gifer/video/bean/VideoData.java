/*
 * Carries one video's metadata and moves it across Android Parcels. That metadata is a data
 * string, id, size, two timestamps, dimensions, names, MIME type, duration and resolution.
 * writeToParcel flattens the fields in a fixed order, and CREATOR rebuilds an instance through the
 * private Parcel constructor, which reads them back in that same order. Instances built by the
 * no-arg constructor are filled through the setters. dateAdded is the value DateAddedComparator
 * sorts on.
 */
package com.pelbevia.gifer.video.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoData implements Parcelable {

    private String data;
    private int id;
    private int size;
    private int dateAdded;
    private int dateModified;
    private int width;
    private int height;
    private String displayName;
    private String title;
    private String mimeType;
    private long duration;
    private String resolution;

    /**
     * Sets the ints to zero and four strings to empty; duration stays 0 and resolution stays null,
     * and Parcel's writeString and readString accept a null string.
     */
    public VideoData() {
        id = 0;
        this.size = 0;
        this.dateAdded = 0;
        this.dateModified = 0;
        this.width = 0;
        this.height = 0;
        this.data = "";
        this.displayName = "";
        this.title = "";
        this.mimeType = "";
    }

    /**
     * Parcel calls createFromParcel to rebuild one VideoData and newArray to allocate a typed
     * array of the given size.
     */
    public static final Creator<VideoData> CREATOR = new Creator<VideoData>() {
        @Override
        public VideoData createFromParcel(Parcel in) {
            return new VideoData(in);
        }

        @Override
        public VideoData[] newArray(int size) {
            return new VideoData[size];
        }
    };

    /**
     * Reads six ints, four strings, one long and one string in exactly writeToParcel's order;
     * Parcel stores no field names, so swapping two reads of the same type silently exchanges
     * values, for example width and height.
     */
    private VideoData(Parcel in) {
        id = in.readInt();
        this.size = in.readInt();
        this.dateAdded = in.readInt();
        this.dateModified = in.readInt();
        this.width = in.readInt();
        this.height = in.readInt();
        this.data = in.readString();
        this.displayName = in.readString();
        this.title = in.readString();
        this.mimeType = in.readString();
        this.duration = in.readLong();
        this.resolution = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes id first and resolution last; any new field must go at the same position here and in
     * the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(this.size);
        dest.writeInt(this.dateAdded);
        dest.writeInt(this.dateModified);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeString(data);
        dest.writeString(this.displayName);
        dest.writeString(this.title);
        dest.writeString(this.mimeType);
        dest.writeLong(this.duration);
        dest.writeString(this.resolution);
    }

    public String getData() {
        return data;
    }

    public void setDateAdded(int dateAdded) {
        this.dateAdded = dateAdded;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * DateAddedComparator reads this value, so changing its type or meaning changes how folders
     * order their videos.
     */
    public int getDateAdded() {
        return dateAdded;
    }

    public void setDateModified(int dateModified) {
        this.dateModified = dateModified;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Lists all twelve fields, for logging and debugging.
     */
    @Override
    public String toString() {
        return "VideoData{" +
                "data='" + data + '\'' +
                ", id=" + id +
                ", size=" + size +
                ", dateAdded=" + dateAdded +
                ", dateModified=" + dateModified +
                ", width=" + width +
                ", height=" + height +
                ", displayName='" + displayName + '\'' +
                ", title='" + title + '\'' +
                ", mimeType='" + mimeType + '\'' +
                ", duration=' " + duration + '\'' +
                ", resolution=' " + resolution + '\'' +
                '}';
    }
}
