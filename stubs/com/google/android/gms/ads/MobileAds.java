/* Stand-in for the Google Mobile Ads SDK's MobileAds, written from this project's calls (ads are not rebuilt here). */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static Context context;
    private static String applicationCode;

    private MobileAds() {
    }

    /** Keeps the application context and the app id; there is no ad service to start. */
    public static void initialize(Context context, String applicationCode) {
        MobileAds.context = context.getApplicationContext();
        MobileAds.applicationCode = applicationCode;
    }
}
