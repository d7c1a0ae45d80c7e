/* Stand-in for Google Play Billing Library 4's BillingClientStateListener, written from this project's calls (billing is not rebuilt here). */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
