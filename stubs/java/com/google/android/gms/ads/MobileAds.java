/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads), which is not served here with the
 * native-ad API the app uses: initialising does nothing and no ad is ever filled.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context) {
    }
}
