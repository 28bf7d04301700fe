/*
 * Wraps one BillingClient for in-app products. The constructor builds it with this object as the
 * purchase listener and starts connecting, and the connection state is kept in
 * billingClientResponseCode. Purchases reach the BillingUpdatesListener by two paths:
 * queryPurchases for what the store already holds, and onPurchasesUpdated after a purchase flow.
 * Both pass the whole list on unfiltered. onDestroy ends the connection, so no other method should
 * be called after it.
 */
package com.pelmerio.drawbricks.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/**
 * Talks to the store through the billing client and reports purchases to its listener. The
 * connection starts at construction; purchases are queried once it reports OK.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Receives the user's purchases.
     */
    public interface BillingUpdatesListener {
        /**
         * Called at most once per update, and only when at least one purchase in it is PURCHASED.
         */
        void onPurchaseCompleted();

        /**
         * Receives every purchase in the list, pending ones included, so implementations must
         * check each purchase's state.
         */
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final Activity activity;
    private final BillingUpdatesListener billingUpdatesListener;
    private final BillingClient billingClient;
    /**
     * Starts as SERVICE_DISCONNECTED until setup reports, and goes back to it whenever the service
     * disconnects.
     */
    private int billingClientResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;

    public BillingManager(Activity activity, BillingUpdatesListener billingUpdatesListener) {
        this.activity = activity;
        this.billingUpdatesListener = billingUpdatesListener;

        // enablePendingPurchases lets the store report purchases that will be paid later, which is
        // why purchase states are checked in onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                billingClientResponseCode = billingResult.getResponseCode();
                if (billingClientResponseCode == BillingClient.BillingResponseCode.OK) {
                    // Purchases are loaded as soon as the connection is ready, so earlier
                    // purchases are restored at every start.
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                billingClientResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
            }
        });
    }

    public int getBillingClientResponseCode() {
        return billingClientResponseCode;
    }

    /**
     * Queries the store's in-app purchases synchronously. A non-OK result or a null list reports
     * nothing, so the listener keeps whatever it last received.
     */
    public void queryPurchases() {
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && result.getPurchasesList() != null) {
            billingUpdatesListener.onPurchasesUpdated(result.getPurchasesList());
        }
    }

    public void querySkuDetailsAsync(List<String> skuList, SkuDetailsResponseListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        // The result arrives later on the listener passed in, not on the BillingUpdatesListener.
        billingClient.querySkuDetailsAsync(params, listener);
    }

    public void initiatePurchaseFlow(SkuDetails skuDetails) {
        // The outcome isn't returned here; it arrives through onPurchasesUpdated below.
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
    }

    public void onDestroy() {
        billingClient.endConnection();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Cancellations and errors come with a non-OK code and are ignored, so the listener hears
        // only of successful updates.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            billingUpdatesListener.onPurchasesUpdated(purchases);
            // A pending purchase is not paid yet: the user is thanked once one is purchased.
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    billingUpdatesListener.onPurchaseCompleted();
                    // The break limits the thanks to one call, even when several purchases
                    // complete together.
                    break;
                }
            }
        }
    }
}
