/*
 * Wraps one BillingClient per activity: the constructor builds it with this object as the purchase
 * listener and connects at once. When setup succeeds it tells the listener, then synchronously
 * queries owned in-app purchases and passes them on. showBillingDialog looks up the ad-free
 * product's details and launches the store flow; the flow's result returns through
 * onPurchasesUpdated, which forwards successful lists to the same listener method. Acknowledging
 * is left to the caller, which hands each purchase to acknowledgePurchase.
 */
package com.seldator.magnifierplus.utils.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;
import java.util.List;

/**
 * Connects to Play Billing for the activity that creates it and hands every purchase, the ones
 * already owned at start included, to the listener.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";
    /**
     * The only product this manager queries and sells.
     */
    private static final String SKU_ADFREE = "adfree";

    /**
     * Needed by launchBillingFlow to show the store's screen over this activity.
     */
    private final Activity mActivity;
    private final BillingUpdatesListener mListener;
    private final BillingClient mBillingClient;

    private BillingManager(Activity activity, BillingUpdatesListener listener) {
        mActivity = activity;
        mListener = listener;
        // setListener(this) routes flow results to onPurchasesUpdated; with pending purchases
        // enabled the listener can receive PENDING as well as PURCHASED entries.
        mBillingClient = BillingClient.newBuilder(activity).setListener(this)
                .enablePendingPurchases().build();
        // Setup is asynchronous, so its callback can arrive after getInstance has returned.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // On failure neither listener call happens, so owned purchases are not reported
                // for this manager.
                if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                    Log.w(TAG, "Billing setup failed: " + billingResult.getResponseCode());
                    return;
                }
                mListener.onBillingClientSetupFinished();
                // Setup is reported before purchases, so the listener sees them in that order.
                queryPurchases();
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w(TAG, "Billing service disconnected");
            }
        });
    }

    /**
     * Each activity gets its own manager, bound to it and to its listener.
     */
    public static BillingManager getInstance(Activity activity, BillingUpdatesListener listener) {
        // Every call builds a new manager and starts a new connection; nothing is cached.
        return new BillingManager(activity, listener);
    }

    /**
     * Launches the purchase flow for the ad-free product; the result arrives in
     * onPurchasesUpdated.
     */
    public void showBillingDialog() {
        // INAPP: a one-time product, matching the type queryPurchases asks for.
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(SKU_ADFREE))
                .setType(BillingClient.SkuType.INAPP).build();
        mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,
                                             List<SkuDetails> skuDetailsList) {
                // A failed code, a null list or an empty one ends here with only a log line, and
                // no flow is shown.
                if (billingResult.getResponseCode() != BillingResponseCode.OK
                        || skuDetailsList == null || skuDetailsList.isEmpty()) {
                    Log.w(TAG, "No details for " + SKU_ADFREE + ": "
                            + billingResult.getResponseCode());
                    return;
                }
                // Only one SKU was asked for, so the first detail is that product.
                mBillingClient.launchBillingFlow(mActivity, BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetailsList.get(0)).build());
            }
        });
    }

    /**
     * A purchase that is not acknowledged is refunded by the store after three days.
     */
    public void acknowledgePurchase(Purchase purchase) {
        // A pending purchase cannot be acknowledged yet, and an acknowledged one is skipped, so
        // calling this on every start-up report sends nothing twice.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED
                || purchase.isAcknowledged()) {
            return;
        }
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();
        mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                Log.d(TAG, "Acknowledged with result " + billingResult.getResponseCode());
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Cancels, errors and null lists reach only the log; the listener is not told.
        if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
            mListener.onPurchasesUpdated(purchases);
        } else {
            Log.d(TAG, "Purchase flow ended with result " + billingResult.getResponseCode());
        }
    }

    private void queryPurchases() {
        // Synchronous; returns the in-app purchases the store holds for this user.
        Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (result.getResponseCode() == BillingResponseCode.OK) {
            // Same listener method as the flow, so the listener cannot tell a start-up owned
            // purchase from a new one.
            mListener.onPurchasesUpdated(result.getPurchasesList());
        }
    }

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, int result);

        void onPurchasesUpdated(List<Purchase> purchases);
    }
}
