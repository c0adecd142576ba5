// Stand-in for Google Mobile Ads, which no registry here serves (see README): an ad service with
// no ads to give.
package com.google.android.gms.ads;

public class LoadAdError {
    private final int mCode;

    LoadAdError(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
