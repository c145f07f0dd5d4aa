package com.pelbevia.gifer.util;

import android.support.v7.widget.Toolbar;

import com.pelbevia.myv2g.R;

public class ToolbarUtils {

    /**
     * Gives the toolbar its back arrow; the screen sets what a tap on it does.
     */
    public static void setUp(Toolbar toolbar) {
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
    }
}
