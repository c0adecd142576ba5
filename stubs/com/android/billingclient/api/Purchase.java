// Stand-in for Google Play Billing 3.0, which no registry here serves (see README).
package com.android.billingclient.api;

import java.util.List;

/**
 * Takes SKU, state and token directly, not parsed purchase JSON as in Google Play Billing;
 * isAcknowledged stays false until setAcknowledged.
 */
public class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String mSku;
    private final int mPurchaseState;
    private final String mPurchaseToken;
    private boolean mAcknowledged;

    public Purchase(String sku, int purchaseState, String purchaseToken) {
        mSku = sku;
        mPurchaseState = purchaseState;
        mPurchaseToken = purchaseToken;
    }

    public String getSku() {
        return mSku;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public boolean isAcknowledged() {
        return mAcknowledged;
    }

    void setAcknowledged() {
        mAcknowledged = true;
    }

    public static class PurchasesResult {
        private final BillingResult mBillingResult;
        private final List<Purchase> mPurchases;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            mBillingResult = billingResult;
            mPurchases = purchases;
        }

        public int getResponseCode() {
            return mBillingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return mPurchases;
        }
    }
}
