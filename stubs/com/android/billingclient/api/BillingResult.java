/* Stand-in for Google Play Billing Library 4's BillingResult, written from this project's calls (billing is not rebuilt here). */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    /** 0 is OK, 1 the user cancelled, 8 the item is not owned. */
    public int getResponseCode() {
        return responseCode;
    }
}
