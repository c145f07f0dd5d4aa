package com.pelbevia.gifer;

public class AdConfig {

    /**
     * The ad unit of the interstitials. The ads stand-in in stubs/ never loads one.
     */
    public static final String INTERSTITIAL_AD_UNIT_ID = "interstitial";
}
