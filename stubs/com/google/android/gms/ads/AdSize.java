/* Stand-in for the Google Mobile Ads SDK's AdSize, written from this project's calls (ads are not rebuilt here). */
package com.google.android.gms.ads;

/**
 * The Mobile Ads SDK's smart banner height varies with screen height instead: 32, 50 or 90dp.
 */
public final class AdSize {
    /** As wide as the parent; the placeholder banner is 50dp high. */
    public static final AdSize SMART_BANNER = new AdSize(50);

    /** Height in dp. */
    final int height;

    private AdSize(int height) {
        this.height = height;
    }
}
