// Stand-in for Google Play Billing 3.0, which no registry here serves (see README).
// It answers unpaid: it owns no purchase and its purchase flow ends without one, unless a test's
// own call to setPurchaseForTest gives the store a purchase. Callbacks arrive on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static Purchase sPurchase;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mListener;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    /** For tests only: the purchase that the store holds and that its purchase flow returns. */
    public static void setPurchaseForTest(Purchase purchase) {
        sPurchase = purchase;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        // Always reports success and never calls onBillingServiceDisconnected, unlike the library,
        // which reports the real connection result.
        mHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), owned());
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            // Makes details for every requested SKU, where the library leaves out SKUs the store
            // doesn't know.
            details.add(new SkuDetails(sku));
        }
        mHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String sku = params.getSkuDetails().getSku();
        // Shows no purchase screen and ignores the activity, where the library opens Play's
        // purchase UI.
        mHandler.post(() -> {
            if (sPurchase != null && sPurchase.getSku().equals(sku)) {
                mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), owned());
            } else {
                mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener listener) {
        final boolean known = sPurchase != null
                && sPurchase.getPurchaseToken().equals(params.getPurchaseToken());
        if (known) {
            sPurchase.setAcknowledged();
        }
        mHandler.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(
                known ? BillingResponseCode.OK : BillingResponseCode.ITEM_UNAVAILABLE)));
    }

    private static List<Purchase> owned() {
        return sPurchase == null ? new ArrayList<>() : Collections.singletonList(sPurchase);
    }

    public static final class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Accepts a null listener and a skipped enablePendingPurchases, where the library's build
         * throws in either case.
         */
        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }
}
