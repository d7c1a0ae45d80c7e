/*
 * Stand-in for the Google Mobile Ads SDK's AdView, written from this project's calls (ads are not rebuilt
 * here). Once loadAd runs it shows a plain placeholder banner: a solid bar with the word "Ad".
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdRequest request;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        this.request = request;
        removeAllViews();
        TextView banner = new TextView(getContext());
        banner.setText("Ad");
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(Color.rgb(0x45, 0x5A, 0x64));
        banner.setGravity(Gravity.CENTER);
        // Throws NullPointerException without setAdSize; the SDK throws IllegalStateException when
        // the size or unit id is unset.
        int height = (int) (adSize.height * getResources().getDisplayMetrics().density);
        addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, height));
    }

    /** A placeholder has no refresh or animation to stop. */
    public void pause() {
    }

    public void resume() {
    }

    /** Takes the banner down and lets go of the request. */
    public void destroy() {
        removeAllViews();
        request = null;
    }
}
