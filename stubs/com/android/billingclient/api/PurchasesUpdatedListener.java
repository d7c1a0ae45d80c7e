/* Stand-in for Google Play Billing Library 4's PurchasesUpdatedListener, written from this project's calls (billing is not rebuilt here). */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
