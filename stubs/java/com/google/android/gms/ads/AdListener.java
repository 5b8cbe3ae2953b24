/*
 * Stand-in for the Google Mobile Ads SDK's AdListener: the stand-in AdLoader reports every load
 * as failed through onAdFailedToLoad.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
