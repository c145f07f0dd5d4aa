package com.pelbevia.gifer;

import com.pelbevia.myv2g.R;

public class AppStyles {

    public static class Styleable {
        /**
         * Index 0 the stroke width, 1 the colour (attrs in res/values/attrs.xml).
         */
        public static final int[] LimitProgressButton = R.styleable.LimitProgressButton;
    }
}
