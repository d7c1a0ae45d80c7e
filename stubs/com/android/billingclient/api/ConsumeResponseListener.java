/* Stand-in for Google Play Billing Library 4's ConsumeResponseListener, written from this project's calls (billing is not rebuilt here). */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
