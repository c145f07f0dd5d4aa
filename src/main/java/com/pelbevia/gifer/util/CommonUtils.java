/*
 * Small helpers: a store address chosen by a fixed channel string, screen size in pixels, and an
 * activity launch that swallows failures.
 */
package com.pelbevia.gifer.util;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;

public class CommonUtils {

    public static String getStoreUrl() {
        String url = "";
        // The left-hand literal equals only the third comparison's literal, so only that branch
        // runs and isGoogleChannel always returns false.
        if (("xiaomi").equalsIgnoreCase("google")) {
            url = "https://play.google.com/store/apps/details?id=com.example.gifapp";
        } else if (("xiaomi").equalsIgnoreCase("tecent")) {
            url = "http://android.myapp.com/myapp/detail.htm?apkName=com.example.gifapp";
        } else if (("xiaomi").equalsIgnoreCase("xiaomi")) {
            url = "http://app.mi.com/details?id=com.example.gifapp";
        }
        return url;
    }

    public static boolean isGoogleChannel() {
        return ("xiaomi").equalsIgnoreCase("google");
    }

    public static int getScreenWidth(Context context) {
        // Values come from the context's current display metrics, so they reflect the current
        // orientation.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * 安全的启动调用方传进来的Activity, 捕获启动时的异常
     *
     * @param context
     * @param intent
     */
    public static void startActivitySafely(Context context, Intent intent) {
        // A null context or intent does nothing. Any launch exception, such as having no matching
        // activity, is logged and dropped, so the caller gets no signal.
        if (context != null && intent != null) {
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("CommonUtils", " startActivity failed. e = " + e.getMessage());
            }
        }
    }
}
