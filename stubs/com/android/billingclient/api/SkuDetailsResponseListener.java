/* Stand-in for Google Play Billing Library 4's SkuDetailsResponseListener, written from this project's calls (billing is not rebuilt here). */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
