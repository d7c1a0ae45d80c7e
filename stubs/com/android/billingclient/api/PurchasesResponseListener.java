/* Stand-in for Google Play Billing Library 4's PurchasesResponseListener, written from this project's calls (billing is not rebuilt here). */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
