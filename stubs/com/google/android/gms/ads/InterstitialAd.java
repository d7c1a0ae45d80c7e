/*
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd, written from this project's calls (ads are not
 * rebuilt here). loadAd makes it ready at once; show puts up a plain dialog with the word "Ad".
 */
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;

public class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdRequest request;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        // Accepts a missing unit id; the SDK throws IllegalStateException if none was set before
        // loadAd.
        this.request = request;
    }

    public boolean isLoaded() {
        return request != null;
    }

    /** Shows once per load. */
    public void show() {
        if (request == null) return;
        request = null;
        new AlertDialog.Builder(context).setMessage("Ad").setPositiveButton(android.R.string.ok, null).show();
    }
}
