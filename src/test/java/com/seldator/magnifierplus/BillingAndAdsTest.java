/*
 * Checks how CameraActivity handles ads and the ad-free purchase: the layout after an ad load
 * failure, a purchase flow that returns nothing, a purchase already owned at launch, a pending
 * purchase from the flow, and the stored "ads_removed" flag. Purchases are staged with
 * BillingClient.setPurchaseForTest either before launch, so the start-up query sees them, or after
 * launch, so only the buy flow returns them.
 */
package com.seldator.magnifierplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class BillingAndAdsTest extends CameraActivityTestBase {

    /**
     * The flag the activity keeps in the default shared preferences once ads are removed.
     */
    private boolean adsRemoved() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ads_removed", false);
    }

    @Test
    public void adFailureShowsTextAndMovesSaveAndBackBelowIt() {
        // No ad setup is done; the test expects the load to fail in this environment.
        launch();
        ViewGroup adContainer = activity.findViewById(R.id.adView);
        assertTrue(adContainer.getChildAt(0) instanceof AdView);

        TextView failed = activity.findViewById(R.id.ad_failed_textview);
        assertEquals(View.VISIBLE, failed.getVisibility());
        assertEquals(activity.getString(R.string.ad_load_failure), failed.getText().toString());
        // Both buttons must be anchored below the failure text so it does not cover them.
        for (int id : new int[]{R.id.image_save_button, R.id.image_back_button}) {
            assertEquals(R.id.ad_failed_textview, ((ConstraintLayout.LayoutParams)
                    activity.findViewById(id).getLayoutParams()).topToBottom);
        }
    }

    @Test
    public void unpaidPurchaseFlowKeepsTheAds() {
        launch();
        // The base class staged no purchase, so this flow returns nothing.
        click(R.id.buy_button);

        assertFalse(adsRemoved());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buy_button).getVisibility());
    }

    @Test
    public void purchaseOwnedAtStartRemovesAdsAndIsAcknowledged() {
        Purchase purchase = new Purchase("adfree", Purchase.PurchaseState.PURCHASED, "token");
        // Staged before launch so the start-up owned-purchases query returns it.
        BillingClient.setPurchaseForTest(purchase);
        launch();

        assertTrue(adsRemoved());
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buy_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ad_failed_textview).getVisibility());
        // The app must acknowledge a purchase it finds at start-up, not only one from the flow.
        assertTrue(purchase.isAcknowledged());
    }

    @Test
    public void pendingPurchaseFromTheFlowShowsThePendingDialog() {
        launch();
        // Staged after launch, so start-up saw nothing and only the buy flow returns it.
        BillingClient.setPurchaseForTest(new Purchase("adfree", Purchase.PurchaseState.PENDING, "t"));
        click(R.id.buy_button);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.purchase_pending_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A pending purchase is not paid yet, so the ads stay.
        assertFalse(adsRemoved());
    }

    @Test
    public void removedAdsStayRemovedOnTheNextLaunch() {
        // No purchase is staged here; the stored flag alone must hide the ads.
        setPref("ads_removed", true);
        launch();
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buy_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ad_failed_textview).getVisibility());
    }
}
