/*
 * Stand-in for ExoPlayer's util: a(context, name) the user agent, the name with the app's version
 * and the Android release.
 */
package com.google.android.a.g;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class p {

    public static String a(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
