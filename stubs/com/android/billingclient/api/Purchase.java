/* Stand-in for Google Play Billing Library 4's Purchase, written from this project's calls (billing is not rebuilt here). */
package com.android.billingclient.api;

public class Purchase {
    private static final int PURCHASED = 1;

    private final String purchaseToken;
    private final boolean acknowledged;

    Purchase(String purchaseToken, boolean acknowledged) {
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
    }

    /** A purchase on the stand-in's account is always paid for: 1 (PURCHASED). */
    public int getPurchaseState() {
        // The library also gives PENDING, 2, for purchases not yet paid.
        return PURCHASED;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
