/* Stand-in for Google Play Billing Library 4's SkuDetails, written from this project's calls (billing is not rebuilt here). */
package com.android.billingclient.api;

public class SkuDetails {
    final String sku;
    final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }
}
