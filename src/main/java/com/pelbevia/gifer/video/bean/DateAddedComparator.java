/*
 * Orders VideoData objects by dateAdded, larger values first, for sorting through the raw
 * Comparator interface.
 */
package com.pelbevia.gifer.video.bean;

import java.util.Comparator;

/**
 * 比较文件中视频添加时间大小
 */
public class DateAddedComparator implements Comparator {

    public int compareDateAdded(VideoData first, VideoData second) {
        if (first.getDateAdded() == second.getDateAdded()) {
            return 0;
        }
        // Example: 200 against 100 returns -1, so 200 comes first.
        return first.getDateAdded() > second.getDateAdded() ? -1 : 1;//降序排列
    }

    @Override
    public int compare(Object first, Object second) {
        return compareDateAdded((VideoData) first, (VideoData) second);
    }
}
