// Stand-in for Google Mobile Ads, which no registry here serves (see README): an ad service with
// no ads to give.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
