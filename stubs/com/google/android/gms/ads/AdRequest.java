/*
 * Stand-in for Google Mobile Ads: an ad request that carries nothing. No ad is ever fetched.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
