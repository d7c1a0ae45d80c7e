package jp.garbetia.halnablue.csveditor.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 課金処理のヘルパークラス
 */
public class BillingHelper implements com.android.billingclient.api.AcknowledgePurchaseResponseListener, PurchasesUpdatedListener {
    /*
     * コールバックインターフェース
     */
    public interface StatusListener {
        /**
         * 状態が変化した
         * @param status 状態コード
         * @param sku 対象となるSKU
         */
        void onStatusChanged(int status, String sku);
    }

    /*
     * インスタンス変数
     */
    /** アクティビティ */
    private Activity activity;
    /** 未決済フラグ */
    private boolean purchasePending;
    /** 課金クライアント */
    private BillingClient billingClient;

    /**
     * コンストラクタ
     * @param activity {@link #activity}
     */
    public BillingHelper(Activity activity) {
        // purchasePending is set only in purchase() and cleared on every path that ends a purchase
        // attempt, so onAcknowledgePurchaseResponse() can tell a purchase made in this session from one found by
        // queryPurchases().
        purchasePending = false;
        this.activity = activity;
    }

    /*
     * 購入処理を行う。
     * @param purchase 購入情報
     */
    private void handlePurchase(final Purchase purchase) {
        // Only a purchase whose getPurchaseState() returns 1 is handled. Any other value returns without
        // notifying the listener, so the caller receives no status for it.
        if (purchase.getPurchaseState() == 1) {
            // When isAcknowledged() is false, the result arrives later in onAcknowledgePurchaseResponse(), which reports 6 or 3 and clears
            // the pending flag. When it is true, status 3 is reported directly.
            if (!purchase.isAcknowledged()) {
                com.android.billingclient.api.AcknowledgePurchaseParams acknowledgePurchaseParams = com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
            } else {
                purchasePending = false;
                if (activity instanceof StatusListener) {
                    ((StatusListener)activity).onStatusChanged(3, null);
                }
            }
        }
    }

    public interface TokenCallback {
        void onTokenReceived(String purchaseToken);
    }

    /**
     * The callback always runs exactly once, with null when there is no client, the query fails or
     * the list is empty.
     */
    private void queryPurchaseToken(final TokenCallback callback) {
        if (billingClient == null) {
            callback.onTokenReceived(null);
            return;
        }
        billingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase>purchasesList) {
                if (billingResult.getResponseCode() == 0 && purchasesList != null && purchasesList.size() != 0) {
                    // Only the first entry's token is returned; any further entries are ignored.
                    callback.onTokenReceived(purchasesList.get(0).getPurchaseToken());
                } else {
                    callback.onTokenReceived(null);
                }
            }
        });
    }

    /**
     * With no client, status 9 is reported at once. Otherwise 8 or 9 comes later from the
     * callback, or nothing if the activity has been detached.
     */
    public void consumePurchase() {
        if (billingClient == null) {
            if (activity instanceof StatusListener) {
                ((StatusListener)activity).onStatusChanged(9, null);
            }
            return;
        }
        queryPurchaseToken(new TokenCallback() {
            @Override
            public void onTokenReceived(String purchaseToken) {
                billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(), new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        if (billingResult.getResponseCode() == 0) {
                            if (!(activity instanceof StatusListener)) return;
                            ((StatusListener) activity).onStatusChanged(8, null);
                        } else {
                            if (!(activity instanceof StatusListener)) return;
                            ((StatusListener) activity).onStatusChanged(9, null);
                        }
                    }
                });
            }
        });
    }

    /**
     * {@code com.android.billingclient.api.AcknowledgePurchaseResponseListener}のメソッド。
     *
     * <p>{@link #handlePurchase}で要求した処理の結果を受け取り、
     * {@code activity}に状態を通知する。
     * 
     * @param result {@code com.android.billingclient.api.BillingResult}
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult result) {
        // Status 6 means the purchase started through purchase(). Status 3 means one was found
        // through queryPurchases(). Any other result is reported as 4.
        if (result.getResponseCode() == 0) {
            if (activity instanceof StatusListener) {
                ((StatusListener)activity).onStatusChanged((purchasePending)? 6 : 3, null);
            }
        } else {
            if (activity instanceof StatusListener) {
                ((StatusListener)activity).onStatusChanged(4, null);
            }
        }
        // This is cleared whatever the result, so a later query cannot report 6 for an old
        // purchase.
        purchasePending = false;
    }

    /**
     * {@code com.android.billingclient.api.PurchasesUpdatedListener}のメソッド。
     *
     * <p>購入処理のコールバック{@code activity}に状態を通知する。
     *
     * @param billingResult     {@code com.android.billingclient.api.BillingResult}
     * @param list              {@code com.android.billingclient.api.Purchase}
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // An empty list, a null result or a nonzero getResponseCode() all end the attempt with status 7. Only
        // the first entry is handled.
        if (list == null || list.size() <= 0 || billingResult == null || billingResult.getResponseCode() != 0) {
            if (activity instanceof StatusListener) {
                ((StatusListener)activity).onStatusChanged(7, null);
            }
            purchasePending = false;
            return;
        }

        handlePurchase(list.get(0));
    }

    /**
     * 課金クライアントに接続する。
     * @param sku SKU
     */
    public void connect(final String sku) {
        // Each call builds a new client and drops any previous one. This object is registered as
        // the PurchasesUpdatedListener for purchase updates.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // 状態の通知
                if (activity instanceof StatusListener) {
                    ((StatusListener)activity).onStatusChanged(1, sku);
                }
            }

            /**
             * 切断
             */
            @Override
            public void onBillingServiceDisconnected() {
                if (activity instanceof StatusListener) {
                    ((StatusListener)activity).onStatusChanged(2, sku);
                }
                // After a disconnect, purchase(), queryPurchases() and consumePurchase() take
                // their no-client branches until connect() is called again. No further statuses
                // are delivered.
                activity = null;
                billingClient = null;
            }
        });
    }

    /**
     * アクティビティを開放する。
     */
    public void detach() {
        // The client is kept. Callbacks that arrive later fail the instanceof check on null and
        // notify no one.
        activity = null;
    }

    /**
     * 購入処理を開始する。
     * @param sku SKU
     */
    public void purchase(String sku) {
        if (billingClient == null) {
            // 接続されていない。
            if (activity instanceof StatusListener) {
                ((StatusListener)activity).onStatusChanged(7, null);
            }
            return;
        }
        // This is set before the asynchronous detail query, so the later onAcknowledgePurchaseResponse() reports 6 rather
        // than 3.
        purchasePending = true;

        List<String> skuList = new ArrayList<>();
        skuList.add(sku);
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(skuList).setType("inapp");
        billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() != 0 || skuDetailsList == null || skuDetailsList.size() == 0) {
                    purchasePending = false;
                    if (activity instanceof StatusListener) {
                        ((StatusListener)activity).onStatusChanged(7, null);
                    }
                    return;
                }

                // One flow is launched for each returned entry.
                for (SkuDetails skuDetails : skuDetailsList) {
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .build();
                    billingClient.launchBillingFlow(activity, flowParams);
                }
            }
        });
    }

    /**
     * 購入情報を問い合わせる。利用可能かチェックする。
     * <p>問い合わせ結果は、{@code activity}にコールバックする。
     */
    public void queryPurchases() {
        // Statuses are 5 when there is no client or the query fails, and 4 when no purchase
        // exists. Otherwise the first purchase goes through handlePurchase().
        if (billingClient == null) {
            // 接続されていない。
            if (activity instanceof StatusListener) {
                ((StatusListener)activity).onStatusChanged(5, null);
            }
            return;
        }
        // 購入情報を問い合わせる。
        billingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == 0) {
                    if (purchases == null || purchases.size() == 0) {
                        // 購入情報がない場合
                        if (!(activity instanceof StatusListener)) return;
                        ((StatusListener) activity).onStatusChanged(4, null);
                        return;
                    }

                    // 購入処理を行う。
                    handlePurchase(purchases.get(0));
                    return;
                } else {
                    if (!(activity instanceof StatusListener)) return;
                    ((StatusListener) activity).onStatusChanged(5, null);
                }
            }
        });
    }
}
