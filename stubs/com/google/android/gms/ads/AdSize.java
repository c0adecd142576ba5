// Stand-in for Google Mobile Ads, which no registry here serves (see README): an ad service with
// no ads to give.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    // The standard banner height, in dp.
    private static final int BANNER_HEIGHT = 50;

    private final int mWidth;
    private final int mHeight;

    private AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // The height is fixed at 50 dp; a real adaptive banner's height varies with width.
        return new AdSize(width, BANNER_HEIGHT);
    }

    int getWidthInPixels(Context context) {
        return Math.round(mWidth * context.getResources().getDisplayMetrics().density);
    }

    int getHeightInPixels(Context context) {
        return Math.round(mHeight * context.getResources().getDisplayMetrics().density);
    }
}
