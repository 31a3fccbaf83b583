// Stand-in for the Google Mobile Ads SDK (19.x API): no ad server here, every load reports failure.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A full-screen ad that never loads: loadAd posts a failure to the listener on the main looper,
 * isLoaded stays false and show does nothing.
 */
public class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Needs no ad unit ID here; the SDK throws without one.
     */
    public void loadAd(AdRequest request) {
        LoadAdError.postFailure(() -> adListener);
    }

    /** True only after a successful load, which never happens in this build. */
    public boolean isLoaded() {
        return false;
    }

    /** Shows the ad when one is loaded; none ever is, so this does nothing. */
    public void show() {
    }

    /** Drops the listener, so a failure still pending after destroy reaches no one. */
    public void destroy() {
        adListener = null;
    }
}
