// Stand-in for Google Play Billing 3.0, which no registry here serves (see README).
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    private String mPurchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public static final class Builder {
        private final AcknowledgePurchaseParams mParams = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            mParams.mPurchaseToken = purchaseToken;
            return this;
        }

        /**
         * Accepts a missing token, where the library's build throws IllegalArgumentException.
         */
        public AcknowledgePurchaseParams build() {
            return mParams;
        }
    }
}
