/*
 * Screen measurements read through the application instance, so they work only after
 * MainApplication.onCreate has run.
 */
package com.pelbevia.gifer.util;

import android.util.DisplayMetrics;

import com.pelbevia.gifer.MainApplication;

public class DimenUtil {

    public static int getDisplayWidth() {
        return CommonUtils.getScreenWidth(MainApplication.getInstance());
    }

    public static int dpToPx(float dp) {
        DisplayMetrics dm = MainApplication.getInstance().getResources().getDisplayMetrics();
        // Rounded to the nearest pixel: 10 dp at density 2.75 gives 27.5, then 28.
        return Math.round(dp * dm.density);
    }
}
