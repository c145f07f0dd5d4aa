/*
 * Classifies a path string as local or not and turns a path into a Uri, treating any string that
 * starts with a slash as a filesystem path.
 */
package com.android.volley.extra;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;

public class UriUtils {

    @SuppressWarnings("unused")
    public static boolean isLocalResource(String path) {
        // Plain prefix checks, so a null path throws NullPointerException.
        return path.startsWith("/") ||
                path.startsWith(ContentResolver.SCHEME_CONTENT) ||
                path.startsWith(ContentResolver.SCHEME_FILE) ||
                path.startsWith(ContentResolver.SCHEME_ANDROID_RESOURCE) ||
                path.startsWith("package");
    }

    @SuppressWarnings("unused")
    public static Uri toUri(String path) {
        if (path == null) {
            return Uri.EMPTY;
        }
        // Only paths starting with a slash go through Uri.fromFile; anything else, including
        // relative paths, is parsed as a Uri string.
        return path.startsWith("/") ? Uri.fromFile(new File(path)) : Uri.parse(path);
    }

    @SuppressWarnings("unused")
    public static String toFileUri(String path) {
        return "file://" + path;
    }
}
