/* Stand-in for Google Play Billing Library 4's AcknowledgePurchaseResponseListener, written from this project's calls (billing is not rebuilt here). */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
