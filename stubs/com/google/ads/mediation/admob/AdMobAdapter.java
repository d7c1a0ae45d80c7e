/*
 * Stand-in for the Google Mobile Ads SDK's AdMobAdapter, written from this project's calls (ads are not
 * rebuilt here): the code only names its class, as the key of an AdRequest's network extras.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
