package com.pelbevia.gifer.video.bean;

import android.text.TextUtils;

import java.util.Comparator;

public class FolderNameComparator implements Comparator {

    /**
     * Only lower-cased first characters are compared, so "alpha" precedes "Beta"; equal first
     * characters, and two unnamed folders, compare equal.
     */
    public int compareFolders(VideoFolder f1, VideoFolder f2) {

        if (!TextUtils.isEmpty(f1.getName())) {

            // Named folders sort before unnamed ones.
            if (TextUtils.isEmpty(f2.getName())) {
                return -1;
            }

            return Character.compare(f1.getName().toLowerCase().charAt(0), f2.getName().toLowerCase().charAt(0));
        }

        return TextUtils.isEmpty(f2.getName()) ? 0 : 1;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareFolders((VideoFolder) o1, (VideoFolder) o2);
    }
}
