/*
 * Stand-in for Google Play Billing Library 4's BillingClient, written from this project's calls (billing is
 * not rebuilt here). It connects and reports to its listeners on the main looper; it finds no purchase, and
 * every purchase flow ends unpaid (the user cancelled). Only a test's own call to setPurchasedForTest puts a
 * purchase on the account; nothing in the app calls it.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_NOT_OWNED = 8;
    private static final int SERVICE_DISCONNECTED = -1;

    /** The application whose account holds the one in-app purchase, its token and whether it is acknowledged. */
    private static Context purchaseOwner;
    private static String purchaseToken;
    private static boolean purchaseAcknowledged;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Set once the connection's setup has finished; a query before that finds the service disconnected. */
    private boolean connected;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * For tests only: puts one purchased, unacknowledged in-app item on the account of the given context's
     * application (true), or takes it away (false). Another application (a later test) finds no purchase.
     */
    public static void setPurchasedForTest(Context context, boolean purchased) {
        purchaseOwner = purchased ? context.getApplicationContext() : null;
        purchaseToken = purchased ? "stand-in-purchase-" + System.nanoTime() : null;
        purchaseAcknowledged = false;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * This builds even with no listener or without enablePendingPurchases, unlike the Play
         * Billing Library, whose build throws in either case.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private boolean owns(String token) {
        return purchaseOwner == context && purchaseToken != null && purchaseToken.equals(token);
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                stateListener.onBillingSetupFinished(new BillingResult(OK));
            }
        });
    }

    public void queryPurchasesAsync(final String skuType, final PurchasesResponseListener responseListener) {
        final List<Purchase> purchases = new ArrayList<>();
        if (connected && "inapp".equals(skuType) && purchaseOwner == context && purchaseToken != null) {
            purchases.add(new Purchase(purchaseToken, purchaseAcknowledged));
        }
        final int code = connected ? OK : SERVICE_DISCONNECTED;
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onQueryPurchasesResponse(new BillingResult(code), purchases);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener responseListener) {
        final boolean owned = owns(params.purchaseToken);
        if (owned) {
            purchaseAcknowledged = true;
        }
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(new BillingResult(owned ? OK : ITEM_NOT_OWNED));
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        final boolean owned = owns(params.purchaseToken);
        if (owned) {
            purchaseOwner = null;
            purchaseToken = null;
        }
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(new BillingResult(owned ? OK : ITEM_NOT_OWNED), params.purchaseToken);
            }
        });
    }

    /**
     * Returns details for every requested SKU, known or not, and OK even before setup. The library
     * returns only products it finds and reports SERVICE_DISCONNECTED when it is not ready.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku, params.type));
        }
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(new BillingResult(OK), details);
            }
        });
    }

    /** The flow opens and the user leaves it: the listener hears USER_CANCELED with no purchase. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(new BillingResult(USER_CANCELED), null);
            }
        });
        // Returns OK even before the connection is set up; the library reports
        // SERVICE_DISCONNECTED then.
        return new BillingResult(OK);
    }
}
