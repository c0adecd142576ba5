package com.seldator.magnifierplus.controllers;

import android.content.DialogInterface;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.Purchase;
import com.seldator.magnifierplus.CameraActivity;
import com.seldator.magnifierplus.R;
import com.seldator.magnifierplus.utils.billing.BillingManager;

import java.util.List;

/**
 * This class acts as a delegate/control class for the {@link com.seldator.magnifierplus.CameraActivity}
 * for all billing work.
 * This class observes and reacts to changes in billing client setup state and changes to purchases,
 * and if appropriate, directly calls functions within the camera activity to modify views.
 */
public class BillingViewController {

    private static final String TAG = "BillingViewController";

    private CameraActivity mActivity;
    /**
     * One listener instance is created with the controller, so every call to getUpdateListener
     * returns the same object.
     */
    private BillingManager.BillingUpdatesListener mUpdateListener = new UpdateListener();
    public BillingViewController(CameraActivity activity) {
        mActivity = activity;
    }

    public BillingManager.BillingUpdatesListener getUpdateListener() {
        return mUpdateListener;
    }

    private class UpdateListener implements BillingManager.BillingUpdatesListener {

        @Override
        public void onBillingClientSetupFinished() {
            Log.d(TAG, "Got Billing Client setup finished call.");
        }

        @Override
        public void onConsumeFinished(String token, int result) {
            // Ignore for now.
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // Each purchase is checked against both states on its own, so one dialog is shown for
            // every pending purchase in the list.
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // handle entitlement granting.
                    if (purchase.getSku().equals("adfree")) {
                        Log.d(TAG, "No ads for you! Congratulations!!!");
                        mActivity.removeAds(purchase);
                    } // can handle more SKU types here.
                }
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    Log.d(TAG, "Pending transaction! Almost there to having ads!");
                    // The dialog is built on the activity as its context and has no action beyond
                    // closing it.
                    final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
                    dialogBuilder.setTitle(mActivity.getString(R.string.purchase_pending))
                            .setMessage(mActivity.getString(R.string.purchase_pending_message));
                    dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Nothing to do.
                        }
                    });
                    AlertDialog alert = dialogBuilder.create();
                    alert.show();
                }
            }
        }
    }
}
