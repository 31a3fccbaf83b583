// Stand-in for the Google Mobile Ads SDK (19.x API): no ad server here, every load reports failure.
package com.google.android.gms.ads;

/**
 * Callbacks for an ad load. Every method does nothing unless overridden; in this build only
 * onAdFailedToLoad is ever called.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
